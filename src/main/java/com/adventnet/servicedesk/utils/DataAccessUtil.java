/*
 * Builds select queries and runs them through ResourcesUtil, so every read in this code goes
 * through the same single persistence entry point. The table-and-criteria form turns a table name
 * and criteria into a query that selects all columns.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

public class DataAccessUtil {

    private static DataAccessUtil dataAccessUtil = null;

    public static DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    public DataObject get(SelectQuery query) throws Exception {
        // Reads do not touch the cache invalidation that ResourcesUtil performs for writes.
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * All columns of the table's rows that match the criteria.
     */
    public DataObject get(String tableName, Criteria criteria) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
        // The "*" column selects every column of the table, so callers can read any column from
        // the returned rows.
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }
}
