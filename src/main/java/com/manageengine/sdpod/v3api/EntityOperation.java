/*
 * Lists the operations that an API call can request; only GET exists.
 */
package com.manageengine.sdpod.v3api;

public enum EntityOperation {
    GET
}
