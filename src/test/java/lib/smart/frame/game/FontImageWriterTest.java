package lib.smart.frame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.AppTest;
import standin.ShadowGameJNILib;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontImageWriterTest extends AppTest {
    private static final int W = 64;

    /** Drawn pixels in the box [x0, x1) x [y0, y1) of the last image the engine got. */
    private static int drawn(int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int pixel = ShadowGameJNILib.pixels[y * W + x];
                if (pixel != 0x00ffffff) {
                    assertEquals(0xffffff, pixel & 0xffffff);
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textIsAlignedWrappedAndSplitIntoRows() throws Exception {
        FontImageWriter writer = new FontImageWriter(3, (byte) FontImageWriter.FONT_TP_SANS_SERIF,
                (byte) FontImageWriter.FONT_ST_BOLD, 16.0f);
        writer.writeString("A", 0, 0, (byte) FontImageWriter.FONT_AL_X_LEFT);
        assertNull(ShadowGameJNILib.pixels);

        writer.setupImageArea(W, W);
        writer.writeString("I", 0, 0, (byte) FontImageWriter.FONT_AL_X_LEFT);
        assertEquals(W * W, ShadowGameJNILib.pixels.length);
        assertTrue(drawn(0, 0, 8, 16) > 0);
        assertEquals(drawn(0, 0, W, W), drawn(0, 0, 8, 16));

        writer.clear();
        writer.writeString("I", 32, 0, (byte) FontImageWriter.FONT_AL_X_CENTER);
        assertEquals(drawn(0, 0, W, W), drawn(28, 0, 36, 16));
        writer.clear();
        writer.writeString("I", W, 0, (byte) FontImageWriter.FONT_AL_X_RIGHT);
        assertEquals(drawn(0, 0, W, W), drawn(W - 8, 0, W, 16));

        writer.clear();
        writer.writeString("A\nB", 0, 0, (byte) FontImageWriter.FONT_AL_X_LEFT);
        assertTrue(drawn(0, 0, W, 16) > 0);
        assertTrue(drawn(0, 16, W, 32) > 0);
        assertEquals(0, drawn(0, 32, W, W));

        writer.clear();
        writer.writeString("MMMMMMMMMM", 0, 0, (byte) FontImageWriter.FONT_AL_X_LEFT);
        assertTrue(drawn(0, 16, W, 32) > 0);

        writer.clear();
        writer.writeString("", 0, 0, (byte) FontImageWriter.FONT_AL_X_LEFT);
        assertEquals(0, drawn(0, 0, W, W));

        // An image narrower than one character still takes a character per row.
        writer.setupImageArea(2, W);
        Thread narrow = new Thread(() -> writer.writeString("MM", 0, 0, (byte) FontImageWriter.FONT_AL_X_LEFT));
        narrow.setDaemon(true);
        narrow.start();
        narrow.join(10000);
        assertFalse(narrow.isAlive());
        assertEquals(2 * W, ShadowGameJNILib.pixels.length);
    }

    @Test
    public void matrixPutsOneCharacterInEachCell() {
        FontImageWriter writer = new FontImageWriter(4, (byte) FontImageWriter.FONT_TP_MONOSPACE,
                (byte) FontImageWriter.FONT_ST_NORMAL, 20.0f);
        writer.setupImageArea(W, W);
        writer.writeStringAtMatrix("A\nBCDE", 0, 0, 32, 32, 2, 2);
        assertTrue(drawn(0, 0, 32, 32) > 0);
        assertEquals(0, drawn(32, 0, W, 32));
        assertTrue(drawn(0, 32, 32, W) > 0);
        assertTrue(drawn(32, 32, W, W) > 0);
    }
}
