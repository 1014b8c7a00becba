package lib.smart.frame.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import jp.selvonia.tologra.MainActivity;
import standin.AppStart;
import standin.AppTest;

public class GameActivityTest extends AppTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppStart.launch().get();
    }

    @Test
    public void exitDialogYesFinishesAndNoKeeps() {
        activity.setAppTitleName("Tologra Quest");
        activity.createAppExitDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Tologra Questを終了してよろしいですか？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.createAppExitDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertShowsTitleMessageAndOk() {
        activity.showAlertDialogSync("Notice", "Maintenance at 3:00");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Maintenance at 3:00", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void browserMailAndShareIntentsGoOut() throws Exception {
        activity.startExternalBrowserView("https://example.com/info");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/info", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        activity.startExternalMailApp("help@example.com", "Bug", "It broke", null, null);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A file of the app, attached and read back through the app's file provider.
        File shot = new File(activity.getFilesDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
        activity.startExternalMailApp("help@example.com", "Shot", null, shot.getPath(), "fileprovider");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/jpeg", mail.getType());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://jp.selvonia.tologra.fileprovider" + shot.getPath(), stream.toString());
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("image/jpeg", resolver.getType(stream));
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(stream, "r").getFileDescriptor())) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }

        // An asset, shared through the app's asset provider.
        activity.startExternalTwitterApp("New record!", "share.png", "assetfileprovider");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("New record!", share.getStringExtra(Intent.EXTRA_TEXT));
        stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://jp.selvonia.tologra.assetfileprovider/share.png", stream.toString());
        assertEquals("image/png", resolver.getType(stream));
        try (InputStream in = resolver.openAssetFileDescriptor(stream, "r").createInputStream();
             InputStream asset = activity.getAssets().open("share.png")) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void deviceInfoAndSettings() {
        assertFalse(GameActivity.getWebViewUserAgent().isEmpty());
        assertEquals(Build.VERSION.RELEASE, GameActivity.getOSVersion());
        assertEquals(activity.getApplicationInfo().dataDir, GameActivity.getAppLocalDirPath());
        assertFalse(GameActivity.getExternalStoragePath().isEmpty());
        assertEquals("image/png", GameActivity.getMIMEType("/a.b/shot.PNG"));
        assertEquals("application/octet-stream", GameActivity.getMIMEType("data.zzz"));

        activity.setSleepSuppression(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setSleepSuppression(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.setDebug(true);
        assertTrue(GameSystem.isDebug());
        activity.setDebug(false);
        assertFalse(GameSystem.isDebug());
    }
}
