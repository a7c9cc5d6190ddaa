/*
 * Holds a bill preview's net amount and closing balance as text, set once in the constructor and
 * only read afterwards.
 */
package com.adventnet.mspdesk.billing.datasource;

/**
 * The values of a bill preview.
 */
public class BillValues {

    private final String netAmount;
    private final String closingBalance;

    public BillValues(String netAmount, String closingBalance) {
        this.netAmount = netAmount;
        this.closingBalance = closingBalance;
    }

    public String getNetAmount() {
        return netAmount;
    }

    public String getClosingBalance() {
        return closingBalance;
    }
}
