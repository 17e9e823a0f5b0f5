/*
 * Checks under Robolectric, pinned to SDK 35, that the running application is a PefaApplication
 * and that its start left PefaApplication.networkAdapter pointed at the session's clock URL. That
 * URL must equal the pefaclock.clockUrl system property, and AppCenter must report itself
 * configured.
 */
package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.microsoft.appcenter.AppCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PefaApplicationTest {

    @Test
    public void onCreateBuildsRetrofitOnTheClockUrlAndStartsAppCenter() {
        assertEquals(35, Build.VERSION.SDK_INT);
        assertTrue(RuntimeEnvironment.getApplication() instanceof PefaApplication);
        // The adapter's base URL and the session URL must match as exact strings, so any change to
        // the stored URL's form shows up here.
        assertEquals(Session.getInstance().getClockURL(), PefaApplication.networkAdapter.baseUrl().toString());
        assertEquals(System.getProperty("pefaclock.clockUrl"), Session.getInstance().getClockURL());
        assertTrue(AppCenter.isConfigured());
    }
}
