/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService. The push service is a host that
 * is not here: it calls onTokenRefresh of the service declared with the INSTANCE_ID_EVENT filter
 * when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
