/*
 * Mails a contract's bill file to its account. It reads the contract row joined to its account's
 * AccountDefinition row, fills the Account_Bill_Notify template from that result and sends it
 * through NotificationFactory with the file attached. The account's EMAILID is the only recipient,
 * and with no sender given the factory uses its configured sender.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Mails bills to accounts.
 */
public class AccountBillNotification {

    private static AccountBillNotification accountBillNotification = null;

    public static AccountBillNotification getInstance() {
        if (accountBillNotification == null) {
            accountBillNotification = new AccountBillNotification();
        }
        return accountBillNotification;
    }

    /**
     * Mails the bill file, attached, to the account's mail address, with the Account_Bill_Notify
     * template filled from the contract and its account.
     */
    public void sendContractReport(String path, Long contractId, Long accountId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        // AccountContract.ACCOUNTID is matched to AccountDefinition.ORG_ID, and both criteria must
        // hold for one joined row. When the contract is not the given account's, the result holds
        // no AccountDefinition row to take the address from.
        sq.addJoin(new Join("AccountContract", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
        sq.setCriteria(crit.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0)));
        DataObject contractDO = DataAccessUtil.getInstance().get(sq);
        NotificationFactory factory = NotificationFactory.getInstance();
        // content[0] is the subject and content[1] the body, each filled from this joined data
        // object.
        String[] content = factory.getNotificationContent("Account_Bill_Notify", contractDO);
        factory.sendMailNotification(null, (String) contractDO.getFirstValue("AccountDefinition", "EMAILID"), content[0], content[1], null, "text/html", new String[]{path}, null, null, null, null, null, null, false);
    }
}
