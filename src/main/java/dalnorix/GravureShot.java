/*
 * Saves a pixel array as a JPEG or PNG under the screenshot directory of the app cache, one save
 * at a time. Save copies its arguments into static fields, marks the class busy and starts a
 * background task. The task builds a Bitmap and writes the file; then, on the UI thread, it clears
 * the busy flag and reports the outcome to native code. AndroidSystemUtils.SynchronizeAssets must
 * have run first, since the path comes from its cache directory.
 */
package dalnorix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class GravureShot {
	
	private static final String LOG_TAG = "【GravureShot】";
	static String SCREEN_SHOT_DIR = "shot/";	// スクリーンショットを保存するディレクトリを設定する。（末尾に/を忘れずに）
	/**
	 * True from an accepted Save call until the task posts its result; a Save arriving meanwhile
	 * is refused.
	 */
	public static boolean ExecBusy = false;
	public static boolean SaveError = false;
	
	/**
	 * Handed from Save to the background task, which reads these fields instead of taking
	 * parameters.
	 */
	private static int[] imageData = null;
	private static String fileName = "";
	private static int width = 1080;
	private static int height = 1920;
	private static boolean isJpeg = false;

	public static Context currentContext = null;

	public static void Save(String fileName,
			int[]	data,
			int	width,
			int	height,
			boolean isJpeg){
		
		if(ExecBusy){
			// A refused call reports an error to native code and leaves the running save's data
			// untouched.
			SaveError = true;
			WrapJNI.setGravureShotSaveInfo(false, SaveError);
		}
		else {
			ExecBusy = true;
			SaveError = false;			
			GravureShot.imageData = data;
			GravureShot.fileName = fileName;
			GravureShot.width = width;
			GravureShot.height = height;
			GravureShot.isJpeg = isJpeg;
			WrapJNI.setGravureShotSaveInfo(true, false);
			new SaveTask().execute();
		}
	}
	
	// GravureShot
	public static class SaveTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// 非同期処理前
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// 非同期処理
			String res = "error";
			try{
				FileOutputStream fileStream;
				String shot_path = AndroidSystemUtils.getAppCacheDir()+SCREEN_SHOT_DIR;
				String path = shot_path+fileName;
				File dir = new File(shot_path);
				if (!dir.exists()) {
					dir.mkdirs();
					Log.i(LOG_TAG, "Create dir is "+dir.getAbsolutePath());
				}
				try {
					Log.i(LOG_TAG, "Create Bitmap "
							+" width="+width
							+" height="+height
							+" size="+imageData.length
							+" format="+(isJpeg ? "JPEG":"PNG"));
					// data must hold at least width*height ARGB values, e.g. 2073600 for 1080 by
					// 1920. Otherwise createBitmap throws, and the result stays error.
					Bitmap bitmap =
						Bitmap.createBitmap(imageData, width, height, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						try {
							fileStream = new FileOutputStream(path);
							// Quality 60 affects JPEG only; PNG is lossless and ignores it.
							bitmap.compress((isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG),
							        60, fileStream);
							fileStream.close();
							res = "ready";
							Log.i(LOG_TAG, "Create "+path);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					else {
						Log.i(LOG_TAG, "Create Bitmap Error"+path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// 非同期処理後
            SaveError = result.equals("error");
            // Cleared only here, so a new Save is accepted once this result has been posted.
            ExecBusy = false;
    		// デバイスへの保存完了を通知
            WrapJNI.setGravureShotSaveInfo(ExecBusy, SaveError);
		}
	}
	
	public static void copy(File srcPath, File destPath) {
		FileChannel src = null;
	    FileChannel dest = null;
	    try {
	        src = new FileInputStream(srcPath).getChannel();
	        dest = new FileOutputStream(destPath).getChannel();
	        src.transferTo( 0, src.size(), dest );
	    } catch ( IOException e ) {
	        e.printStackTrace();
	    } finally {
	        // Each channel is closed on its own in finally, so a failed open or copy still
	        // releases whatever was opened.
	        if ( src != null ) try { src.close(); } catch ( IOException ignored ) {}
	        if ( dest != null ) try { dest.close(); } catch ( IOException ignored ) {}
	    }
	}
	
	public static void MakeDir(String dirName){
		File dir = new File(dirName);
		// Does nothing when the path already exists; mkdirs also creates missing parent
		// directories.
		if (!dir.exists()) {
			dir.mkdirs();
			Log.i(LOG_TAG, "Create dir is "+dirName);
		}
	}

}
