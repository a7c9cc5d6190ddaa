package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's table reference (not served by any registry).
 * Two tables are equal when their names are.
 */
public class Table {

    private final String tableName;

    private Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName.equalsIgnoreCase(tableName);
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase().hashCode();
    }
}
