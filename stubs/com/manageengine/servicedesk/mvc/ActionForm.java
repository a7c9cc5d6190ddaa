package com.manageengine.servicedesk.mvc;

/**
 * Stand-in for the web framework's form bean base class.
 */
public class ActionForm {
}
