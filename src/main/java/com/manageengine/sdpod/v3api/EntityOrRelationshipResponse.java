/*
 * Collects the message groups and per-operation results of an API call. Callers add message groups
 * as they go and store a JSON result per operation, then ask for the overall status, which depends
 * only on the message types and not on whether any result was stored.
 */
package com.manageengine.sdpod.v3api;

import com.manageengine.sdpod.v3api.message.EntityMessages;
import com.manageengine.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The response of an API operation: its messages and its result per operation.
 */
public class EntityOrRelationshipResponse {

    private final List<EntityMessages> messages = new ArrayList<>();
    /**
     * An EnumMap holds at most one result per operation, so storing again for the same operation
     * replaces the earlier result.
     */
    private final Map<EntityOperation, JSONObject> results = new EnumMap<>(EntityOperation.class);

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    /**
     * FAILED when a message failed, else SUCCESS.
     */
    public MessageType getFinalStatus() {
        // One FAILED entry in any group is enough to make the whole response FAILED.
        for (EntityMessages entityMessages : messages) {
            if (entityMessages.getTypes().contains(MessageType.FAILED)) {
                return MessageType.FAILED;
            }
        }
        // A response with no messages at all counts as SUCCESS.
        return MessageType.SUCCESS;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        // Returns null when no result was stored for the operation.
        return results.get(operation);
    }

    public void setResultJSON(EntityOperation operation, JSONObject result) {
        results.put(operation, result);
    }
}
