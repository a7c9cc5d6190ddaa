/*
 * Subclasses add rows with sql() in their own @BeforeEach, which JUnit runs after resetDatabase(),
 * and check results with value() and with the messages that mail has received.
 */
package com.adventnet.servicedesk;

import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataAccess;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Each test starts on a new schema with its built-in rows, an empty cache, user 1 signed in and
 * GreenMail on the SMTP port that the build sets for tests.
 */
public abstract class DatabaseTest {

    @RegisterExtension
    protected static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3125, "127.0.0.1", "smtp"));

    @BeforeEach
    void resetDatabase() throws Exception {
        sql("DROP ALL OBJECTS", "RUNSCRIPT FROM 'classpath:/schema.sql'");
        MSPCacheUtil.clearCache();
        // Tests that switch to another user need no undo, because this runs again before the next
        // test.
        MDHThreadLocal.setUserId(1L);
    }

    /**
     * Runs the statements in order on one statement object; the first one that fails throws, and
     * the ones after it are not run.
     */
    protected static void sql(String... statements) throws Exception {
        try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The first column of the query's first row, or null.
     */
    protected static Object value(String query) throws Exception {
        try (Connection connection = DataAccess.getConnection(); ResultSet rs = connection.createStatement().executeQuery(query)) {
            // The value keeps the type the driver returns, so tests compare it with Long, Double,
            // Boolean or String values.
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
