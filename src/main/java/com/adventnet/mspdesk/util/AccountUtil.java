/*
 * Reads single values about accounts, contracts and sites with DBUtilities.getResultObject, which
 * gives one column of a matching row or null when none matches. Each method builds one equality
 * criterion and casts the value to the column's type.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

public class AccountUtil {

    private static AccountUtil accountUtil = null;

    public static AccountUtil getInstance() {
        if (accountUtil == null) {
            accountUtil = new AccountUtil();
        }
        return accountUtil;
    }

    /**
     * True when no active contract has this id.
     */
    public boolean isInactiveAccountContract(Long contractId) throws Exception {
        // Both the id and the active flag must match, so an id with only an inactive contract and
        // an unknown id both give true.
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
        crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, 0));
        return DBUtilities.getInstance().getResultObject("AccountContract", crit, "CONTRACTID") == null;
    }

    public Long getMSPAccountId(String accountName) throws Exception {
        // Matches the exact NAME; when several accounts share a name, only one ORG_ID comes back.
        return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "NAME"), accountName, 0), "ORG_ID");
    }

    /**
     * The provider's own organisation.
     */
    public Long getMSPOrganization() throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ISMSPORGANIZATION"), true, 0), "ORG_ID");
    }

    public Long getAccountForSite(Long siteId) throws Exception {
        // Sites map to accounts through AccountSiteMapping; a site with no mapping gives null.
        return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, 0), "ACCOUNTID");
    }

    public String getAccountName(Long accountId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0), "NAME");
    }
}
