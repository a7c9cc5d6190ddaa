package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the persistence framework's update query: one UPDATE of a table by a criteria.
 */
public class UpdateQueryImpl {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> column : updateColumns.entrySet()) {
            sql.append(separator).append(column.getKey()).append(" = ?");
            params.add(column.getValue());
            separator = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        return sql.toString();
    }
}
