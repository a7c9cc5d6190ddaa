/*
 * Finds a CI by exact name and type. getCiRowSql builds the query and is protected, so a subclass
 * can replace it and getCiRow will run the subclass's query. getCiRow runs the query through
 * ResourcesUtil and takes the first CI row.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Looks up the CIs that relationships being imported name.
 */
public class ImportCIRelationshipUtil {

    /**
     * The CIs of that name and type.
     */
    protected SelectQueryImpl getCiRowSql(String ciName, Long ciTypeId, String accountName) throws Exception {
        SelectQueryImpl cisql = new SelectQueryImpl(Table.getTable("CI"));
        cisql.addSelectColumn(Column.getColumn("CI", "*"));
        Criteria crit = new Criteria(Column.getColumn("CI", "CINAME"), ciName, 0);
        cisql.setCriteria(crit.and(new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0)));
        return cisql;
    }

    /**
     * The first CI that the look-up finds, or null.
     */
    public Row getCiRow(String ciName, Long ciTypeId, String accountName) throws Exception {
        // When several CIs share the name and type, only the first row is returned.
        return ResourcesUtil.getInstance().get(getCiRowSql(ciName, ciTypeId, accountName)).getFirstRow("CI");
    }
}
