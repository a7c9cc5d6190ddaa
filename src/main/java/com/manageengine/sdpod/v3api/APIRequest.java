/*
 * Carries the response of a single API call; callers read its messages and results through the
 * public er field.
 */
package com.manageengine.sdpod.v3api;

/**
 * One API call and its response.
 */
public class APIRequest {

    public EntityOrRelationshipResponse er = new EntityOrRelationshipResponse();
}
