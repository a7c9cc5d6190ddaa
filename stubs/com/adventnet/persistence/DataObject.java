package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the persistence framework's data object: rows per table held in memory, with the
 * rows added and updated since it was read, for DataAccess to write.
 */
public class DataObject {

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    public boolean isEmpty() {
        return tables.isEmpty();
    }

    public boolean containsTable(String tableName) {
        return tables.containsKey(tableName.toUpperCase());
    }

    public Iterator getRows(String tableName) {
        return tables.getOrDefault(tableName.toUpperCase(), Collections.emptyList()).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Iterator it = getRows(tableName); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator it = getRows(tableName, criteria);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Row getFirstRow(String tableName) {
        Iterator it = getRows(tableName);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public void addRow(Row row) {
        holdRow(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    void holdRow(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), t -> new ArrayList<>()).add(row);
    }
}
