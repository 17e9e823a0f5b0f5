/*
 * Checks, under Robolectric, Utilities' rounding and number formatting, its per-channel buyer
 * filter, SecurePreferences storage and the Session singleton's conversion rates. Tests change the
 * default locale and fill the shared Session. tearDown puts back the locale captured when the test
 * instance was built and clears the session, so later tests start from an empty session in the
 * original locale.
 */
package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import nl.ralsavel.pefaclock.model.entities.Buyer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: number formats, allowed buyers, the preference store, currency rates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Captured when JUnit builds the instance, before the test body can change the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Session.getInstance().clear();
    }

    @Test
    public void pricesRoundHalfUpAndGoToTheServerAsPlainNumbersWhateverTheLocale() {
        Locale.setDefault(new Locale("nl", "NL"));
        // 4.365f has no exact float form, yet the result must be 4.37, so rounding has to come out
        // half up on this input.
        assertEquals(4.37f, Utilities.roundDecimals(4.365f, 2), 0f);
        // Both flags off give the plain form even under a Dutch locale: a dot decimal and no
        // grouping. 1234.565 becomes 1234.57, while both flags on give 1.234,50.
        assertEquals("1234.57", Utilities.formatFloat(1234.565f, 2, false, false));
        assertEquals("1.234,50", Utilities.formatFloat(1234.5f, 2, true, true));
        // With zero decimals 4.5 rounds up to 5, not to the even 4.
        assertEquals("5", Utilities.formatFloat(4.5f, 0, false, false));
    }

    @Test
    public void aChannelAllowsTheBuyersOfAllChannelsAndThoseThatListItsCode() {
        Buyer all = new Buyer(101);
        // "0" marks a buyer allowed on every channel; "AB+CD+" lists channel codes, each ending in
        // +.
        all.setAllowedChannels("0");
        Buyer some = new Buyer(102);
        some.setAllowedChannels("AB+CD+");
        Session.getInstance().setBuyers(new ArrayList<>(Arrays.asList(all, some)));
        // CD is listed by buyer 102, so both buyers come back in the session's order. EF matches
        // only the all-channels buyer.
        assertEquals(Arrays.asList(all, some), Utilities.getAllowedBuyersForChannel("CD"));
        assertEquals(Arrays.asList(all), Utilities.getAllowedBuyersForChannel("EF"));
    }

    @Test
    public void preferencesAreStoredEncryptedAndReadBackOnlyWithTheSameKey() {
        Context context = RuntimeEnvironment.getApplication();
        // A value written through one instance must be readable through a second instance built on
        // the same file name and key.
        new SecurePreferences(context, Constants.PEFA_PREFERENCES, Constants.PEFA_PREFERENCES_KEY, true).put("username", "jan");
        SecurePreferences other = new SecurePreferences(context, Constants.PEFA_PREFERENCES, Constants.PEFA_PREFERENCES_KEY, true);
        assertEquals("jan", other.getString("username"));
        String stored = context.getSharedPreferences(Constants.PEFA_PREFERENCES, Context.MODE_PRIVATE).getAll().toString();
        // Neither the entry's name nor its value may appear in the raw shared-preferences map, so
        // both are kept encoded.
        assertFalse(stored, stored.contains("jan") || stored.contains("username"));
        // The same file read with another key cannot recover the entry and yields null.
        assertNull(new SecurePreferences(context, Constants.PEFA_PREFERENCES, "another key", true).getString("username"));
        other.removeValue("username");
        assertFalse(other.containsKey("username"));
    }

    @Test
    public void ratesConvertThroughTheEuro() {
        // Rates are given against EUR at 1.0. A Hashtable rejects null keys and values.
        Map<String, Double> rates = new Hashtable<>();
        rates.put("EUR", 1.0);
        rates.put("USD", 1.1);
        rates.put("GBP", 0.85);
        Session.getInstance().setRates(rates);
        assertEquals(1.1, Session.getInstance().getConversionRate("EUR", "USD"), 1e-9);
        assertEquals(1 / 1.1, Session.getInstance().getConversionRate("USD", "EUR"), 1e-9);
        // A cross rate goes through the euro: USD to GBP is 0.85 / 1.1, about 0.7727.
        assertEquals(0.85 / 1.1, Session.getInstance().getConversionRate("USD", "GBP"), 1e-9);
        // The same currency on both sides must give exactly 1.0, hence == rather than a tolerance.
        assertTrue(Session.getInstance().getConversionRate("GBP", "GBP") == 1.0);
    }
}
