/*
 * Reacts to an instance-ID token refresh by letting the base class run first, then starting
 * RegistrationIntentService to carry out registration.
 */
package lib.smart.frame.game;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		sendRegistrationToServer();
	}
	
	//登録処理サービスを起動
	public void sendRegistrationToServer() {
		startService(new Intent(this, RegistrationIntentService.class));
	}

}
