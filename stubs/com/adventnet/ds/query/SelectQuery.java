package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's select query.
 */
public interface SelectQuery {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);
}
