/*
 * Reads service plans and a contract's bill cycle, and updates the billing columns of work orders.
 * Contract-level values come in two steps: the contract's AccountContract row gives SERVICEPLANID,
 * which loads the plan, while the BillCycle row keyed by CONTRACTID holds the consumed and top-up
 * units. A bill reaches work orders by setting BILLID on those created in a period, after which
 * ISPAID is set on all rows carrying that BILLID.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Service plans, bill cycles and the billing state of work orders.
 */
public class MSPBillingUtil {

    private static MSPBillingUtil mspBillingUtil = null;

    public static MSPBillingUtil getInstance() {
        if (mspBillingUtil == null) {
            mspBillingUtil = new MSPBillingUtil();
        }
        return mspBillingUtil;
    }

    /**
     * Null when there is no such service plan.
     */
    public ServicePlanDetails getServicePlan(Long servicePlanId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), servicePlanId, 0)).getRow("ServicePlan");
        return row == null ? null : getServicePlanDetails(row);
    }

    private ServicePlanDetails getServicePlanDetails(Row row) throws Exception {
        // Arguments go by position, so their order must match the ServicePlanDetails constructor.
        // Each cast must match the column's type or a ClassCastException follows.
        return new ServicePlanDetails((Long) row.get("SERVICEPLANID"), (String) row.get("NAME"), (String) row.get("PLANTYPE"), (Integer) row.get("BILLINGMODE"),
                (Long) row.get("FIXEDALLOWANCE"), (Double) row.get("FIXEDBASECHARGE"), (Boolean) row.get("BLOCKREQUEST"), (String) row.get("TIMEPERIOD"), null,
                (Boolean) row.get("ISACTIVE"), (Boolean) row.get("ROLLOVERUNITS"), (Boolean) row.get("ALLOWADDCHARGES"), (Boolean) row.get("ALLOWTIMEMODIFY"),
                (Boolean) row.get("DEDUCTONLYOPERHOURS"));
    }

    public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
        // Two look-ups: first the contract's SERVICEPLANID, then the plan row itself.
        return getServicePlan((Long) DBUtilities.getInstance().getResultObject("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0), "SERVICEPLANID"));
    }

    /**
     * Service plans with a fixed allowance above 0, by id.
     */
    public HashMap<Long, ServicePlanDetails> getRechargeableServicePlans() throws Exception {
        HashMap<Long, ServicePlanDetails> servicePlans = new HashMap<>();
        // Comparator 5 against 0L keeps plans whose FIXEDALLOWANCE is above 0, as the method
        // comment states. The map is keyed by SERVICEPLANID, so each plan appears once.
        Iterator rows = DataAccessUtil.getInstance().get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "FIXEDALLOWANCE"), 0L, 5)).getRows("ServicePlan");
        while (rows.hasNext()) {
            ServicePlanDetails servicePlan = getServicePlanDetails((Row) rows.next());
            servicePlans.put(servicePlan.getServicePlanId(), servicePlan);
        }
        return servicePlans;
    }

    public boolean isRechargeableServicePlan(Long servicePlanId) throws Exception {
        // Queries and builds every rechargeable plan on each call, then tests the id.
        return getRechargeableServicePlans().containsKey(servicePlanId);
    }

    /**
     * The plan's fixed allowance, with the bill cycle's top-up allowance when withTopUp is true.
     */
    public Long getFixedAllowance(Long contractId, boolean withTopUp) throws Exception {
        Long allowance = getServicePlanForContract(contractId).getFixedAllowence();
        Long topUpAllowance = (Long) getBillCycleValue(contractId, "TOPUPALLOWANCE");
        // The top-up is added only when it is asked for and present. For example, an allowance of
        // 10 with a top-up of 5 gives 15 when withTopUp is true, and 10 when it is false or the
        // top-up is null.
        return withTopUp && topUpAllowance != null ? allowance + topUpAllowance : allowance;
    }

    /**
     * Only operational-hour units count when the plan deducts only operational hours.
     */
    public Long getConsumedUnits(Long contractId) throws Exception {
        Boolean deductOnlyOperhours = getServicePlanForContract(contractId).getDeductOnlyOperhours();
        // Boolean.TRUE.equals treats a null flag as false, so plans without the flag read
        // CONSUMEDUNITS.
        return (Long) getBillCycleValue(contractId, Boolean.TRUE.equals(deductOnlyOperhours) ? "OPERATIONALCONSUMEDUNITS" : "CONSUMEDUNITS");
    }

    private Object getBillCycleValue(Long contractId, String columnName) throws Exception {
        // Takes the column from a BillCycle row of the contract; with several cycles for one
        // contract, only one value comes back and getResultObject decides which.
        return DBUtilities.getInstance().getResultObject("BillCycle", new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, 0), columnName);
    }

    /**
     * Comma-separated mail addresses of the contract's users to notify of this type; "" when none.
     */
    public String getUserMailsForContract(Long contractId, String notifyType) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ContractNotifyUser"));
        sq.addJoin(new Join("ContractNotifyUser", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
        sq.addSelectColumn(Column.getColumn("SDUser", "EMAILID"));
        Criteria crit = new Criteria(Column.getColumn("ContractNotifyUser", "CONTRACTID"), contractId, 0);
        sq.setCriteria(crit.and(new Criteria(Column.getColumn("ContractNotifyUser", "NOTIFYTYPE"), notifyType, 0)));
        StringJoiner mails = new StringJoiner(",");
        // Each joined user row adds its EMAILID, so two users a@x and b@x give "a@x,b@x". With no
        // rows the joiner stays empty and gives "".
        for (Iterator users = DataAccessUtil.getInstance().get(sq).getRows("SDUser"); users.hasNext(); ) {
            mails.add((String) ((Row) users.next()).get("EMAILID"));
        }
        return mails.toString();
    }

    /**
     * A new, unsaved bill cycle starting now with no units.
     */
    public Row addBillCycleRow(Long contractId, Long accountId) {
        // The caller must add this row to a data object and save it. The start is the current time
        // in epoch milliseconds, and all three unit counters begin at 0.
        Row row = new Row("BillCycle");
        row.set("CONTRACTID", contractId);
        row.set("ACCOUNTID", accountId);
        row.set("STARTDATE", System.currentTimeMillis());
        row.set("CONSUMEDUNITS", 0L);
        row.set("OPERATIONALCONSUMEDUNITS", 0L);
        row.set("TOPUPALLOWANCE", 0L);
        return row;
    }

    /**
     * The account's latest work order without a contract gets the contract of the account's
     * latest bill cycle, the contract in force.
     */
    public void checkLastAccountWorkorder(Long accountId) throws Exception {
        // The latest bill cycle is the one with the highest BILLCYCLEID, not the latest STARTDATE.
        Criteria accountCrit = new Criteria(Column.getColumn("BillCycle", "ACCOUNTID"), accountId, 0);
        Row billCycle = getLatestRow(DataAccessUtil.getInstance().get("BillCycle", accountCrit), "BillCycle", "BILLCYCLEID");
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ACCOUNTID"), accountId, 0);
        // A null value with comparator 0 selects work orders whose CONTRACTID is still unset.
        DataObject workOrderDO = DataAccessUtil.getInstance().get("WorkOrder", crit.and(new Criteria(Column.getColumn("WorkOrder", "CONTRACTID"), null, 0)));
        Row workOrder = getLatestRow(workOrderDO, "WorkOrder", "CREATEDTIME");
        // Nothing changes when the account has no bill cycle or no work order without a contract.
        if (billCycle != null && workOrder != null) {
            workOrder.set("CONTRACTID", billCycle.get("CONTRACTID"));
            // The row is updated in its data object first, and then the whole data object is
            // written through ResourcesUtil.
            workOrderDO.updateRow(workOrder);
            ResourcesUtil.getInstance().update(workOrderDO);
        }
    }

    /**
     * The row of the table with the highest value in the column, or null when there is none.
     */
    public Row getLatestRow(DataObject dataObject, String tableName, String columnName) {
        Row latest = null;
        for (Iterator rows = dataObject.getRows(tableName); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            // The strict comparison keeps the first row seen on a tie. For example, with values 5,
            // 9, 9 in the data object's order, the first row holding 9 wins.
            if (latest == null || (Long) row.get(columnName) > (Long) latest.get(columnName)) {
                latest = row;
            }
        }
        return latest;
    }

    public TreeMap<Long, String> getAllTimeEntryViews() throws Exception {
        // The TreeMap keeps views ordered by VIEWID, ascending.
        TreeMap<Long, String> views = new TreeMap<>();
        for (Iterator rows = DataAccessUtil.getInstance().get("TimesheetView", null).getRows("TimesheetView"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            views.put((Long) row.get("VIEWID"), (String) row.get("VIEWNAME"));
        }
        return views;
    }

    /**
     * The account's work orders on the contract created from start to end, both included, get the bill.
     */
    public void updateBillingStatus(Long start, Long end, Long contractId, Long accountId, Long billId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ACCOUNTID"), accountId, 0);
        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "CONTRACTID"), contractId, 0));
        // With integer milliseconds, greater than start - 1 is the same as at least start, and
        // comparator 6 with end gives the inclusive upper bound. For example, start 1000 and end
        // 2000 select CREATEDTIME 1000 through 2000.
        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), start - 1, 5));
        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), end, 6));
        updateWorkOrders(crit, "BILLID", billId);
    }

    public void updateIsPaid(Long billId, boolean paid) throws Exception {
        // Marks every work order of the bill, so updateBillingStatus must have set BILLID on those
        // rows first.
        updateWorkOrders(new Criteria(Column.getColumn("WorkOrder", "BILLID"), billId, 0), "ISPAID", paid);
    }

    private void updateWorkOrders(Criteria crit, String columnName, Object value) throws Exception {
        // One update statement changes the column on all matching rows without loading them first.
        UpdateQueryImpl uq = new UpdateQueryImpl("WorkOrder");
        uq.setCriteria(crit);
        uq.setUpdateColumn(columnName, value);
        ResourcesUtil.getInstance().update(uq);
    }

    public void handleBillInvoiceAttachment(Long billId, String path) throws Exception {
        DataObject attachmentDO = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("BillAttachment");
        row.set("BILLID", billId);
        row.set("ATTACHMENTPATH", path);
        // The stored name is the last path element, so "/bills/b1.pdf" gives "b1.pdf"; the path
        // itself is stored as given.
        row.set("ATTACHMENTNAME", new File(path).getName());
        attachmentDO.addRow(row);
        ResourcesUtil.getInstance().add(attachmentDO);
    }
}
