package lib.smart.frame.game;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Each time it is started, gets the push token from Firebase Instance ID and keeps it for
 * GameActivity.getDeviceToken. The token is an empty string until the service has run.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";
    private static String m_Token = "";

    public RegistrationIntentService() {
        super(TAG);
    }

    public static String getToken() {
        return m_Token;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // プッシュ通知用トークンの取得
        String token = FirebaseInstanceId.getInstance().getToken();
        GameSystem.DEBUG_PRINTF(TAG, "token = " + token);
        if (token != null) {
            m_Token = token;
        }
    }
}
