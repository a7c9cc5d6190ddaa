/*
 * Restricts the configuration item lookup query built by the parent class to rows tied to a given
 * account. It takes the parent's query, joins CI to AccountSiteMapping by SITEID, makes sure
 * CIType is joined, and ANDs an account filter onto whatever criteria the parent already set. One
 * shared instance is handed out by a synchronized lazy getter.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;

import java.util.logging.Logger;

public final class MSPImportCIRelationshipUtil extends ImportCIRelationshipUtil {

    private Logger logger = Logger.getLogger(MSPImportCIRelationshipUtil.class.getName());
    private static MSPImportCIRelationshipUtil mspImportCIRelationshipUtil = null;

    /**
     * Synchronized, so concurrent first calls create a single instance; later calls return that
     * same object.
     */
    public static synchronized MSPImportCIRelationshipUtil getInstance() throws Exception {
        if (mspImportCIRelationshipUtil == null) {
            mspImportCIRelationshipUtil = new MSPImportCIRelationshipUtil();
        }
        return mspImportCIRelationshipUtil;
    }

    @Override
    protected SelectQueryImpl getCiRowSql(String ciName, Long ciTypeId,String accountName) throws Exception {
        SelectQueryImpl cisql = super.getCiRowSql(ciName, ciTypeId,accountName);
        Join asmJoin = new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
        cisql.addJoin(asmJoin);
        Long accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
        Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
        // The filter compares ACCOUNTID, using comparator code 8, against two ids: the account
        // resolved from accountName and the id returned by getMSPOrganization.
        Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), new Long[]{accountId, mspAccountId}, 8);
        // CIType is joined only when the parent query does not already list it, so the MAPTO
        // column used below is available either way.
        if(!cisql.getTableList().contains(Table.getTable("CIType"))){
            cisql.addJoin(new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{"TYPEID"}, 2));
        }
        Criteria nonAssetTypeCrit = new Criteria(Column.getColumn("CIType", "MAPTO"),null,0);
        Criteria nullAccountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), null, 0);
        // The resulting filter is the two-id match OR (CIType.MAPTO compared with null AND
        // ACCOUNTID compared with null). Both of these use comparator 0.
        accountCriteria = accountCriteria.or(nonAssetTypeCrit.and(nullAccountCriteria));
        Criteria cri = cisql.getCriteria();
        // Existing parent criteria are kept and ANDed with the account filter; when the parent set
        // none, the account filter is used alone.
        if (cri != null) {
            cri = cri.and(accountCriteria);

        } else {
            cri = accountCriteria;
        }
        cisql.setCriteria(cri);
        return cisql;
    }
}
