/*
 * Wraps the persistence layer's reads and writes and keeps a cache in step with them. Each write
 * method passes the tables it touched to written, which tells the cache at once that those tables
 * changed. Between UserTransaction.begin and commit or rollback, the current thread also records
 * those tables, so rollback can drop their cache entries again after the data has been undone.
 * Locale and resource bundle look-ups also live here.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and writes through the persistence layer. Every write drops the cache entries tied to the
 * tables written; a rollback drops them again for the tables written in its transaction.
 */
public class ResourcesUtil {

    private static ResourcesUtil resourcesUtil = null;
    /**
     * Non-null only between begin and commit or rollback on the same thread; outside a transaction
     * writes are not recorded.
     */
    private static final ThreadLocal<Set<String>> WRITTEN_IN_TRANSACTION = new ThreadLocal<>();

    public static ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public void add(DataObject dataObject) throws Exception {
        // DataAccess.add reports the tables it wrote, and those are the ones invalidated.
        written(DataAccess.add(dataObject));
    }

    public void update(DataObject dataObject) throws Exception {
        written(DataAccess.update(dataObject));
    }

    public void update(UpdateQueryImpl query) throws Exception {
        DataAccess.update(query);
        // For a query or criteria the written table is named by the query itself, and the cache is
        // dropped only after the write has succeeded.
        written(Set.of(query.getTableName()));
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
        written(Set.of(criteria.getTableName()));
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public UserTransaction getUserTransaction() {
        return new UserTransaction();
    }

    /**
     * The user's LOCALE (like en_US), else the default locale.
     */
    public Locale getLocale(Long userId) throws Exception {
        String locale = (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "LOCALE");
        // Stored values use an underscore, as in en_US, which is turned into the tag en-US; a user
        // with no LOCALE, or no SDUser row, gets the JVM default locale.
        return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public SDResourceBundle getResourceBundle(HttpServletRequest request) {
        return new SDResourceBundle(request);
    }

    /**
     * Cache entries are dropped at write time even inside a transaction, so other readers do not
     * keep serving the values from before the write.
     */
    private void written(Set<String> tables) {
        for (String table : tables) {
            MSPCacheUtil.tableChanged(table);
            if (WRITTEN_IN_TRANSACTION.get() != null) {
                WRITTEN_IN_TRANSACTION.get().add(table);
            }
        }
    }

    /**
     * The current thread's transaction.
     */
    public static class UserTransaction {

        /**
         * The set is created only after DataAccess.begin succeeds, so a failed begin leaves the
         * thread out of transaction mode.
         */
        public void begin() throws Exception {
            DataAccess.begin();
            WRITTEN_IN_TRANSACTION.set(new HashSet<>());
        }

        public void commit() throws Exception {
            // Only the record of written tables is discarded; their cache entries were already
            // dropped when each write happened.
            WRITTEN_IN_TRANSACTION.remove();
            DataAccess.commit();
        }

        public void rollback() throws Exception {
            Set<String> tables = WRITTEN_IN_TRANSACTION.get();
            WRITTEN_IN_TRANSACTION.remove();
            DataAccess.rollback();
            // Entries cached between a write and this rollback may hold rolled-back data, so the
            // recorded tables are invalidated once more after the rollback.
            tables.forEach(MSPCacheUtil::tableChanged);
        }
    }
}
