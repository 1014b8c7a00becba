/*
 * Stand-in for the native game engine (libktsys and libdalnorix), which is not here: a Robolectric
 * shadow of WrapJNI. Each native answers with a plain value and no game logic, and the call is
 * kept with its arguments in calls, where a run or a test reads what the engine was told.
 */
package standin;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dalnorix.WrapJNI;

@Implements(WrapJNI.class)
public class ShadowWrapJNI {
    /** Every call to the engine, WrapJNI's and GameJNILib's, as "name arg arg ...". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    static void told(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        calls.add(call.toString());
    }

    /** Forgets what the engine was told, for the next test. */
    public static void reset() {
        calls.clear();
        ShadowGameJNILib.objects.clear();
        ShadowGameJNILib.pixels = null;
        ShadowGameJNILib.body = null;
    }

    @Implementation protected static int initApp(int initW, int initH) { told("initApp", initW, initH); return 0; }
    @Implementation protected static void changeApp(int changeW, int changeH) { told("changeApp", changeW, changeH); }
    @Implementation protected static int drawApp() { told("drawApp"); return 0; }
    @Implementation protected static void sleepApp() { told("sleepApp"); }
    @Implementation protected static void resumeApp() { told("resumeApp"); }
    @Implementation protected static int termApp() { told("termApp"); return 0; }
    @Implementation protected static void onDown(int pointerID, int x, int y) { told("onDown", pointerID, x, y); }
    @Implementation protected static void onTapSingle(int pointerID, int x, int y) { told("onTapSingle", pointerID, x, y); }
    @Implementation protected static void onFlick(int pointerID, int x, int y, float velocityX, float velocityY) { told("onFlick", pointerID, x, y, velocityX, velocityY); }
    @Implementation protected static void onTouchDown(int pointerID, int x, int y) { told("onTouchDown", pointerID, x, y); }
    @Implementation protected static void onTouchMove(int pointerID, int x, int y) { told("onTouchMove", pointerID, x, y); }
    @Implementation protected static void onTouchUp(int pointerID, int x, int y) { told("onTouchUp", pointerID, x, y); }
    @Implementation protected static void onBackKeyDown() { told("onBackKeyDown"); }
    @Implementation protected static void initMemory() { told("initMemory"); }
    @Implementation protected static void shutdownMemory() { told("shutdownMemory"); }
    @Implementation protected static void setSynchronizeAssetsInfo(boolean busy, boolean error) { told("setSynchronizeAssetsInfo", busy, error); }
    @Implementation protected static void setSynchronizeDownLoadInfo(long downloadedSize, long totalSize) { told("setSynchronizeDownLoadInfo", downloadedSize, totalSize); }
    @Implementation protected static void setAppInfo(String appAssetsCache, String appCacheDir, String screenShotDir, String versionName) { told("setAppInfo", appAssetsCache, appCacheDir, screenShotDir, versionName); }
    @Implementation protected static void setGravureShotSaveInfo(boolean busy, boolean error) { told("setGravureShotSaveInfo", busy, error); }
    @Implementation protected static void initFileAASM(AssetManager assetManager) { told("initFileAASM", assetManager != null); }
}
