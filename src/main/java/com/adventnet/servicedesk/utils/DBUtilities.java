/*
 * Reads a single column value by building a full-row query through DataAccessUtil and taking the
 * first matching row's value.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;

public class DBUtilities {

    private static DBUtilities dbUtilities = null;

    public static DBUtilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /**
     * The column's value in the first row that matches, or null.
     */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        // All columns of every matching row are fetched, and only the first row's value is
        // returned.
        return DataAccessUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, columnName);
    }
}
