package com.manageengine.servicedesk.mvc;

/**
 * Stand-in for the web framework's forward: the name of the view an action goes on to.
 */
public class ActionForward {

    private final String name;

    public ActionForward(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
