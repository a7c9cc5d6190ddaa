/*
 * Sends account contract notification mails and switches contracts between active and inactive.
 * Mail goes through localMailSend, which fills the subject and HTML body templates for a
 * notification type from a data object built by getContractDO out of the contract, its account,
 * service plan and bill cycle. notifyContractExpiry runs the pre-expiry pass and then the
 * post-expiry pass. Each pass selects unnotified AccContNotification rows by NOTIFYDATE against
 * the current time, mails the contract's recipients and sets ISNOTIFIED row by row.
 * switchContracts first closes active contracts selected by CLOSEDDATE and deletes their bill
 * cycles, then, on a full run, activates waiting contracts by adding a new bill cycle for each.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountContractNotification {

    private Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.AccountContractNotification");
    /**
     * The shared instance is created on the first getInstance call and returned on every later
     * one. The class keeps no per-call state in fields besides the logger.
     */
    private static AccountContractNotification accountContractNotification=null;

    private AccountContractNotification(){
        logger.log(Level.INFO, " AccountContractNotification instantiated ");
    }

    public static AccountContractNotification getInstance(){
        if(accountContractNotification==null){
            accountContractNotification = new AccountContractNotification();
        }
        return accountContractNotification;
    }

    /**
     * No Exception escapes this entry point; a failure in either pass is printed instead. A null
     * terminatedContract processes all due notifications, while a contract id limits both passes
     * to that contract.
     */
    public void checkForContractExpiry(Long terminatedContract){
        logger.log(Level.INFO, " inside checkForAccountContractExpiry ");
        try{
            this.notifyContractExpiry(terminatedContract);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void notifyContractExpiry(Long terminatedContract)throws Exception{

        // The pre pass runs first, and an exception from it skips the post pass.
        notifyPreOrPostExpiry("Acc_Cont_Pre_Notify","PRENOTIFICATIONID",terminatedContract);
        notifyPreOrPostExpiry("Acc_Cont_Post_Notify","POSTNOTIFICATIONID",terminatedContract);
    }

    /**
     * type picks both the template key and the recipient group. columnName must be the
     * AccountContract column holding this type's notification id, because it is used for the join
     * and again to find each notification's contract.
     */
    public void notifyPreOrPostExpiry(String type, String columnName,Long terminatedContract)throws Exception{
        logger.log(Level.INFO, "inside notifyPreOrPostExpiry {0}",type);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        sq.addJoin(new Join("AccountContract", "AccContNotification", new String[]{columnName}, new String[]{"CONTRACTNOTIFICATIONID"}, 2));
        sq.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        sq.addSelectColumn(Column.getColumn("AccContNotification", "*"));
        Criteria crit = new Criteria(Column.getColumn("AccContNotification", "NOTIFYDATE"), System.currentTimeMillis(), 6);
        crit = crit.and(new Criteria(Column.getColumn("AccContNotification", "ISNOTIFIED"), false, 0));
        if(terminatedContract!=null){
            crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), terminatedContract, 0));
        }
        sq.setCriteria(crit);
        DataObject coDO = DataAccessUtil.getInstance().get(sq);
        // With no matching rows the data object lacks the table, so nothing is sent.
        if (coDO.containsTable("AccContNotification")) {
            Iterator it = coDO.getRows("AccContNotification");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long notifyID = (Long) row.get("CONTRACTNOTIFICATIONID");
                Row contractRow = coDO.getRow("AccountContract", new Criteria(Column.getColumn("AccountContract", columnName), notifyID, 0));
                Long contractID = (Long) contractRow.get("CONTRACTID");
                // Recipients depend on the type: the pre pass asks for the pre_expiry_notify
                // users, and any other type asks for post_expiry_notify.
                String mailId = MSPBillingUtil.getInstance().getUserMailsForContract(contractID, "Acc_Cont_Pre_Notify".equals(type) ? "pre_expiry_notify" : "post_expiry_notify");
                // Without recipients no mail is sent, but the row is still marked notified below,
                // so it is not tried again.
                if(mailId!=null && !mailId.equals("")){
                    if ("Acc_Cont_Pre_Notify".equals(type)) {
                        localMailSend(contractID, mailId, "Acc_Cont_Pre_Notify");
                    } else if ("Acc_Cont_Post_Notify".equals(type)) {
                        localMailSend(contractID, mailId, "Acc_Cont_Post_Notify");
                    }
                }
                // Each row is saved right after its mail, so a later exception leaves earlier rows
                // marked. An exception from localMailSend skips this marking and ends the pass, so
                // the row is tried again next time.
                row.set("ISNOTIFIED", true);
                coDO.updateRow(row);
                ResourcesUtil.getInstance().update(coDO);
            }
        }
    }

    public void localMailSend(Long contractID,String emailID,String notificationType) throws Exception {
        try{
            // For a contract reported inactive nothing is sent, and the method returns normally,
            // so callers go on to mark the notification as done.
            if(!AccountUtil.getInstance().isInactiveAccountContract(contractID)){
                NotificationStringParser nsp = NotificationStringParser.getInstance();
                DataObject dobj = this.getContractDO(contractID);
                // notificationType is the key for both the subject and the content template.
                String subject = nsp.getNotificationString(dobj, nsp.getSubjectConfiguration(notificationType));
                String content = nsp.getNotificationString(dobj, nsp.getContentConfiguration(notificationType));
                String messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(emailID, subject, content,null);
                // A null message id is only logged and does not throw, so to callers it looks the
                // same as a successful send.
                if (messageID != null) {
                    logger.log(Level.INFO,"Mail sent Successfully.");
                }else{
                    logger.log(Level.INFO,"Mail sending failed.");
                }
            }
        }catch(Exception e){
            // Every exception is recorded in the system log under the notification type and the
            // target address, then rethrown unchanged.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin",notificationType,"Error while sending mail to "+emailID,"",2,1);
            throw e;
        }
    }

    /**
     * Builds the data object the template parser reads placeholders from. It holds the contract
     * row plus its account (joined from ACCOUNTID to ORG_ID), its service plan and its bill cycle
     * rows.
     */
    private DataObject getContractDO(Long contractId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        String[] accountIdCol = {"ACCOUNTID"};
        String[] orgIdCol = {"ORG_ID"};
        Join accountDefinitionJoin = new Join("AccountContract", "AccountDefinition", accountIdCol, orgIdCol, 1);
        sq.addJoin(accountDefinitionJoin);
        String[] servicePlanIdCol = {"SERVICEPLANID"};
        Join servicePlanJoin = new Join("AccountContract", "ServicePlan", servicePlanIdCol, servicePlanIdCol, 1);
        sq.addJoin(servicePlanJoin);
        String[] contractIdCol = {"CONTRACTID"};
        Join billCycleJoin = new Join("AccountContract", "BillCycle", contractIdCol, contractIdCol, 1);
        sq.addJoin(billCycleJoin);
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
        sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * This method closes active contracts of which closed date is over. If terminatedContract is not null,
     * only that contract is considered. Returns the ids of the closed contracts.
     */
    private List closeOldContract(Long terminatedContract) throws Exception {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
            sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
            Criteria crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), System.currentTimeMillis(), 6);
            crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, 0));
            if(terminatedContract!=null){
                crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), terminatedContract, 0));
            }
            sq.setCriteria(crit);
            DataObject coDO = DataAccessUtil.getInstance().get(sq);
            // Ids are collected in iteration order and returned; the list stays empty when nothing
            // matches.
            List aList = new ArrayList();
            if (coDO.containsTable("AccountContract")) {
                Iterator it = coDO.getRows("AccountContract");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    aList.add(row.get("CONTRACTID"));
                    Long expTime=(Long) row.get("EXPIRYDATE");
                    Long closedTime=(Long) row.get("CLOSEDDATE");
                    // A contract without a closed date is given its expiry date as closed date.
                    if(closedTime==null){
                        row.set("CLOSEDDATE", expTime);
                    }
                    row.set("ISACTIVECONTRACT", false);
                    coDO.updateRow(row);
                }
                // All closed contracts are saved in one update, and only after that are their bill
                // cycles deleted.
                ResourcesUtil.getInstance().update(coDO);
                // The delete criteria match BillCycle rows on CONTRACTID against the array of
                // collected ids.
                Criteria billCycleCrit = new Criteria(Column.getColumn("BillCycle", "CONTRACTID"),aList.toArray(),8);
                ResourcesUtil.getInstance().delete(billCycleCrit);
            }
            return aList;
    }

    /**
     * Closes contracts of which closed date is over (only the given one if terminatedContract is not null).
     * If terminatedContract is null, also activates contracts that are due to start.
     * Returns the ids of the closed contracts.
     */
    public List switchContracts(Long terminatedContract)throws Exception{
        // Closing always runs first, and its list is what the method returns, whether or not
        // activation follows.
        List expiredContracts = this.closeOldContract(terminatedContract);
        // Activation runs only on a full run, not when a single terminated contract is handled.
        if(terminatedContract == null){
            this.activateNewContract();
        }
        return expiredContracts;        
    }

    private void activateNewContract()throws Exception{
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
            sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
            // Selects inactive contracts by comparing both STARTDATE and CLOSEDDATE with the
            // current time.
            Criteria crit = new Criteria(Column.getColumn("AccountContract", "STARTDATE"), System.currentTimeMillis(), 6);
            crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), System.currentTimeMillis(), 5));
            crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), false, 0));
            sq.setCriteria(crit);
            DataObject coDO = DataAccessUtil.getInstance().get(sq);
            // An empty result returns early, before any update is made.
            if(coDO.isEmpty()){
                return;
            }
            if (coDO.containsTable("AccountContract")) {
                Iterator it = coDO.getRows("AccountContract");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long accId = (Long) row.get("ACCOUNTID");
                    Long newContId = (Long) row.get("CONTRACTID");
                    DataObject dob = ResourcesUtil.getInstance().constructDataObject();
                    // MSPBillingUtil builds the new BillCycle row from the contract and account
                    // ids. It is added through its own data object, since coDO holds only
                    // AccountContract rows.
                    Row billCycleRow = MSPBillingUtil.getInstance().addBillCycleRow(newContId,accId);
                    dob.addRow(billCycleRow);
                    // Each bill cycle row is committed at once, and the contract's active flag right
                    // after it, so an exception on a later contract leaves no bill cycle without its
                    // flag.
                    ResourcesUtil.getInstance().add(dob);
                    row.set("ISACTIVECONTRACT", true);
                    coDO.updateRow(row);
                    ResourcesUtil.getInstance().update(coDO);
                    // Called once per activated contract with its account id, after that
                    // contract's active flag has been saved.
                    MSPBillingUtil.getInstance().checkLastAccountWorkorder(accId);
                }
                ResourcesUtil.getInstance().update(coDO);
            }
    }
}
