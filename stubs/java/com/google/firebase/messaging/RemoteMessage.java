/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message as the push service hands
 * it to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> m_Data;

    public RemoteMessage(Map<String, String> data) {
        m_Data = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return m_Data;
    }
}
