/*
 * Wraps the parent notification factory with per-account behavior. Contract queries also pull in
 * AccountDefinition, and mail addresses are passed through the blocked-email check. Account dollar
 * variables in titles, subjects and descriptions are replaced, and unapproved users get no notify
 * address. sendMail temporarily puts an account id into MSPThreadLocal around the parent's send.
 * Every override delegates to the parent implementation, so this class only adds filtering,
 * substitution and thread-local setup around it.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.sdpod.v3api.utils.account.AccountAPIUtil;
import com.manageengine.servicedesk.mailutils.OutgoingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPNotificationFactory extends NotificationFactory {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MSPNotificationFactory mspNotificationFactory = null;
    private Logger logger = Logger.getLogger(MSPNotificationFactory.class.getName());

    protected MSPNotificationFactory() throws Exception {
        logger.log(Level.INFO, " MSPNotificationFactory private constructor ");
    }

    public static MSPNotificationFactory getInstance() throws Exception {
        if (mspNotificationFactory == null) {
            mspNotificationFactory = new MSPNotificationFactory();
        }
        return mspNotificationFactory;
    }

    @Override
    public SelectQueryImpl getSelectQuery(String moduleName, Object id) {
        SelectQueryImpl sq = super.getSelectQuery(moduleName, id);
        // Only contract queries with a non-null id get the extra joins, and moduleName must be
        // non-null since equals is called on it. The chain MaintenanceContract to
        // ContractAccountMapping to AccountDefinition matches ACCOUNTID to ORG_ID. It selects all
        // AccountDefinition columns, which is the table getNotificationContent checks first to
        // find the account.
        if (moduleName.equals("Contract") && id != null) {
            Join contractAccountJoin = new Join("MaintenanceContract", "ContractAccountMapping", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, 1);
            sq.addJoin(contractAccountJoin);
            Join accountJoin = new Join("ContractAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 1);
            sq.addJoin(accountJoin);
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        }
        return sq;
    }

    @Override
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException {
        try {
            // Only non-null TO and CC values enter the map. An address is replaced only if the
            // filtered map still holds its key; a key missing after filtering leaves the original
            // argument as it was.
            HashMap<String, Object> mailAddress = new HashMap<>();
            if (toAddress != null) {
                mailAddress.put("TO", toAddress);
            }
            if (ccAddress != null) {
                mailAddress.put("CC", ccAddress);
            }
            mailAddress = MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(mailAddress);
            if (mailAddress.containsKey("TO")) {
                toAddress = (String) mailAddress.get("TO");
            }
            if (mailAddress.containsKey("CC")) {
                ccAddress = (String) mailAddress.get("CC");
            }
            // Dollar variables are resolved from module and moduleId, not from an account id as in
            // getNotificationContent.
            description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description, module, moduleId);
            title = AccountAPIUtil.getInstance().replaceAccountDollarVariables(title, module, moduleId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while checking blocking requesters' mailIDs. ", ex);
        }
        return super.sendMailNotification(sender, toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle, module, moduleId, sendPartial);
    }

    /**
     * Loaded by class name through reflection, so each call creates a new instance; lookup or
     * instantiation failures surface as the thrown Exception.
     */
    protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
        return (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil").newInstance();
    }

    /**
     * Gets the notification content from the parent and replaces the account dollar variables in the subject and
     * description for the account related to the given DataObject.
     *
     * @param templateName Name of the file in notification Template folder
     * @param dObj DataObject containing values to be set in template
     * @return String array containing subject and description
     * @throws Exception
     */
    @Override
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        String[] notificationContent = super.getNotificationContent(templateName, dObj);
        String subject = notificationContent[0];
        String description = notificationContent[1];
        Long accId = null;
        // The first matching table wins. AccountDefinition gives ORG_ID directly, PurchaseRequest
        // maps its SITEID to an account, and PurchaseOrder looks up the account of its PO id. With
        // none of these tables, accId stays null and the parent's content is returned unchanged.
        if (dObj.containsTable("AccountDefinition")) {
            accId = (Long) dObj.getFirstValue("AccountDefinition", "ORG_ID");
        } else if (dObj.containsTable("PurchaseRequest")) {
            Long siteID = (Long) dObj.getFirstValue("PurchaseRequest", "SITEID");
            accId = AccountUtil.getInstance().getAccountForSite(siteID);
        } else if (dObj.containsTable("PurchaseOrder")) {
            Long poID = (Long) dObj.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
            accId = MSPDeskUtil.getInstance().getPOAccountId(poID);
        }
        // Element 0 is the subject and element 1 the description. The parent's array is
        // overwritten in place, with false passed as the third argument for the subject and true
        // for the description.
        if (accId != null) {
            subject = AccountAPIUtil.getInstance().replaceAccountDollarVariables(subject, accId, false);
            description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description, accId, true);
            notificationContent[0] = subject;
            notificationContent[1] = description;
        }
        return notificationContent;
    }

    @Override
    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        // A user whose SDUser status is UNAPPROVED gets null instead of an address. userDO must be
        // non-null because containsTable is called on it directly.
        if (userDO.containsTable("SDUser") && "UNAPPROVED".equals(userDO.getFirstValue("SDUser", "STATUS"))) {
            return null;
        }
        return super.getNotifyToAddress(userID, type);
    }

    @Override
    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        // Under an SCP license the parent sends directly, without the thread-local account switch
        // below.
        if (ServiceDeskUtil.isSCPLicense()) {
            return super.sendMail(mail);
        }
        String returnValue = null;
        HashMap mspThreadLocal = null;
        try {
            // The current thread-local map is saved first so that the finally block can put it
            // back on every path. The outgoing server's account, looked up from the recipients and
            // user, is stored under key 1 as a string, or null, while super.sendMail runs.
            mspThreadLocal = MSPThreadLocal.get();
            Long mailServerAccountId = MSPDeskUtil.getInstance().getAccountIdOfOutgoingServer(mail.toAddress, mail.ccAddress, mail.userId);
            HashMap accMap = new HashMap();
            accMap.put("1", mailServerAccountId != null ? mailServerAccountId.toString() : null);
            MSPThreadLocal.set(accMap);
            returnValue = super.sendMail(mail);
        } catch (ServiceDeskException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            ServiceDeskException sde = new ServiceDeskException("Exception while sending mail", ex);
            sde.setErrorCode(18009);
            throw sde;
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
        return returnValue;
    }

}
