package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.util.NotificationUtilInterface;

/**
 * The helpdesk notification utility of the MSP edition.
 */
public class MSPHdNotificationUtil implements NotificationUtilInterface {
}
