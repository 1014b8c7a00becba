/*
 * The start. The app is hosted by Robolectric here, and this does the host's part: it installs the
 * stand-in store as a device has the store installed, grants the install-time permissions and
 * launches MainActivity (onCreate, onStart, onResume), runs the service that the app started, and
 * prints what the engine stand-in was told. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.selvonia.tologra.MainActivity;
import lib.smart.frame.game.RegistrationIntentService;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Launches MainActivity as a device does, with Adjust kept offline from its start on. */
    public static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Adjust started in onCreate: nothing is sent to its servers from here.
        Adjust.setOfflineMode(true);
        return controller.start().postCreate(null).resume().visible();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInStore.install(app);
        MainActivity activity = launch().get();

        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("started service: " + service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();

        for (String call : ShadowWrapJNI.calls) {
            System.out.println("engine: " + call);
        }
        System.out.println("device token: " + activity.getDeviceToken());
        System.out.println("Adjust enabled: " + Adjust.isEnabled());
    }
}
