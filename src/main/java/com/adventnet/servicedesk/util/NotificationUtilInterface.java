package com.adventnet.servicedesk.util;

/**
 * The helpdesk notification utility of an edition.
 */
public interface NotificationUtilInterface {
}
