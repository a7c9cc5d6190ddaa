package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

/**
 * Stand-in for the persistence framework's criteria. Comparators: 0 equal (null means IS NULL),
 * 5 greater than, 6 less than or equal, 8 in (the value is an array). Evaluated in SQL and, on
 * rows in memory, the same way.
 */
public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /**
     * The table of the first column named in this criteria.
     */
    public String getTableName() {
        return column != null ? column.getTableAlias() : left.getTableName();
    }

    public String toSql(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSql(params) + " " + operator + " " + right.toSql(params) + ")";
        }
        String name = column.getTableAlias() + "." + column.getColumnName();
        if (comparator == 8) {
            Object[] values = (Object[]) value;
            StringBuilder sql = new StringBuilder(name).append(" IN (");
            for (int i = 0; i < values.length; i++) {
                sql.append(i > 0 ? ", ?" : "?");
                params.add(values[i]);
            }
            return sql.append(')').toString();
        }
        if (value == null) {
            return name + " IS NULL";
        }
        params.add(value);
        // Any comparator other than 5, 6 and 8 is built here, and matched in memory, as equality.
        // In the framework, other comparators such as not-equal or like keep their own meaning.
        return name + (comparator == 5 ? " > ?" : comparator == 6 ? " <= ?" : " = ?");
    }

    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        if (comparator == 8) {
            for (Object candidate : (Object[]) value) {
                if (candidate != null && compare(actual, candidate) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (value == null || actual == null) {
            return comparator == 0 && value == actual;
        }
        int result = compare(actual, value);
        return comparator == 5 ? result > 0 : comparator == 6 ? result <= 0 : result == 0;
    }

    private static int compare(Object actual, Object expected) {
        if (actual == null) {
            return -1;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        }
        if (actual instanceof Comparable && actual.getClass() == expected.getClass()) {
            return ((Comparable) actual).compareTo(expected);
        }
        return actual.equals(expected) ? 0 : -1;
    }
}
