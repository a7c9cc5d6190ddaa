package com.adventnet.mspdesk.util;

/**
 * The cost details of a service plan.
 */
public class CostDetails {
}
