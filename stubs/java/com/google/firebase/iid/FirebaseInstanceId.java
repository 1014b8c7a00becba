/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId. The push service that issues tokens is a
 * host that is not here: this hands out one token for the install, made the first time it is asked.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId s_Instance = new FirebaseInstanceId();
    private String m_Token = null;

    public static FirebaseInstanceId getInstance() {
        return s_Instance;
    }

    public synchronized String getToken() {
        if (m_Token == null) {
            m_Token = UUID.randomUUID().toString().replace("-", "");
        }
        return m_Token;
    }
}
