/*
 * Drives MainActivity's settings screens end to end under Robolectric through AppDriver, logging
 * in as the test user. It checks what the UI shows and what the app writes into the State returned
 * by AppDriver.standIn(). setUp snapshots that user's stored parameters. tearDown stops the app
 * and then restores the snapshot and the synchronisedPairs and acceptLogs settings, so each test
 * starts from the same data. Waits go through AppDriver.pump and pumpUntil; pumpUntil takes a
 * condition and a time limit and reports whether the condition held. restart() logs in again to
 * prove stored values take effect at the next start.
 */
package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.ralsavel.pefaclock.controller.activities.LoginActivity;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.standin.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/**
 * The settings screens' jobs, each from MainActivity's settings button after a login as
 * jan against the stand-in; the stand-in's stored parameters of jan are put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Robolectric qualifiers for an 800dp-wide portrait tablet. The tests that need the second
     * clock and the orientation switch run under them.
     */
    private static final String TABLET_PORTRAIT = "sw800dp-w800dp-h1280dp-port";

    private State state;
    private Map<String, String[]> storedBefore;

    @Before
    public void setUp() {
        state = AppDriver.standIn().state();
        // A shallow copy: later puts by the app do not reach the snapshot, though the String[]
        // values are the same objects.
        storedBefore = new HashMap<>(state.parametersOf("jan"));
    }

    @After
    public void tearDown() {
        // The app is torn down before the map is restored, and the map is cleared and refilled in
        // place rather than replaced.
        AppDriver.tearDown();
        state.parametersOf("jan").clear();
        state.parametersOf("jan").putAll(storedBefore);
        // An empty pairing string and accepted log uploads are the defaults the other tests rely
        // on unless they set them.
        state.synchronisedPairs = "";
        state.acceptLogs = true;
    }

    /** Another language reloads the labels and code tables in it, and is stored. */
    @Test
    public void languageReloadsLabelsAndCodeTablesAndIsStored() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        assertEquals("General", text(main, R.id.header_title_general));
        // the auction bar names the species of Alpha's lot (clock 1 gives its channel up under Settings)
        State.Lot lot = state.channel("AB").currentLot();
        // Keeps the third name of the SPECIES entry whose first name equals the lot's species. It
        // stays null when there is no lot or no match, which the next assertion reports.
        String dutchSpecies = null;
        for (String[] names : State.SPECIES) {
            dutchSpecies = lot != null && names[0].equals(lot.species) ? names[2] : dutchSpecies;
        }
        assertNotNull("Alpha has no lot", dutchSpecies);

        // The relabelling happens later, so the header and the Dutch species name are polled for
        // up to 10 seconds.
        select(main, R.id.language_list, "Nederlands");

        // Copied into a final local because dutchSpecies is reassigned in the loop and a lambda
        // cannot capture it.
        String dutch = dutchSpecies;
        assertTrue(AppDriver.screenText(main), AppDriver.pumpUntil(() -> "Algemeen".equals(text(main, R.id.header_title_general))
                && AppDriver.screenText(main).contains(dutch), 10000));
        assertEquals("Taal", text(main, R.id.language_text));
        // With one expected value only the first stored element is compared: "N" for Dutch.
        assertStored("PREFERENCE/LANGUAGE", "N");
    }

    /** The DFA theme is stored, and the clocks use it at the next start. */
    @Test
    public void themeIsStoredAndUsedAtTheNextStart() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        select(main, R.id.theme_list, "DFA/SFA");
        assertStored("LAYOUT/THEME", "DFA");

        // restart() builds a fresh MainActivity, so the text colour reflects the stored theme
        // rather than the running screen.
        main = restart();
        TextView species = main.findViewById(R.id.species_name);
        assertEquals(ContextCompat.getColor(main, R.color.colorTextThemeDfa), species.getCurrentTextColor());
        AppDriver.openSettings(main);
        assertEquals("DFA/SFA", ((Spinner) main.findViewById(R.id.theme_list)).getSelectedItem());
    }

    /**
     * A channel with a synchronised partner on clock 1 puts the partner on clock 2; both are
     * stored, and clock 1 subscribes to the channel at the next start.
     */
    @Test
    @Config(qualifiers = TABLET_PORTRAIT)
    public void defaultChannelPutsSynchronisedPartnerOnNeighbouringClockAndIsUsedAtTheNextStart() {
        // "0203;" pairs channels 02 and 03. With Beta (2) chosen on clock 1, its partner Gamma (3)
        // must land on clock 2.
        state.synchronisedPairs = "0203;";
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        assertEquals("Alpha", ((Spinner) main.findViewById(R.id.clock1_channels)).getSelectedItem());

        select(main, R.id.clock1_channels, "Beta");

        assertEquals("Gamma", ((Spinner) main.findViewById(R.id.clock2_channels)).getSelectedItem());
        assertStored("PREFERENCE/CHANNEL", "2");
        // The partner's number is kept as the second element of the same stored parameter.
        assertEquals("3", state.parametersOf("jan").get("PREFERENCE/CHANNEL")[1]);
        main = restart();
        // Copied for the lambda, because main is reassigned.
        MainActivity restarted = main;
        assertTrue(AppDriver.screenText(main), AppDriver.pumpUntil(
                () -> text(restarted, R.id.channel_name).contains("Beta"), 10000));
    }

    /** Each switch is stored as the code says, and the stored values apply at the next start. */
    @Test
    public void switchesAreStoredAndApplyAtTheNextStart() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);

        // toggle asserts each switch starts opposite to the wanted state, so these calls also
        // check the defaults: user mode on and the other four off.
        toggle(main, R.id.user_mode_switch, false);
        toggle(main, R.id.show_all_transactions_switch, true);
        toggle(main, R.id.show_quality_trend_switch, true);
        toggle(main, R.id.trend_switch, true);
        toggle(main, R.id.small_clock_currency_switch, true);

        // Each stored flag carries four empty trailing fields. Turning trend_switch on stores
        // SHOW_LASTPRICE as NO, so that switch and its flag are inverted.
        assertStored("PREFERENCE/MODE_PASSIVE", "YES", "", "", "", "");
        assertStored("PREFERENCE/ALLTRANS", "YES", "", "", "", "");
        assertStored("PREFERENCE/QUALITYTREND", "YES", "", "", "", "");
        assertStored("LAYOUT/SHOW_LASTPRICE", "NO", "", "", "", "");
        assertStored("PREFERENCE/BOTTOMCLOCKUSERCUR", "YES", "", "", "", "");

        main = restart();
        // User mode switched off shows as Passive on the main screen after the restart.
        assertEquals("Passive", text(main, R.id.user_mode_text));
        AppDriver.openSettings(main);
        assertChecked(main, R.id.user_mode_switch, false);
        assertChecked(main, R.id.show_all_transactions_switch, true);
        assertChecked(main, R.id.show_quality_trend_switch, true);
        assertChecked(main, R.id.trend_switch, true);
        assertChecked(main, R.id.small_clock_currency_switch, true);
    }

    /** The tablet orientation switch asks first, then restarts the app in landscape. */
    @Test
    @Config(qualifiers = TABLET_PORTRAIT)
    public void orientationSwitchAsksThenRestartsInLandscape() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        CompoundButton orientation = main.findViewById(R.id.tablet_orientation_switch);
        assertEquals(View.VISIBLE, orientation.getVisibility());

        // The click only opens a confirmation; nothing restarts until the positive button is
        // pressed.
        orientation.performClick();
        assertTrue(AppDriver.awaitDialog(2000).contains("The app restarts to show the new orientation."));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The restart comes back through LoginActivity, which must already request landscape
        // before the screen turns.
        LoginActivity login = AppDriver.follow(LoginActivity.class, 5000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, login.getRequestedOrientation());
        // Android turns the screen and starts the activity again in the orientation it asked for.
        RuntimeEnvironment.setQualifiers("+land");
        login.finish();
        // The finished login activity is started again with its own intent, as after a rotation;
        // it then goes on to MainActivity, given up to 20 seconds.
        AppDriver.start(LoginActivity.class, login.getIntent());
        main = AppDriver.follow(MainActivity.class, 20000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        // In landscape the tablet layout's third fragment container must hold at least one view.
        assertTrue(((ViewGroup) main.findViewById(R.id.fragment_container3)).getChildCount() > 0);
    }

    /** The contact text ends with the administrator and shows the version; the icon opens remote help. */
    @Test
    public void contactShowsAdministratorAndVersionAndOpensRemoteHelp() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);

        // The administrator line arrives after the screen opens, so the text is polled until its
        // last line is the expected name.
        assertTrue(text(main, R.id.contact_text), AppDriver.pumpUntil(
                () -> text(main, R.id.contact_text).endsWith("\nAnna de Boer"), 5000));
        assertTrue(text(main, R.id.contact_text).contains("MO3.0.0"));

        main.findViewById(R.id.teamviewer_icon).performClick();
        // Robolectric records the started intent instead of launching anything; it must be
        // ACTION_VIEW on the remote-help page.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://get.teamviewer.com/pefaservicedesk", opened.getDataString());
    }

    /** A long press on the contact text uploads the log; a failed upload says so. */
    @Test
    public void longPressOnContactSendsLogsOrTellsOfTheFailure() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        // Counts this user's earlier uploads; getOrDefault covers a user with none yet.
        int before = state.uploadedLogs.getOrDefault("jan", List.of()).size();

        main.findViewById(R.id.contact_text).performLongClick();
        assertTrue(AppDriver.pumpUntil(() -> "Logs sent.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        List<String> logs = state.uploadedLogs.get("jan");
        assertEquals(before + 1, logs.size());
        // The newest upload must contain the GetAdministrator entry.
        assertTrue(logs.get(logs.size() - 1).contains("GetAdministrator"));

        // With uploads refused, the failure toast must show and the count must stay at one more
        // than before.
        state.acceptLogs = false;
        main.findViewById(R.id.contact_text).performLongClick();
        assertTrue(AppDriver.pumpUntil(() -> "Sending logs failed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        assertEquals(before + 1, logs.size());
    }

    /**
     * An auction's currency, uplifts and buyer are stored when its screen is left, and the
     * clock's converted price line then follows them.
     */
    @Test
    public void auctionSettingsAreStoredOnLeavingAndTheClockConvertsWithThem() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        // The auction row is tapped through its clickable parent, and the auction screen is
        // awaited because it appears after the tap.
        View alphaRow = rowWithText(main.findViewById(R.id.section_auctions), "Alpha");
        alphaRow.performClick();
        assertTrue(AppDriver.pumpUntil(() -> main.findViewById(R.id.auction_settings_currency_list) != null, 2000));

        select(main, R.id.auction_settings_currency_list, "USD");
        ((TextView) main.findViewById(R.id.auction_settings_price_percentage_whole)).setText("10");
        ((TextView) main.findViewById(R.id.auction_settings_price_percentage_decimal)).setText("5");
        ((TextView) main.findViewById(R.id.auction_settings_price_weight_whole)).setText("0");
        ((TextView) main.findViewById(R.id.auction_settings_price_weight_decimal)).setText("25");
        select(main, R.id.auction_settings_buyer_number_list, "102");
        // Values are stored only when the back button leaves the screen. The array order is code,
        // currency, percentage, weight and buyer.
        main.findViewById(R.id.auction_settings_back_button).performClick();
        AppDriver.pump(500);

        assertStored("AUCTION/AB", "AB", "USD", "10.5", "0.25", "102");

        // Close the settings and put Alpha on clock 1 through its channel list.
        main.findViewById(R.id.settings_button).performClick();
        AppDriver.pump(300);
        main.findViewById(R.id.channel_name).performClick();
        AppDriver.pump(300);
        View alpha = rowWithText(main.getWindow().getDecorView(), "Alpha");
        alpha.performClick();
        // A one-slot array lets the polling lambda hand the found view back to the test.
        TextView[] converted = new TextView[1];
        assertTrue(AppDriver.screenText(main), AppDriver.pumpUntil(
                () -> (converted[0] = textEndingWith(main.getWindow().getDecorView(), " USD")) != null, 15000));
        // The clock's converted line sits right below its price line.
        int priceId = ((RelativeLayout.LayoutParams) converted[0].getLayoutParams()).getRules()[RelativeLayout.BELOW];
        TextView price = ((View) converted[0].getParent()).findViewById(priceId);
        assertTrue(price.getText().toString(), price.getText().toString().endsWith(" EUR"));
        float eur = number(price.getText().toString());
        float rate = (float) Session.getInstance().getConversionRate("USD", "EUR");
        // Expected converted value: euro price times rate times 1.105, plus 0.25. With a price of
        // 2.00 this is 2.00·rate·1.105 + 0.25, and the 0.011 tolerance covers rounding to two
        // shown decimals.
        assertEquals(eur * rate * 1.105f + 0.25f, number(converted[0].getText().toString()), 0.011f);
    }

    // ---- helpers ----

    /** Logs out the app's way and starts it again, logging in as jan. */
    private static MainActivity restart() {
        AppDriver.tearDown();
        return AppDriver.login("jan", "visser123");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses the entry with the given text in a spinner, as a tap in its list does. */
    private static void select(Activity activity, int spinnerId, String entry) {
        // The first entry whose string form equals the text is chosen. The pump gives the
        // selection's handling time to run, and a missing entry fails the test.
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                AppDriver.pump(300);
                return;
            }
        }
        throw new AssertionError("no " + entry + " in the spinner");
    }

    private static void toggle(Activity activity, int switchId, boolean checked) {
        // Fails before clicking if the switch already has the wanted state, so the click always
        // moves it to that state.
        CompoundButton button = activity.findViewById(switchId);
        assertEquals(!checked, button.isChecked());
        button.performClick();
        AppDriver.pump(200);
    }

    private static void assertChecked(Activity activity, int switchId, boolean checked) {
        assertEquals(checked, ((CompoundButton) activity.findViewById(switchId)).isChecked());
    }

    private void assertStored(String key, String... values) {
        // Polls for up to 3 seconds until the key exists with the expected first value. One
        // expected value compares only the first element; more compare the whole array, such as
        // five for AUCTION/AB.
        assertTrue(key + " not stored", AppDriver.pumpUntil(() -> state.parametersOf("jan").containsKey(key)
                && state.parametersOf("jan").get(key)[0].equals(values[0]), 3000));
        String[] stored = state.parametersOf("jan").get(key);
        assertArrayEquals(values, values.length == 1 ? new String[]{stored[0]} : stored);
    }

    /** The view under root that a tap on the given text reaches: the text's nearest clickable parent. */
    private static View rowWithText(View root, String text) {
        // Walks up from the matching text until a parent has a click listener, and fails the test
        // when the walk runs out of parents.
        View view = find(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("no " + text + " to tap");
        }
        return view;
    }

    private static View find(View view, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first in child order; the first text view whose trimmed text equals the target
        // wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A shown text view under root whose text is a number ending with the given text. */
    private static TextView textEndingWith(View view, String end) {
        // Views that are not VISIBLE are skipped with their subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // A TextView ends the search in its branch. It matches only if its text starts with a
            // digit and ends with the suffix, so a label that is just a currency code is passed
            // over.
            return text.endsWith(end) && !text.isEmpty() && Character.isDigit(text.charAt(0)) ? (TextView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textEndingWith(((ViewGroup) view).getChildAt(i), end);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static float number(String line) {
        // Takes the part before the first space and drops commas, so "1,234.50 EUR" parses as
        // 1234.5. A line with no space makes indexOf return -1, and substring then throws.
        return Float.parseFloat(line.substring(0, line.indexOf(' ')).replace(",", ""));
    }
}
