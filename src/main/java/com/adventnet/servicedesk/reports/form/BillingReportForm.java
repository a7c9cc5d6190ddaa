/*
 * Holds the Billing tab's bill form values as JavaBean properties, each getter returning what its
 * setter stored, with no checks or conversions. The bill date and paid date stay as text, so their
 * format is whatever the setter was given.
 */
package com.adventnet.servicedesk.reports.form;

import com.manageengine.servicedesk.mvc.ActionForm;

/**
 * The fields of the Billing tab's bill form.
 */
public class BillingReportForm extends ActionForm {

    private String updateButton;
    /**
     * Primitive fields: an unset billPaid reads false and an unset billAmount reads 0.0, whereas
     * the String and Long fields read null.
     */
    private boolean billPaid;
    private String billPaidDate;
    /**
     * A Long, not a long, so a missing bill id stays null rather than 0.
     */
    private Long viewBillId;
    private String accountName;
    private String contractName;
    private String contractNumber;
    private String servicePlanName;
    private String billDate;
    /**
     * A double, so amounts carry binary floating-point rounding; for example, 0.1 + 0.2 is not
     * exactly 0.3.
     */
    private double billAmount;
    private String lastUpdatedBy;
    private String billFile;
    private String billName;

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    /**
     * Named getBillPaid rather than isBillPaid; JavaBeans introspection accepts either for a
     * boolean.
     */
    public boolean getBillPaid() {
        return billPaid;
    }

    public void setBillPaid(boolean billPaid) {
        this.billPaid = billPaid;
    }

    public String getBillPaidDate() {
        return billPaidDate;
    }

    public void setBillPaidDate(String billPaidDate) {
        this.billPaidDate = billPaidDate;
    }

    public Long getViewBillId() {
        return viewBillId;
    }

    public void setViewBillId(Long viewBillId) {
        this.viewBillId = viewBillId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public String getServicePlanName() {
        return servicePlanName;
    }

    public void setServicePlanName(String servicePlanName) {
        this.servicePlanName = servicePlanName;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public double getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(double billAmount) {
        this.billAmount = billAmount;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public String getBillFile() {
        return billFile;
    }

    public void setBillFile(String billFile) {
        this.billFile = billFile;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }
}
