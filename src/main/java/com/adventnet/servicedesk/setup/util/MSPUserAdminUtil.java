/*
 * Filters comma-separated mail address lists so that addresses of users whose SDUser STATUS is
 * "BLOCKED" are dropped. It reads all blocked users first, then rebuilds each value of the input
 * map, so every call queries the database once, whatever the number of keys.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class MSPUserAdminUtil {

    private static MSPUserAdminUtil mspUserAdminUtil = null;

    public static MSPUserAdminUtil getInstance() {
        if (mspUserAdminUtil == null) {
            mspUserAdminUtil = new MSPUserAdminUtil();
        }
        return mspUserAdminUtil;
    }

    /**
     * The same keys, each comma-separated list without the addresses of blocked users.
     */
    public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailAddress) throws Exception {
        // Addresses are stored lowercased so the later check ignores case.
        Set<String> blocked = new HashSet<>();
        Iterator users = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0)).getRows("SDUser");
        while (users.hasNext()) {
            blocked.add(String.valueOf(((Row) users.next()).get("EMAILID")).toLowerCase());
        }
        HashMap<String, Object> nonBlocked = new HashMap<>();
        for (Map.Entry<String, Object> addresses : mailAddress.entrySet()) {
            StringJoiner kept = new StringJoiner(",");
            for (String address : addresses.getValue().toString().split(",")) {
                if (!address.isBlank() && !blocked.contains(address.trim().toLowerCase())) {
                    kept.add(address.trim());
                }
            }
            // A key whose addresses are all blocked or blank maps to an empty string; it is never
            // left out.
            nonBlocked.put(addresses.getKey(), kept.toString());
        }
        return nonBlocked;
    }
}
