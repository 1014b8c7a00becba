package lib.smart.frame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.tologra.MainActivity;
import standin.AppStart;
import standin.AppTest;

public class NotificationTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification postedWithTitle(String title) {
        for (Notification notification : posted()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    private void runStartedRegistration() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    }

    @Test
    public void tokenIsFetchedAtStartAndOnRefresh() {
        MainActivity activity = AppStart.launch().get();
        runStartedRegistration();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(token.isEmpty());
        assertEquals(token, activity.getDeviceToken());

        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        runStartedRegistration();
        assertEquals(token, activity.getDeviceToken());
    }

    private static RemoteMessage message(String... keyValues) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessageShowsANotificationOpeningMainActivity() {
        ExternalReceiver receiver = Robolectric.buildService(ExternalReceiver.class).create().get();
        receiver.onMessageReceived(message("title", "Event", "message", "Starts now", "url", "https://example.com/e"));

        Notification notification = postedWithTitle("Event");
        assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.com/e", open.getStringExtra(MainActivity.EXTRA_NOTIFY_URL));

        receiver.onMessageReceived(message("message", "No title"));
        assertEquals("No title", postedWithTitle("Tologra").extras.getString(Notification.EXTRA_TEXT));

        int count = posted().size();
        receiver.onMessageReceived(message("title", "Empty", "message", ""));
        assertEquals(count, posted().size());
        assertNull(postedWithTitle("Empty"));
    }

    @Test
    public void localNotificationIsScheduledFiredAndCancelled() throws Exception {
        MainActivity activity = AppStart.launch().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long at = System.currentTimeMillis() + 60000;
        activity.setLocalNotification(7, at, "Stamina", "Full again");
        activity.setLocalNotification(8, System.currentTimeMillis() - 1000, "Past", "Never");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());

        // The alarm fires: its broadcast reaches LocalNotificationBroadcastReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = postedWithTitle("Stamina");
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.cancelLocalNotification(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
