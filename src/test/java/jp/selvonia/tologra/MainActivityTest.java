/*
 * Launches MainActivity under Robolectric and checks what ShadowWrapJNI records: the startup
 * sequence of engine calls, the window setup, the registration service start, lifecycle effects on
 * the engine and Adjust, and how touches, gestures and the back key are passed to the engine.
 */
package jp.selvonia.tologra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import lib.smart.frame.game.RegistrationIntentService;
import standin.AppStart;
import standin.AppTest;
import standin.ShadowWrapJNI;

public class MainActivityTest extends AppTest {
    @Test
    public void startTellsTheEngineAndStartsServices() {
        MainActivity activity = AppStart.launch().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        String files = activity.getFilesDir().getPath();
        // initApp gets the display's full size, and setAppInfo gets the download asset directory,
        // the cache and shot directories, and the version string.
        List<String> expected = Arrays.asList("initMemory", "initFileAASM true", "initApp " + size.x + " " + size.y,
                "runApp MainActivity",
                "setAppInfo " + activity.getApplicationInfo().dataDir + "/dl/res/assets " + files + "/cache/ " + files + "/cache/shot/ 1.0.0",
                "setSynchronizeAssetsInfo false false", "resumeApp");
        assertEquals(expected, ShadowWrapJNI.calls);
        // The first service the activity starts is the push-token registration service.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(Adjust.isEnabled());
    }

    private static boolean adjustInBackground() throws Exception {
        // Reads the SDK's internal background flag through three levels of fields.
        return (Boolean) field(field(field(Adjust.getDefaultInstance(), "activityHandler"), "internalState"), "background");
    }

    @Test
    public void lifecycleReachesTheEngineAndAdjust() throws Exception {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity activity = controller.get();
        assertFalse(MainActivity.inBackground);
        activity.setSleepSuppression(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Cleared so that only lifecycle calls are compared below.
        ShadowWrapJNI.reset();

        controller.pause();
        // Pausing alone already puts Adjust in the background.
        assertTrue(adjustInBackground());
        controller.stop();
        assertTrue(MainActivity.inBackground);
        controller.restart().start().resume();
        assertFalse(MainActivity.inBackground);
        assertFalse(adjustInBackground());
        controller.pause().stop().destroy();

        // The full cycle gives two sleeps, one resume, and then shutdown on destroy; the
        // keep-screen-on flag is gone afterwards.
        assertEquals(Arrays.asList("sleepApp", "resumeApp", "sleepApp", "termApp", "shutdownMemory"), ShadowWrapJNI.calls);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    /**
     * The coordinates come in x, y pairs, one pair per pointer; pointer ids are 0, 1, and so on.
     */
    private static MotionEvent touch(int action, int index, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The index of the pointer that went down or up is packed into the action bits with
        // ACTION_POINTER_INDEX_SHIFT.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEnginePerPointer() {
        MainActivity activity = AppStart.launch().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The GL view moved by (5, 7): the engine gets coordinates relative to it.
        layout.getChildAt(0).setTranslationX(5);
        layout.getChildAt(0).setTranslationY(7);
        ShadowWrapJNI.reset();

        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 15, 27));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 15, 27, 35, 47));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 16, 28, 36, 48));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 16, 28, 36, 48));
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 16, 28));
        activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 17, 29, 37, 49));

        // Each point is shifted by (5, 7), so (15, 27) becomes (10, 20). A move reports every
        // pointer, a pointer-up only the one indexed, and a cancel reports an up for each pointer:
        // (17, 29) becomes (12, 22).
        assertEquals(Arrays.asList("onDown 0 10 20", "onTouchDown 0 10 20", "onTouchDown 1 30 40",
                "onTouchMove 0 11 21", "onTouchMove 1 31 41", "onTouchUp 1 31 41", "onTouchUp 0 11 21",
                "onTouchUp 0 12 22", "onTouchUp 1 32 42"), ShadowWrapJNI.calls);
    }

    @Test
    public void tapFlingAndBackReachTheEngine() {
        MainActivity activity = AppStart.launch().get();
        ShadowWrapJNI.reset();

        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0));
        // Up 50 ms after down at the same point counts as a single tap for pointer 0.
        activity.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 60, 0));
        assertTrue(ShadowWrapJNI.calls.contains("onTapSingle 0 50 60"));

        activity.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 50, 60, 0));
        activity.onTouchEvent(MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 50, 260, 0));
        // A 400 px downward move in 20 ms counts as a fling; the x velocity is 0.0 because x never
        // changed.
        activity.onTouchEvent(MotionEvent.obtain(1000, 1020, MotionEvent.ACTION_UP, 50, 460, 0));
        assertTrue(ShadowWrapJNI.calls.toString(), ShadowWrapJNI.calls.stream().anyMatch(c -> c.startsWith("onFlick 0 50 60 0.0 ")));

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowWrapJNI.calls.contains("onBackKeyDown"));
        // The engine takes the back key, so the activity does not finish.
        assertFalse(activity.isFinishing());
    }
}
