package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import dalnorix.GravureShot;
import jp.selvonia.tologra.MainActivity;

/** Base of the tests: the engine stand-in and the app's statics start clean for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void resetState() {
        ShadowWrapJNI.reset();
        MainActivity.inBackground = true;
        GravureShot.ExecBusy = false;
    }

    /** Runs the main looper until done holds, while background threads work. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A private field of a library's object, where only its state shows what it did. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static boolean told(String call) {
        return ShadowWrapJNI.calls.contains(call);
    }
}
