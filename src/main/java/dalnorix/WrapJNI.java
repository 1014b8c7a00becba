/*
 * Declares the native entry points of the game engine, loaded from the ktsys and dalnorix
 * libraries when the class is first used. Java calls the lifecycle, drawing and touch functions.
 * AndroidSystemUtils and GravureShot report asset sync progress and screenshot results through the
 * set...Info methods.
 */
package dalnorix;

import android.content.res.AssetManager;

public class WrapJNI {
	static {
		// ktsys loads before dalnorix; if either fails to load, UnsatisfiedLinkError is thrown and
		// the class cannot be used.
		System.loadLibrary("ktsys");
		System.loadLibrary("dalnorix");
	}
	// native 宣言
	public static native void TouchInit();
	public static native int initApp(int initW, int initH);
	public static native void changeApp(int changeW, int changeH);
	/**
	 * Called once per frame on the GL thread by OpenGLRenderer, which ignores the returned int.
	 */
	public static native int drawApp();
	public static native void sleepApp();
	public static native void resumeApp();
	public static native int termApp();
	public static native void onDown(int pointerID, int x, int y);
	public static native void onTapSingle(int pointerID, int x, int y);
	public static native void onFlick(int pointerID, int x, int y, float velocityX, float velocityY);
	public static native void onTouchDown(int pointerID, int x, int y);
	public static native void onTouchMove(int pointerID, int x, int y);
	public static native void onTouchUp(int pointerID, int x, int y);
	public static native void onBackKeyDown();
	public static native void initMemory();
	public static native void shutdownMemory();
	// アセットの同期処理完了を通知する。
	public static native void setSynchronizeAssetsInfo(
			boolean	Busy,
			boolean Error);
	// アセットの同期リアルタイム進捗を通知する。
	public static native void setSynchronizeDownLoadInfo(
			long downloadedSize,
			long totalSize);
	// アセット・キャッシュ・スクリーンショットのディレクトリとバージョン名を設定する。
	public static native void setAppInfo(
			String appAssetsCache,
			String appCacheDir,
			String screenShotDir,
			String versionName);
	// スクリーンショットのセーブ処理完了を通知する。
	public static native void setGravureShotSaveInfo(
			boolean	Busy,
			boolean Error);
	// アセットマネージャ
	public static native void initFileAASM(AssetManager assetManager);
}
