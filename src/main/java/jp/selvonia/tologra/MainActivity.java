/*
 * Entry activity built on GameActivity. On creation it starts Adjust with the app token and
 * environment from string resources, synchronizes assets, and starts RegistrationIntentService.
 * The notification hooks supply this app's icons and an action name built from the package. The
 * static inBackground flag follows the activity between onResume and onStop.
 */
package jp.selvonia.tologra;

import android.content.Intent;
import android.os.Bundle;

import lib.smart.frame.game.GameActivity;
import lib.smart.frame.game.RegistrationIntentService;

import dalnorix.AndroidSystemUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class MainActivity extends GameActivity {
	/**
	 * Starts true, turns false in onResume and true again in onStop, so it reads true before the
	 * first resume and after every stop; being static, it is shared across the process.
	 */
	public static Boolean inBackground = true;
	/**
	 * Extra key under which ExternalReceiver puts the pushed message's url when it builds the
	 * launch intent.
	 */
	public static final String EXTRA_NOTIFY_URL = "url";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Adjust の開始（トークンと環境は strings.xml）
		Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token), getString(R.string.adjust_environment)));
		AndroidSystemUtils.SynchronizeAssets( this, false );

		Intent intent = new Intent( this, RegistrationIntentService.class );
		startService(intent);
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	public int getNotificationIconResID() {
		return R.drawable.icon;
	}

	@Override
	public int getNotificationLargeIconResID() {
		return R.drawable.icon_large;
	}

	@Override
	public String getNotificationIntentAction() {
		// For the package jp.selvonia.tologra this yields jp.selvonia.tologra.ACTION_NOTIFICATION.
		return getPackageName() + ".ACTION_NOTIFICATION";
	}

	public Class<?> getMainActivityClass() {
		return MainActivity.class;
	}
	@Override
	public void onStop()
	{
		super.onStop();
		inBackground = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		inBackground = false;
	}

}
