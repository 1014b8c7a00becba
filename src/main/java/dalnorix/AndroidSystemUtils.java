/*
 * Prepares the app's asset and cache directories and keeps downloaded assets in step with a
 * revision list on an HTTP server. SynchronizeAssets must be called first, with an Activity, to
 * fill the static paths, URLs and preference context. It reports the directories to native code
 * and, when asked, starts a background task. That task fetches latest_revision.json and compares
 * its first revision's date and time with the one kept in preferences. When the server's is newer,
 * it creates the listed directories and downloads each listed asset, reporting byte progress as it
 * goes; the outcome and new revision date are committed on the UI thread once it ends.
 */
package dalnorix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidSystemUtils {
	
	private static final String LOG_TAG = "【AndroidSystemUtils】";
	private static final String SERVER_URL = "http://192.168.11.67/";	// サーバーURLを設定する。（末尾に/を忘れないように）
	private static final String ASSETS_DIR = "dl/res/assets";	// アセットディレクトリを設定する。（末尾に/はなし）
	private static final String CACHE_DIR = "cache/";	// キャッシュディレクトリを設定する。（末尾に/を忘れずに）
	/**
	 * Set by SynchronizeAssets to the server base plus the user path and a slash; with the default
	 * user path it becomes the base URL followed by public/.
	 */
	private static String SERVER_ASSETS_URL = SERVER_URL;	// ほっといて良い
	/**
	 * URL of latest_revision.json under SERVER_ASSETS_URL; null until SynchronizeAssets runs.
	 */
	private static String REVISION_DATA_FILE = null;	// ほっといて良い
	/**
	 * True from a SynchronizeAssets call until the background task posts its result; passed to
	 * native code as the busy flag.
	 */
	private static boolean SynchronizeAssets = true;	// ほっといて良い
	private static boolean SynchronizeAssetsError = false;	// ほっといて良い
	private static String AppAssetsDir = null;	// ほっといて良い
	private static String AppCacheDir = null;	// ほっといて良い
	/**
	 * Starts in the preference string form, e.g. 2016/01/0100:00:00. The task overwrites it with
	 * the digits-only form when it finds a newer revision, and it reaches preferences only if the
	 * whole sync succeeds.
	 */
	private static String AssetRevisionDate = AppPrefernce.INIT_REVISION_DATE;	// アセットのリビジョン管理用
	/**
	 * Bytes written so far across all assets of one sync; reset by each SynchronizeAssets call and
	 * increased by downloadFile on the background thread.
	 */
	private static long totalDownLoadSize = 0;	// DL進捗表示用
	/**
	 * Taken from the revision's totalSize field and sent with every progress report as the total.
	 */
	private static long totalAssetSize = 0;	// アセットのDLサイズ
	
	/** 指定URLのファイルをダウンロードして保存する。戻り値は保存したサイズ（失敗時は-1） */
	private static int downloadFile(String srcURL, String outFileName){
		// Counts bytes written for this file only. It becomes -1 on a non-200 status or any
		// exception, so callers test for a negative result.
		int size = 0;
		Log.i(LOG_TAG, "httpGet("+srcURL +")");
		
		HttpURLConnection urlCon = null;
		InputStream in = null;
		FileOutputStream fos = null;
		try{
			URL urlObj = new URL(srcURL);
			urlCon = (HttpURLConnection) urlObj.openConnection();
			urlCon.setRequestMethod("GET");
			// Three-second connect and read timeouts; a stalled read throws, and the file is
			// reported as failed.
			urlCon.setReadTimeout(3000);
			urlCon.setConnectTimeout(3000);
			if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = urlCon.getInputStream();
				File outfile = new File(outFileName);
				// Overwrites any existing file. The parent directory must already exist, which is
				// why the task creates the listed directories before any download.
				fos = new FileOutputStream(outfile, false);
				byte[] bytes = new byte[64*1024];
				int ret;
				for (;;) {
					ret = in.read(bytes);
					// read returns -1 at end of stream; a zero-length read would also end the
					// loop.
					if (ret > 0) {
						fos.write(bytes, 0, ret);
						size += ret;
						// Each chunk adds to the shared total and notifies native code. If every
						// read fills the 64 KiB buffer, a 150000-byte first file reports 65536,
						// 131072 and 150000.
						totalDownLoadSize +=ret;
						WrapJNI.setSynchronizeDownLoadInfo(totalDownLoadSize, totalAssetSize);	// DL進捗通知
					} else {
						break;
					}
				}
				fos.close();
				in.close();
			}
			else {
				size = -1;
				Log.i(LOG_TAG, "httpGet error! urlCon.getResponseCode() ! HttpURLConnection.HTTP_OK");
			}
		}
		catch(Exception e){
			size = -1;
			e.printStackTrace();
		}
		finally{
			// 読み書きに失敗した場合もストリームを確実にクローズ（二重クローズは何もしない）
			try {
				if (fos != null) fos.close();
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (urlCon != null) {
				// オープンしたら確実にクローズ
		    	urlCon.disconnect();
			}
		}
		return size;
	}
	
	/**
	 * Returns the body of a GET as one string, or an empty string on a non-200 status or any
	 * exception. readLine drops line breaks, so the lines are joined with nothing between them,
	 * which JSON parsing tolerates.
	 */
	private static String downloadTextFile(String srcURL){
		String httpString = "";
		Log.i(LOG_TAG, "httpGet("+srcURL +")");
		
		HttpURLConnection urlCon = null;
		try{
			URL urlObj = new URL(srcURL);
			urlCon = (HttpURLConnection) urlObj.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setReadTimeout(5000);
			urlCon.setConnectTimeout(5000);
			if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader urlIsr = new InputStreamReader(
						urlCon.getInputStream(), "UTF-8");
				BufferedReader urlIn = new BufferedReader(urlIsr);
				while (true) {
					String str = urlIn.readLine();
					if (str == null) {
						break;
					}
					else {
						httpString += str;
					}
				}
			}
			else {
				Log.i(LOG_TAG, "httpGet error! urlCon.getResponseCode() ! HttpURLConnection.HTTP_OK");
			}
		}
	    catch(Exception e){
	    	httpString = "";
	        e.printStackTrace();
	    }
		finally{
			if (urlCon != null) {
				// オープンしたら確実にクローズ
		    	urlCon.disconnect();
			}
		}
		return httpString;
	}
	
	/**
	 * Returns the string under key, or an empty string when getString throws, for example when the
	 * key is missing.
	 */
	private static String getWordSafe(JSONObject jsonObject, String key){
		String res = "";
		try {
			res = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * True when path, after canonicalisation resolves . and .. parts, is baseDir itself or lies
	 * under it. With base /a/assets, /a/assets/img/x.png is accepted, while /a/assets/../x.png is
	 * rejected, and so is /a/assets2/x.png because of the separator in the prefix test. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns element index of the revisions array, or null when the string is empty, unparsable,
	 * lacks that key or the array is too short. org.json's get throws for a missing key rather
	 * than returning null, so that case ends in the catch.
	 */
	private static JSONObject getRevisionData(String jsonString, int index){
		JSONObject resObject = null;
		if(!jsonString.equals("")){
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(jsonObject != null){
				try {
					String revisionsKey = "revisions";
					if(jsonObject.get(revisionsKey) != null){
						JSONArray infoArray = jsonObject.getJSONArray(revisionsKey);
						if(infoArray.length() > index){
							resObject = infoArray.getJSONObject(index);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return resObject;
	}

	/**
	 * Null until SynchronizeAssets has run; GravureShot builds its save path from this value.
	 */
	public static String getAppCacheDir(){
		return AppCacheDir;
	}
	
	public static void SynchronizeAssets(Context context, boolean loadingAssets){
		
		// システムリソースのアクセス用にプリファレンスのコンテキストを設定する。
		AppPrefernce.currentContext = context;
		// The system property dalnorix.server_url points the asset server elsewhere (with its / at the end).
		SERVER_ASSETS_URL = System.getProperty("dalnorix.server_url", SERVER_URL) + AppPrefernce.getAssetUserPath() + "/";
		REVISION_DATA_FILE = SERVER_ASSETS_URL + "latest_revision.json";
		// Reading preferences here depends on the context assigned just above; the background task
		// compares against this value.
		AssetRevisionDate = AppPrefernce.getAssetRevisionDate();
		SynchronizeAssets = true;
		totalDownLoadSize = 0;	// DL進捗表示用
		
		// Files directory with a trailing slash, so CACHE_DIR appends directly to give
		// <filesDir>/cache/.
		String AppWorkPath = context.getFilesDir().getPath()+"/";
		// システムからappディレクトリを取得
		AppAssetsDir = ((Activity) context).getApplication().getApplicationInfo().dataDir+"/"+ASSETS_DIR;
		// システムからappのキャッシュディレクトリを取得
		AppCacheDir = AppWorkPath+CACHE_DIR;
		
        // スクリーンショットを保存するキャッシュディレクトリを設定する。
        String screenShotPath = AppCacheDir+ GravureShot.SCREEN_SHOT_DIR;
        // Native code receives the paths before any sync starts; the screenshot path is the cache
        // directory plus GravureShot's shot/ subdirectory.
        WrapJNI.setAppInfo(AppAssetsDir, AppCacheDir, screenShotPath, getVersionName(context));
        
		// When loadingAssets is false, nothing is downloaded and native code is told at once: not
		// busy, no error.
		if(loadingAssets){
			// アセット同期
			new AsyncSynchronizeAssetsTask().execute();
		}
		else {
			// アセット同期完了を通知
			WrapJNI.setSynchronizeAssetsInfo(false, false);
		}
		GravureShot.currentContext = context;
	}
	
    /**
     * アプリのversion情報を取得
     */
    private static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Falls back to 0.0 when the package lookup fails.
        String versionName = "0.0";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
	
	/**
	 * Runs the whole sync off the UI thread and returns "ready" or "error". A failed directory or
	 * asset marks an error, but the loops go on with the remaining entries.
	 */
	private static class AsyncSynchronizeAssetsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// 非同期処理前
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// 非同期処理
			String res = "ready";
            // An empty body means the revision file could not be fetched, so nothing else is
            // attempted.
            String revData = downloadTextFile(REVISION_DATA_FILE);
            if(revData.equals("")){
            	res = "error";
            }
            else {
                // Only the first entry of revisions is used.
                JSONObject revJson = getRevisionData(revData, 0);
                if(revJson == null){
                	res = "error";
                }
                else {
                    String rootPath = getWordSafe(revJson, "name");
                    String date = getWordSafe(revJson, "date");
                    String time = getWordSafe(revJson, "time");
                    // totalSize, and date and time once / and : are removed, must be plain digits
                    // because they go straight to Long.parseLong.
                    totalAssetSize = Long.parseLong(getWordSafe(revJson, "totalSize"));
            		WrapJNI.setSynchronizeDownLoadInfo(totalDownLoadSize, totalAssetSize);	// DL進捗の合計サイズを通知
                    String filePath = AppAssetsDir;
                    // Separators are removed to get a comparable number: date 2016/01/01 and time
                    // 00:00:00 give 20160101000000.
                    String revisionDate = date+time;
                    revisionDate = revisionDate.replace(":", "");
                    revisionDate = revisionDate.replace("/", "");
                    long newRevision= Long.parseLong(revisionDate);
                    // If the saved value cannot be parsed, it stays 0, so any server revision
                    // counts as newer. The error result then keeps the new date from being saved.
                    long savedRevision= 0;
                    try {
                        String revisionDateOld = AssetRevisionDate;
                        revisionDateOld = revisionDateOld.replace(":", "");
                        revisionDateOld = revisionDateOld.replace("/", "");
                        
                        savedRevision= Long.parseLong(revisionDateOld);
                    } catch (Exception e) {
                        //number parse error
                        e.printStackTrace();
                        res = "error";
                    }
                    // Only a strictly greater server revision leads to directory and download
                    // work; otherwise the task returns its current result untouched.
                    Log.i(LOG_TAG, "Revision Preference = "+savedRevision+" Now = "+newRevision);
                    // 新しいアセットがある場合
                    if(newRevision > savedRevision){
                    	// Kept in memory in digits-only form; onPostExecute writes it to
                    	// preferences only if res is still ready.
                    	AssetRevisionDate = revisionDate;
                    	// ディレクトリ構造を作成
                    	try {
							JSONArray directories = revJson.getJSONArray("directories");
							if(directories != null){
								for(int i=0; i < directories.length(); i++){
									String dirString = directories.getString(i);
									if(dirString != null){
										// Entries are appended to the assets path with no
										// separator added, since ASSETS_DIR has no trailing slash,
										// so each entry must bring its own leading one.
										String dirName = filePath+dirString+"/";
										// An entry that resolves outside the assets directory is
										// skipped and marks the run as failed.
										if(!isInsideDir(filePath, dirName)){
											Log.i(LOG_TAG, "Invalid dir "+dirString);
											res = "error";
											continue;
										}
										File dir = new File(dirName);
										if (!(dir.exists())) {
											// mkdirs also creates missing parents. Only a failed
											// creation marks an error; an existing directory is
											// fine.
											if(dir.mkdirs()){
												Log.i(LOG_TAG, "Create dir is "+dirName);
											}
											else {
												res = "error";
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							res = "error";
						}
                    	
						// ディレクトリ構造作成完了後に
	                    // アセットをダウンロードする
	                    String server_assets_url = SERVER_ASSETS_URL+rootPath;
	                    try {
							// Each asset is fetched from SERVER_ASSETS_URL, then the revision's
							// name, then the entry, and saved to the assets path plus the same
							// entry.
							JSONArray assets = revJson.getJSONArray("assets");
							if(assets != null){
								for(int i=0; i < assets.length(); i++){
					            	String assetString = assets.getString(i);
					            	if(assetString != null){
					            		String outFileName = filePath+assetString;
					            		if(!isInsideDir(filePath, outFileName)){
					            			Log.i(LOG_TAG, "Invalid asset "+assetString);
					            			res = "error";
					            			continue;
					            		}
					            		// A failed download marks the run as failed, but the
					            		// remaining assets are still fetched.
					            		if(downloadFile(server_assets_url+assetString, outFileName) < 0){
					            			res = "error";
					            		}
					            	}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							res = "error";
						}

                    }
                }
	
            }
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// 非同期処理後
            SynchronizeAssetsError = result.equals("error");
			// Runs on the UI thread after doInBackground; busy is cleared before the result is
			// reported to native code.
			SynchronizeAssets = false;	// 同期処理完了を処理
            // エラー発生チェック
            if(!SynchronizeAssetsError){
                // アセット画像最新更新日時を保存
                AppPrefernce.setAssetRevisionDate(AssetRevisionDate);
            }
    		// アセット同期完了を通知
            WrapJNI.setSynchronizeAssetsInfo(SynchronizeAssets, SynchronizeAssetsError);
		}
	}
}
