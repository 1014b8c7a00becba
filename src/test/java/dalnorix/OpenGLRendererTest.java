/*
 * Checks that a surface change to 720×1280 reaches the engine as changeApp and then initDisplay,
 * that each frame calls drawApp, and that surface creation records no call.
 */
package dalnorix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import standin.AppTest;
import standin.ShadowWrapJNI;

public class OpenGLRendererTest extends AppTest {
    @Test
    public void surfaceChangeAndFramesReachTheEngine() {
        OpenGLRenderer renderer = new OpenGLRenderer(null);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("changeApp 720 1280", "initDisplay 720 1280", "drawApp", "drawApp"), ShadowWrapJNI.calls);
    }
}
