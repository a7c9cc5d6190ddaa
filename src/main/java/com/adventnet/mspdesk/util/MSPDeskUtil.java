/*
 * Answers permission and account questions for the signed-in user and for mail. The role checks
 * look in UserRole under the current user's id, and getAccountIdOfOutgoingServer finds the account
 * of a mail's user or first recipient when that account has an OutgoingMailServer row. Every
 * look-up reads one column through DBUtilities.getResultObject, with null meaning no match.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MSPDeskUtil {

    private static MSPDeskUtil mspDeskUtil = null;

    public static MSPDeskUtil getInstance() {
        if (mspDeskUtil == null) {
            mspDeskUtil = new MSPDeskUtil();
        }
        return mspDeskUtil;
    }

    public boolean canModifyServicePlanTopUpMapping() throws Exception {
        // Only SDAdmin may change top-up mappings, while adding billing contracts also allows the
        // AddBillingContract role.
        return hasRole("SDAdmin");
    }

    public boolean hasAddBillingContractPermission() throws Exception {
        return hasRole("SDAdmin", "AddBillingContract");
    }

    /**
     * True when the signed-in user has one of the roles.
     */
    private boolean hasRole(String... roleNames) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("UserRole", "USERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
        // Comparator 8 with an array matches any of the given names, as the method comment states,
        // so holding one role is enough.
        crit = crit.and(new Criteria(Column.getColumn("UserRole", "ROLENAME"), roleNames, 8));
        return DBUtilities.getInstance().getResultObject("UserRole", crit, "ROLENAME") != null;
    }

    public Long getPOAccountId(Long purchaseOrderId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0), "ACCOUNTID");
    }

    /**
     * The account of the user, else of the user whose mail address is the first TO address, when
     * that account has its own outgoing mail server; else null.
     */
    public Long getAccountIdOfOutgoingServer(String toAddress, String ccAddress, Long userId) throws Exception {
        DBUtilities db = DBUtilities.getInstance();
        Long accountId = userId == null ? null : (Long) db.getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "ACCOUNTID");
        if (accountId == null && toAddress != null) {
            // Only the first TO address counts, so "a@x, b@x" looks up the user whose EMAILID is
            // "a@x".
            accountId = (Long) db.getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "EMAILID"), toAddress.split(",")[0].trim(), 0), "ACCOUNTID");
        }
        // An account without an OutgoingMailServer row gives null, the same as when no account is
        // found.
        if (accountId == null || db.getResultObject("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), accountId, 0), "ACCOUNTID") == null) {
            return null;
        }
        return accountId;
    }
}
