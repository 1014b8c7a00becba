/*
 * Checks that AppPrefernce returns the given defaults before anything is stored, reads back what
 * was written, and that clearAssetRevisionDate restores INIT_REVISION_DATE.
 */
package dalnorix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppTest;

public class AppPrefernceTest extends AppTest {
    @Test
    public void valuesAreKeptInTheAppPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // AppPrefernce reads and writes through this static context, so it must be set before the
        // first call.
        AppPrefernce.currentContext = app;
        assertEquals(5, AppPrefernce.getInt("stage", 5));
        assertEquals("none", AppPrefernce.getString("name", "none"));
        assertEquals(AppPrefernce.INIT_REVISION_DATE, AppPrefernce.getAssetRevisionDate());
        // An unset user path reads as "public".
        assertEquals("public", AppPrefernce.getAssetUserPath());

        AppPrefernce.putInt("stage", 9);
        AppPrefernce.putString("name", "Rio");
        AppPrefernce.setAssetRevisionDate("20170203040506");
        AppPrefernce.setAssetUserPath("beta");
        assertEquals(9, AppPrefernce.getInt("stage", 5));
        // Reading the raw SharedPreferences file under PREFERENCE_KEY in private mode shows that
        // putString writes there.
        assertEquals("Rio", app.getSharedPreferences(AppPrefernce.PREFERENCE_KEY, Context.MODE_PRIVATE).getString("name", null));
        assertEquals("20170203040506", AppPrefernce.getAssetRevisionDate());
        assertEquals("beta", AppPrefernce.getAssetUserPath());

        AppPrefernce.clearAssetRevisionDate();
        assertEquals(AppPrefernce.INIT_REVISION_DATE, AppPrefernce.getAssetRevisionDate());
    }
}
