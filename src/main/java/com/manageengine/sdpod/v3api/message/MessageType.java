/*
 * Lists the outcomes a message can report; any FAILED message makes the whole response fail.
 */
package com.manageengine.sdpod.v3api.message;

public enum MessageType {
    SUCCESS, FAILED
}
