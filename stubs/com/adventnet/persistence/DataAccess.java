package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

/**
 * Stand-in for the persistence framework's query runner: hands each query to H2 over JDBC as one
 * SQL statement with its values as parameters. Each thread has at most one user transaction;
 * outside one, each write commits on its own.
 */
public final class DataAccess {

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> PRIMARY_KEYS = new ConcurrentHashMap<>();
    private static boolean schemaApplied;

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private DataAccess() {
    }

    /**
     * A new connection to the database named by the setting db.url; the first one applies schema.sql.
     */
    public static synchronized Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(ServiceDeskUtil.getSetting("db.url"));
        if (!schemaApplied) {
            RunScript.execute(connection, new InputStreamReader(DataAccess.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
            schemaApplied = true;
        }
        return connection;
    }

    private static <T> T run(Work<T> work) throws DataAccessException {
        try {
            if (TRANSACTION.get() != null) {
                return work.run(TRANSACTION.get());
            }
            try (Connection connection = getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static void begin() throws SQLException {
        Connection transaction = getConnection();
        transaction.setAutoCommit(false);
        TRANSACTION.set(transaction);
    }

    public static void commit() throws SQLException {
        end(true);
    }

    public static void rollback() throws SQLException {
        end(false);
    }

    private static void end(boolean commit) throws SQLException {
        try (Connection transaction = TRANSACTION.get()) {
            TRANSACTION.remove();
            if (commit) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
        }
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQueryImpl select = (SelectQueryImpl) query;
        return run(connection -> {
            Set<String> tables = new LinkedHashSet<>();
            Set<List<String>> columns = new LinkedHashSet<>();
            for (Column column : select.getSelectColumns()) {
                String table = column.getTableAlias();
                if (tables.add(table)) {
                    for (String key : describe(connection, table, PRIMARY_KEYS)) {
                        columns.add(List.of(table, key));
                    }
                }
                for (String name : "*".equals(column.getColumnName()) ? describe(connection, table, COLUMNS) : List.of(column.getColumnName().toUpperCase())) {
                    columns.add(List.of(table, name));
                }
            }
            StringBuilder sql = new StringBuilder("SELECT ");
            String separator = "";
            for (List<String> column : columns) {
                sql.append(separator).append(column.get(0)).append('.').append(column.get(1));
                separator = ", ";
            }
            List<Object> params = new ArrayList<>();
            sql.append(select.getFromSql(params));
            DataObject dataObject = new DataObject();
            Set<List<Object>> seen = new HashSet<>();
            try (PreparedStatement statement = prepare(connection, sql.toString(), params, false);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    for (String table : tables) {
                        Row row = new Row(table);
                        int index = 1;
                        for (List<String> column : columns) {
                            Object value = resultSet.getObject(index++);
                            if (column.get(0).equals(table)) {
                                row.values.put(column.get(1), value);
                            }
                        }
                        List<Object> identity = new ArrayList<>(List.of(table));
                        for (String key : describe(connection, table, PRIMARY_KEYS)) {
                            identity.add(row.values.get(key));
                        }
                        if (!identity.subList(1, identity.size()).stream().allMatch(Objects::isNull) && seen.add(identity)) {
                            dataObject.holdRow(row);
                        }
                    }
                }
            }
            return dataObject;
        });
    }

    /**
     * Inserts the rows added to the DataObject; generated keys come back into the rows. Returns the
     * tables written.
     */
    public static Set<String> add(DataObject dataObject) throws DataAccessException {
        return run(connection -> {
            Set<String> written = new HashSet<>();
            for (Row row : dataObject.addedRows) {
                List<Object> params = new ArrayList<>(row.values.values());
                String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", row.values.keySet())
                        + ") VALUES (" + "?, ".repeat(params.size() - 1) + "?)";
                try (PreparedStatement statement = prepare(connection, sql, params, true)) {
                    statement.executeUpdate();
                    ResultSet keys = statement.getGeneratedKeys();
                    if (keys.next()) {
                        for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
                            row.values.put(keys.getMetaData().getColumnName(i).toUpperCase(), keys.getObject(i));
                        }
                    }
                }
                row.changedColumns.clear();
                written.add(row.getTableName());
            }
            dataObject.addedRows.clear();
            return written;
        });
    }

    /**
     * Writes the changed columns of the rows updated in the DataObject, by primary key. Returns the
     * tables written.
     */
    public static Set<String> update(DataObject dataObject) throws DataAccessException {
        return run(connection -> {
            Set<String> written = new HashSet<>();
            for (Row row : dataObject.updatedRows) {
                if (row.changedColumns.isEmpty()) {
                    continue;
                }
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
                String separator = "";
                for (String column : row.changedColumns) {
                    sql.append(separator).append(column).append(" = ?");
                    params.add(row.values.get(column));
                    separator = ", ";
                }
                separator = " WHERE ";
                for (String key : describe(connection, row.getTableName(), PRIMARY_KEYS)) {
                    sql.append(separator).append(key).append(" = ?");
                    params.add(row.values.get(key));
                    separator = " AND ";
                }
                execute(connection, sql.toString(), params);
                row.changedColumns.clear();
                written.add(row.getTableName());
            }
            dataObject.updatedRows.clear();
            return written;
        });
    }

    public static void update(UpdateQueryImpl query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        run(connection -> execute(connection, sql, params));
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSql(params);
        run(connection -> execute(connection, sql, params));
    }

    private static Integer execute(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params, false)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params, boolean generatedKeys) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, generatedKeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    /**
     * The column names (cache COLUMNS) or primary-key column names (cache PRIMARY_KEYS) of a table.
     */
    private static List<String> describe(Connection connection, String table, Map<String, List<String>> cache) throws SQLException {
        List<String> names = cache.get(table.toUpperCase());
        if (names == null) {
            names = new ArrayList<>();
            try (ResultSet resultSet = cache == COLUMNS
                    ? connection.getMetaData().getColumns(null, "PUBLIC", table.toUpperCase(), null)
                    : connection.getMetaData().getPrimaryKeys(null, "PUBLIC", table.toUpperCase())) {
                while (resultSet.next()) {
                    names.add(resultSet.getString("COLUMN_NAME"));
                }
            }
            cache.put(table.toUpperCase(), names);
        }
        return names;
    }
}
