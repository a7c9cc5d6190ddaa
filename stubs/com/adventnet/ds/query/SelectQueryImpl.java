package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the persistence framework's select query: one table, its joins in the order added,
 * the selected columns and a criteria.
 */
public class SelectQueryImpl implements SelectQuery {

    private final List<Table> tables = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(Table.getTable(join.referencedTable));
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Table> getTableList() {
        return tables;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    /**
     * FROM and WHERE part of the query; the criteria's values are added to params.
     */
    public String getFromSql(List<Object> params) {
        StringBuilder sql = new StringBuilder(" FROM ").append(tables.get(0).getTableName());
        for (Join join : joins) {
            sql.append(join.toSql());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        return sql.toString();
    }
}
