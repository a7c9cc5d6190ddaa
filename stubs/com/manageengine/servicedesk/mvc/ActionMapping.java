package com.manageengine.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web framework's action mapping: the forwards an action may take, by name.
 */
public class ActionMapping {

    private final Map<String, ActionForward> forwards = new HashMap<>();

    public ActionMapping(String... forwardNames) {
        for (String name : forwardNames) {
            forwards.put(name, new ActionForward(name));
        }
    }

    public ActionForward findForward(String name) {
        return forwards.get(name);
    }
}
