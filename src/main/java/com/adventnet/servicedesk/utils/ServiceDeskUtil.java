/*
 * Gathers helpers shared across the application: settings read from servicedesk.properties and
 * system properties, the signed-in user's id taken from the thread, cached SDUser look-ups,
 * per-user preferences, request messages, locale-aware dates and SystemLog entries. Database work
 * goes through DataAccessUtil and ResourcesUtil, so writes made here also invalidate the cache
 * entries tied to the written tables. The properties file is loaded once, when the class is first
 * initialised.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.mdh.MDHThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {

    private static ServiceDeskUtil serviceDeskUtil = null;
    private static final Properties SETTINGS = new Properties();

    static {
        // An IOException while reading the file is rethrown unchecked, so class initialisation
        // fails and no method of the class can be used.
        try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/servicedesk.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /**
     * A setting of servicedesk.properties; a system property of the same name wins.
     */
    public static String getSetting(String key) {
        // Returns null when neither a system property nor the file defines the key.
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    public static boolean isSCPLicense() {
        // True only when the edition setting is exactly "SCP", compared with case.
        return "SCP".equals(getSetting("edition"));
    }

    public boolean isModuleEnabled(String moduleName) {
        // Reads the setting "module.<name>"; an absent setting or any value other than "true"
        // (case ignored) counts as disabled.
        return Boolean.parseBoolean(getSetting("module." + moduleName));
    }

    /**
     * The signed-in user.
     */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    /**
     * The user's SDUser row; empty when the user is unknown.
     */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        // Cached under "SDUSER_<id>" and registered against the SDUser table, so a write to SDUser
        // through ResourcesUtil drops the entry.
        DataObject userDO = (DataObject) MSPCacheUtil.getFromCache("SDUSER_" + userId);
        if (userDO == null) {
            userDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
            // A result with no rows is cached too, so repeated look-ups of an unknown user do not
            // query again until SDUser changes.
            MSPCacheUtil.addToCache("SDUSER_" + userId, userDO, List.of("SDUser"));
        }
        return userDO;
    }

    public String getUserPreference(HttpServletRequest request, String key) throws Exception {
        // Returns null when this user has no row for the key.
        return (String) DBUtilities.getInstance().getResultObject("UserPreference", getPreferenceCriteria(request, key), "PREFVALUE");
    }

    public void setUserPreference(HttpServletRequest request, String key, String value) throws Exception {
        DataObject preferenceDO = DataAccessUtil.getInstance().get("UserPreference", getPreferenceCriteria(request, key));
        Row row = preferenceDO.getRow("UserPreference");
        // When no row exists yet for this user and key, a new one is built with both key columns
        // set before the value.
        if (row == null) {
            row = new Row("UserPreference");
            row.set("USERID", getLoggedInUserID(request));
            row.set("PREFKEY", key);
            preferenceDO.addRow(row);
        }
        row.set("PREFVALUE", value);
        preferenceDO.updateRow(row);
        ResourcesUtil.getInstance().add(preferenceDO);
        ResourcesUtil.getInstance().update(preferenceDO);
    }

    private Criteria getPreferenceCriteria(HttpServletRequest request, String key) {
        // A preference is identified by the signed-in user and the key together, so each user has
        // at most one value per key.
        Criteria crit = new Criteria(Column.getColumn("UserPreference", "USERID"), getLoggedInUserID(request), 0);
        return crit.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, 0));
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        // The message is stored as a request attribute, so it is seen only by code that handles
        // this same request.
        request.setAttribute("successMessage", message);
    }

    /**
     * The flag tells whether the message is shown as an error.
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean isError) {
        // When isError is false the message goes to "successMessage", the same attribute
        // addSuccessMessage writes.
        request.setAttribute(isError ? "failureMessage" : "successMessage", message);
    }

    /**
     * The date in the user's locale, or defaultValue when millis is not above 0.
     */
    public static String getDateAsString(Long userId, long millis, String defaultValue) throws Exception {
        // Zero and negative times both count as "no date", so callers can pass an unset 0 and get
        // the default text.
        if (millis <= 0) {
            return defaultValue;
        }
        // Formats with the MEDIUM date style of the user's stored locale, so the output differs by
        // user, for example "Jan 5, 2024" under en_US.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, ResourcesUtil.getInstance().getLocale(userId)).format(new Date(millis));
    }

    public void populateSystemLog(String category, String operation, String message, String details, int severity, int status) throws Exception {
        DataObject logDO = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SystemLog");
        row.set("CATEGORY", category);
        row.set("OPERATION", operation);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("SEVERITY", severity);
        row.set("STATUS", status);
        // The log time is taken when the row is built, not passed in by the caller.
        row.set("LOGTIME", System.currentTimeMillis());
        logDO.addRow(row);
        // Adding through ResourcesUtil also drops the cache entries tied to SystemLog.
        ResourcesUtil.getInstance().add(logDO);
    }
}
