package com.adventnet.mspdesk.util;

/**
 * A bill rule of a service plan.
 */
public class SPBillRuleDetails {
}
