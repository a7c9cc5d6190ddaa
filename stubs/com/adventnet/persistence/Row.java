package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the persistence framework's row: the column values of one row of a table, and the
 * columns changed since it was read or written.
 */
public class Row {

    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changedColumns = new LinkedHashSet<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
        changedColumns.add(columnName.toUpperCase());
    }
}
