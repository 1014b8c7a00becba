/*
 * Sends events through AdjustTrackEvent and finds them in the Adjust SDK's internal package queue,
 * which the test reaches by looking up fields by name. drain waits for the SDK's two workers, so
 * queue checks and enable-state checks see completed work.
 */
package dalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adjust.sdk.Adjust;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import standin.AppStart;
import standin.AppTest;

public class AdjustTrackEventTest extends AppTest {
    private static Object activityHandler() throws Exception {
        return field(Adjust.getDefaultInstance(), "activityHandler");
    }

    /** Waits until the SDK's two workers have run all that was handed to them. */
    private static void drain() throws Exception {
        // The activity handler and its package handler each own a scheduled executor.
        for (Object owner : new Object[] { activityHandler(), field(activityHandler(), "packageHandler") }) {
            Object executor = field(owner, "scheduledExecutor");
            // A no-op task whose Future completes only after the executor has run it.
            Runnable nothing = () -> { };
            ((Future<?>) executor.getClass().getMethod("submit", Runnable.class).invoke(executor, nothing)).get();
        }
    }

    /** The parameters of the event packages in the Adjust SDK's own queue. */
    private static Map<String, String> queued(String eventToken) throws Exception {
        List<?> queue = (List<?>) field(field(activityHandler(), "packageHandler"), "packageQueue");
        // Iterates over a copy because the SDK's worker may add packages while the test reads
        // them.
        for (Object activityPackage : new ArrayList<Object>(queue)) {
            @SuppressWarnings("unchecked")
            Map<String, String> parameters = (Map<String, String>) field(activityPackage, "parameters");
            if (eventToken.equals(parameters.get("event_token"))) {
                return parameters;
            }
        }
        // Null means no queued package has that event token.
        return null;
    }

    @Test
    public void eventsReachTheQueueUnlessDisabled() throws Exception {
        AppStart.launch();
        AdjustTrackEvent.TrackEvent("abc123");
        AdjustTrackEvent.TrackCharges("def456", 1200);
        // The events are queued asynchronously, so the test polls until both appear.
        idleUntil(() -> queued("abc123") != null && queued("def456") != null);
        assertEquals("JPY", queued("def456").get("currency"));
        // The charge of 1200 is sent as JPY revenue and comes back as the string "1200.0" or an
        // equivalent number.
        assertEquals(1200.0, Double.parseDouble(queued("def456").get("revenue")), 0.0);

        AdjustTrackEvent.SetTrackEnable(false);
        try {
            // Lets the disable request reach the SDK before isEnabled is checked.
            drain();
            assertFalse(Adjust.isEnabled());
            AdjustTrackEvent.TrackEvent("ghi789");
            drain();
            // An event tracked while disabled never reaches the queue.
            assertEquals(null, queued("ghi789"));
        } finally {
            // Re-enabled so later tests start with Adjust enabled, as MainActivityTest expects.
            AdjustTrackEvent.SetTrackEnable(true);
            drain();
        }
    }
}
