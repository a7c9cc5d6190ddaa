/*
 * Loads a template from the classpath and fills its variables from a DataObject.
 * getSubjectConfiguration and getContentConfiguration each read the resource afresh, and
 * getNotificationString replaces every ${Table.COLUMN} with that column's first value.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the notification templates (notification/<type>: the subject on the first line, then the
 * content) and fills their ${Table.COLUMN} variables.
 */
public class NotificationStringParser {

    private static NotificationStringParser notificationStringParser = null;
    /**
     * Both parts must be word characters, so ${AccountDefinition.NAME} matches, while ${NAME} or
     * ${Account-Def.NAME} stays in the text as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)\\}");

    public static NotificationStringParser getInstance() {
        if (notificationStringParser == null) {
            notificationStringParser = new NotificationStringParser();
        }
        return notificationStringParser;
    }

    public String getSubjectConfiguration(String type) throws IOException {
        return getTemplate(type)[0];
    }

    public String getContentConfiguration(String type) throws IOException {
        return getTemplate(type)[1];
    }

    private String[] getTemplate(String type) throws IOException {
        try (InputStream in = NotificationStringParser.class.getResourceAsStream("/notification/" + type)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int subjectEnd = text.indexOf('\n');
            // The resource must exist and contain a line break. The subject is trimmed, so
            // "Bill\r\nDear ..." gives the subject "Bill" and the content "Dear ...".
            return new String[]{text.substring(0, subjectEnd).trim(), text.substring(subjectEnd + 1)};
        }
    }

    /**
     * Each ${Table.COLUMN} becomes the first value of that column in dObj, or "" when it has none.
     */
    public String getNotificationString(DataObject dObj, String text) {
        return VARIABLE.matcher(text).replaceAll(variable -> {
            Object value = dObj.getFirstValue(variable.group(1), variable.group(2));
            // quoteReplacement stops a $ or \ in a value from being read as a group reference, so
            // "$50" is inserted as it is.
            return Matcher.quoteReplacement(value == null ? "" : value.toString());
        });
    }
}
