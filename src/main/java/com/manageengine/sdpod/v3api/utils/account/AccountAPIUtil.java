/*
 * Replaces $Account.COLUMN placeholders in text with the values of the matching AccountDefinition
 * columns. Callers either pass the account id directly, or pass a module and record id, in which
 * case the record is loaded and its account is chosen first. Both routes end in the same regex
 * replacement, and the record route never HTML-escapes.
 */
package com.manageengine.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountAPIUtil {

    private static AccountAPIUtil accountAPIUtil = null;
    /**
     * Matches "$Account." followed by word characters, so in "$Account.NAME," the column is NAME
     * and the comma is left alone.
     */
    private static final Pattern ACCOUNT_VARIABLE = Pattern.compile("\\$Account\\.(\\w+)");

    public static AccountAPIUtil getInstance() {
        if (accountAPIUtil == null) {
            accountAPIUtil = new AccountAPIUtil();
        }
        return accountAPIUtil;
    }

    /**
     * Each $Account.COLUMN becomes that column of the account, HTML-escaped when isHtml is true.
     * An unknown account leaves the text unchanged.
     */
    public String replaceAccountDollarVariables(String text, Long accountId, boolean isHtml) throws Exception {
        // The account is found by its ORG_ID.
        Row account = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0)).getRow("AccountDefinition");
        if (account == null) {
            return text;
        }
        return ACCOUNT_VARIABLE.matcher(text).replaceAll(variable -> {
            Object value = account.get(variable.group(1));
            // A column whose value is null is replaced by an empty string.
            String replacement = value == null ? "" : value.toString();
            // "&" is escaped first so the entities added after it are not escaped again;
            // quoteReplacement makes "$" and "\" in values literal, so NAME "A&B" with isHtml
            // gives "A&amp;B".
            return Matcher.quoteReplacement(isHtml ? replacement.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") : replacement);
        });
    }

    /**
     * The same, for the account of the module's record (Contract, PurchaseOrder, PurchaseRequest).
     */
    public String replaceAccountDollarVariables(String text, String module, Long moduleId) throws Exception {
        // Without a module or a record id nothing is looked up and the text comes back unchanged.
        if (module == null || moduleId == null) {
            return text;
        }
        DataObject record = ResourcesUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery(module, moduleId));
        // The account joined to the record is the default; a PurchaseRequest record uses the
        // account of its site and a PurchaseOrder record uses its ACCOUNTID, and both override
        // that default.
        Long accountId = (Long) record.getFirstValue("AccountDefinition", "ORG_ID");
        if (record.containsTable("PurchaseRequest")) {
            accountId = AccountUtil.getInstance().getAccountForSite((Long) record.getFirstValue("PurchaseRequest", "SITEID"));
        } else if (record.containsTable("PurchaseOrder")) {
            accountId = (Long) record.getFirstValue("PurchaseOrder", "ACCOUNTID");
        }
        // Record-based replacement always passes isHtml false, so values are inserted without
        // escaping.
        return accountId == null ? text : replaceAccountDollarVariables(text, accountId, false);
    }
}
