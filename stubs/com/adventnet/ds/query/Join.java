package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's join: base columns equal referenced columns.
 * Join type 2 is an inner join, 1 a left outer join.
 */
public class Join {

    final String baseTable;
    final String referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    String toSql() {
        StringBuilder sql = new StringBuilder(joinType == 2 ? " INNER JOIN " : " LEFT OUTER JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
