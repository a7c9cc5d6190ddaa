/*
 * Builds a list of typed messages whose text comes from the ApplicationResources bundle. For each
 * message the signed-in user's id is read from the thread, that user's stored locale is looked up,
 * and the key is resolved in that locale.
 */
package com.manageengine.sdpod.v3api.message;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of an API operation, each with its type and its text in the signed-in user's locale.
 */
public class EntityMessages {

    /**
     * Two parallel lists: the type at an index belongs to the message text at the same index.
     */
    private final List<MessageType> types = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public void addLocalizedMesasge(MessageType type, String key) throws Exception {
        types.add(type);
        // The locale is looked up in the database on every call, so a change to the user's LOCALE
        // shows up at once.
        messages.add(new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(key));
    }

    public List<MessageType> getTypes() {
        return types;
    }

    public List<String> getMessages() {
        return messages;
    }
}
