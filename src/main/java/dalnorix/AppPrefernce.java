/*
 * Reads and writes app settings in one private SharedPreferences file through a static Context.
 * That Context must be assigned before any call, as AndroidSystemUtils.SynchronizeAssets does. It
 * keeps the asset user path, defaulting to public, and the last synchronised asset revision,
 * defaulting to INIT_REVISION_DATE.
 */
package dalnorix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class AppPrefernce {
	public static final String LOG_TAG = "【AppPrefernce】";
	public static final String	ASSET_USER_PATH = "asset_user_path";
	public static final String	INIT_ASSET_USER_PATH = "public";
	public static final String	ASSET_REVISION_KEY = "application_prefernce_toloverugc";
	public static final String	PREFERENCE_KEY = "application_prefernce_toloverugc";
	/**
	 * Date directly followed by time; stripping / and : gives 20160101000000, the value a fresh
	 * install compares against.
	 */
	public static final String	INIT_REVISION_DATE = "2016/01/0100:00:00";
	
	public static Context currentContext = null;
	public static void putInt(String key, int value){
		// apply writes to disk asynchronously, while later get calls see the new value at once.
		getSharedPreferences().edit().putInt(key, value).apply();
		getSharedPreferences().edit().commit();
	}
	public static int  getInt(String key, int defValue){
		return getSharedPreferences().getInt(key, defValue);
	}
	public static void putString(String key, String value){
		getSharedPreferences().edit().putString(key, value).apply();
	}
	public static String getString(String key, String defValue){
		return getSharedPreferences().getString(key, defValue);
	}
	public static void setAssetRevisionDate(String rev){
		getSharedPreferences().edit().putString(ASSET_REVISION_KEY, rev).apply();
	}
	public static String getAssetRevisionDate(){
		return getSharedPreferences().getString(ASSET_REVISION_KEY, INIT_REVISION_DATE);
	}
	public static void clearAssetRevisionDate(){
		// Resetting to the initial date makes the next sync download again whenever the server
		// revision is later than it.
		getSharedPreferences().edit().putString(ASSET_REVISION_KEY, INIT_REVISION_DATE).apply();
	}
	public static void setAssetUserPath(String path){
		getSharedPreferences().edit().putString(ASSET_USER_PATH, path).apply();
	}
	public static String getAssetUserPath(){
		return getSharedPreferences().getString(ASSET_USER_PATH, INIT_ASSET_USER_PATH);
	}		
	private static SharedPreferences getSharedPreferences(){
		if(currentContext == null){
		Log.e(LOG_TAG, "currentContextがnullです");
		}
		return currentContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
	}
}
