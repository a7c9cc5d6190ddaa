/*
 * Loads the "ApplicationResources" bundle for a given locale, or for the locale the HTTP request
 * reports, and returns its messages by key.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages of ApplicationResources in a locale.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(Locale locale) {
        bundle = ResourceBundle.getBundle("ApplicationResources", locale);
    }

    public SDResourceBundle(HttpServletRequest request) {
        // Uses the locale the servlet container derives from the request, which falls back to the
        // server default when the client sends none.
        this(request.getLocale());
    }

    public String getString(String key) {
        // A key missing from the bundle makes ResourceBundle.getString throw
        // MissingResourceException.
        return bundle.getString(key);
    }
}
