/*
 * Saves one 4×3 all-red image as PNG and then as JPEG through GravureShot, decodes the files from
 * the shot cache directory, and checks the save-state reports recorded by ShadowWrapJNI.
 */
package dalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import standin.AppStart;
import standin.AppTest;
import standin.ShadowWrapJNI;

/**
 * Native graphics mode makes Robolectric really encode and decode the bitmaps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GravureShotTest extends AppTest {
    private static Bitmap saved(String name) {
        return BitmapFactory.decodeFile(AndroidSystemUtils.getAppCacheDir() + "shot/" + name);
    }

    @Test
    public void pngAndJpegAreSavedUnderTheCache() throws Exception {
        AppStart.launch();
        ShadowWrapJNI.reset();
        int[] pixels = new int[4 * 3];
        Arrays.fill(pixels, 0xffff0000);

        GravureShot.Save("a.png", pixels, 4, 3, false);
        // Issued while the first save is still busy, so it is refused and no file is written.
        GravureShot.Save("busy.png", pixels, 4, 3, false);
        // ExecBusy drops back to false once the background save is finished.
        idleUntil(() -> !GravureShot.ExecBusy);
        Bitmap png = saved("a.png");
        assertEquals(4, png.getWidth());
        assertEquals(3, png.getHeight());
        assertEquals(0xffff0000, png.getPixel(1, 1));
        assertEquals(null, saved("busy.png"));

        GravureShot.Save("b.jpg", pixels, 4, 3, true);
        idleUntil(() -> !GravureShot.ExecBusy);
        // JPEG is lossy, so only the size is checked, not the pixel color.
        assertEquals(3, saved("b.jpg").getHeight());
        assertFalse(GravureShot.SaveError);
        // The exact order of save-state reports across both rounds, including the refused save.
        assertEquals(Arrays.asList("setGravureShotSaveInfo true false", "setGravureShotSaveInfo false true",
                "setGravureShotSaveInfo false false", "setGravureShotSaveInfo true false",
                "setGravureShotSaveInfo false false"), ShadowWrapJNI.calls);
    }
}
