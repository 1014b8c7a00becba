/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The push service is a host
 * that is not here: it delivers a message by building a RemoteMessage with the message's data and
 * handing it to onMessageReceived of the service declared with the MESSAGING_EVENT filter.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
