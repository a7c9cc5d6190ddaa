/*
 * Keeps one shared instance holding a concurrent map of per-user report values, and offers report
 * look-ups that read through DataAccessUtil. Callers store values with setUserReportProperties
 * under keys that start with the user id and an underscore. getDesignerObject reads the entry
 * stored as "<userId>_designer", and clearUserProperties removes every key with that prefix, so a
 * key must follow this form to be found or cleared. writeStreamToFile copies an in-memory buffer
 * to a file path.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.reportengine.ReportDesigner;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Report look-ups and the users' report properties, each key starting with "<userId>_".
 */
public class ReportUtil {

    private static ReportUtil reportUtil = null;
    /**
     * One map is shared by all users; the "<userId>_" prefix is all that keeps one user's values
     * apart from another's.
     */
    private final Map<String, Object> userReportProperties = new ConcurrentHashMap<>();

    public static ReportUtil getInstance() {
        if (reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    /**
     * The module's reports: REPORTID to REPORTNAME.
     */
    public HashMap getSummarySubReports(Long moduleId) throws Exception {
        HashMap<Long, String> reports = new HashMap<>();
        Iterator rows = DataAccessUtil.getInstance().get("Reports", new Criteria(Column.getColumn("Reports", "MODULE_ID"), moduleId, 0)).getRows("Reports");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A later row with the same REPORTID replaces the earlier name in the result.
            reports.put((Long) row.get("REPORTID"), (String) row.get("REPORTNAME"));
        }
        return reports;
    }

    public Object getUserReportProperties(String key) {
        return userReportProperties.get(key);
    }

    public void setUserReportProperties(String key, Object value) {
        userReportProperties.put(key, value);
    }

    public void clearUserProperties(Long userId) {
        // The underscore ends the prefix, so clearing user 7 removes "7_designer" but leaves
        // "70_designer".
        userReportProperties.keySet().removeIf(key -> key.startsWith(userId + "_"));
    }

    /**
     * The report designer of the user's bill preview, kept under "<userId>_designer".
     */
    public ReportDesigner getDesignerObject(Long userId, HttpServletRequest request) {
        // Returns null when nothing was stored under that key.
        return (ReportDesigner) userReportProperties.get(userId + "_designer");
    }

    public void writeStreamToFile(ByteArrayOutputStream stream, String path) throws IOException {
        // The file is created or truncated, and try-with-resources closes it even when the write
        // fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            stream.writeTo(out);
        }
    }
}
