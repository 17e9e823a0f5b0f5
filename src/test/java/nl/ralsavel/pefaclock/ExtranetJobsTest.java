package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.List;

import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.standin.State;
import nl.ralsavel.pefaclock.view.LedView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The extranet from MainActivity's extranet button, logged in as jan against the stand-in: its pages,
 * the watch list, pretakes and supply photos with the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ExtranetJobsTest {

    private final State state = AppDriver.standIn().state();
    /**
     * Set only by openExtranet; every view-finding helper reads it, so a test must call
     * openExtranet before using them.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Runs after every test, also one that failed an assertion, so the next test starts its
        // own app.
        AppDriver.tearDown();
    }

    @Test
    public void pagesShowTheStandInsSectionsAuctionsAndLots() {
        openExtranet("Actual supplies");
        // containsAll ignores the order of the tabs and any extra tabs.
        assertTrue(texts(R.id.extranet_section_list).containsAll(List.of("Market prices", "Supply overview",
                "Actual supplies", "Transactions", "Expected supplies")));
        // AB is the first auction, and it is the one shown without a tap, which the following
        // checks on AB's lots rely on.
        assertEquals(List.of("AB", "CD", "EF"), texts(R.id.extranet_auction_list));
        State.Channel ab = state.channel("AB");
        List<String> subSections = texts(R.id.extranet_subsection_list);
        // "All" must come first, while the species may appear in any order after it.
        assertEquals("All", subSections.get(0));
        assertTrue(subSections.contains("Cod") && subSections.contains("Plaice") && subSections.contains("Sole"));

        String content = AppDriver.screenText(list(R.id.extranet_content_list));
        for (State.Lot lot : ab.lots) {
            // Every lot of AB must have its header on screen, which works only because the tall
            // screen attaches all of these rows.
            assertTrue(content, content.contains(lot.supply + " " + lot.vessel + " " + lot.vesselName));
        }
        // The group of the lot on the clock is open: its lots with their figures and the footer's total.
        State.Lot live = ab.currentLot();
        assertNotNull("channel AB has no lot left", live);
        View liveRow = detailRow(live);
        String liveText = AppDriver.screenText(liveRow);
        // Expected weight is the boxes still on the clock times the box weight plus the rest
        // weight, plus every transaction already sold on the same supply and line; for example 4
        // boxes of 25.0 kg, 3.0 kg rest and one sold 50.0 kg give 153.0, shown as "153.0 kg"
        // because the sum is a float.
        float weight = live.remaining * live.weightPerBox + live.restWeight;
        for (State.Transaction t : state.transactionsOn("AB")) {
            // The ternary adds a transaction's weight only when both its supply and its line match
            // the live lot; others add 0.
            weight += t.supply == live.supply && t.line == live.line ? t.weight : 0;
        }
        assertTrue(liveText, liveText.contains(live.quality) && liveText.contains(live.vessel + " - " + live.line)
                && liveText.contains(weight + " kg"));
        // The live lot's sold button uses the active colour, which tells it apart from lots that
        // are still waiting.
        assertEquals(ContextCompat.getColor(main, R.color.colorActive),
                ((TextView) liveRow.findViewById(R.id.extranet_content_detail_sold_button)).getCurrentTextColor());

        // Follow live opens the live lot's group again after it was closed.
        tapHeaderOf(live);
        // Tapping the header closes the group, so the test first waits until the live lot's detail
        // row is gone and only then presses follow live.
        assertTrue(AppDriver.pumpUntil(() -> detailRowOrNull(live) == null, 2000));
        main.findViewById(R.id.follow_supply_button).performClick();
        assertTrue(AppDriver.pumpUntil(() -> detailRowOrNull(live) != null, 2000));

        // Another auction and a sub section: only that auction's lots of that species.
        tapText(R.id.extranet_auction_list, "CD");
        // Switching auction reloads the content, so the test waits for the progress bar to finish
        // before reading the list.
        awaitContent();
        String cd = AppDriver.screenText(list(R.id.extranet_content_list));
        // Under CD a CD lot text must appear and AB's lot text must be absent.
        assertTrue(cd, cd.contains("2001 HG-3") && !cd.contains("1001 UK-12"));
        tapText(R.id.extranet_subsection_list, "Haddock");
        awaitContent();
        String haddock = AppDriver.screenText(list(R.id.extranet_content_list));
        // The Haddock sub section keeps the first CD text and drops the second one.
        assertTrue(haddock, haddock.contains("2001 HG-3") && !haddock.contains("2002 ES-9"));
    }

    @Test
    public void unsoldFilterHidesTheSoldOutLotsUntilPressedAgain() {
        openExtranet("Actual supplies");
        tapText(R.id.extranet_auction_list, "EF");
        awaitContent();
        State.Channel ef = state.channel("EF");
        // The test takes the first lot of EF as sold out and the last one as still unsold; both
        // headers must be present before the filter is pressed.
        State.Lot soldOut = ef.lots.get(0), unsold = ef.lots.get(ef.lots.size() - 1);
        headerOf(soldOut);
        main.findViewById(R.id.unsold_supply_button).performClick();
        AppDriver.pump(200);
        // The prefix "supply vessel" without the vessel name is enough to tell that no header of
        // the sold-out lot remains.
        assertNull(itemWithText(list(R.id.extranet_content_list), soldOut.supply + " " + soldOut.vessel));
        headerOf(unsold);
        // A second press turns the filter off, after which the sold-out header has to come back.
        main.findViewById(R.id.unsold_supply_button).performClick();
        AppDriver.pump(200);
        headerOf(soldOut);
    }

    @Test
    public void followLiveUnderThePretakeFilterShowsEachLotOnce() {
        State.Channel ef = state.channel("EF");
        // The lot right after the live one; the next assertion makes sure it is a second line of
        // the live lot's supply, so both lines sit in the same group.
        State.Lot next = ef.lots.get(ef.current + 1);
        assertEquals("the live lot's supply has no second line", ef.currentLot().supply, next.supply);
        // The pretake is put straight into State, not through the form, so exactly one line of the
        // live supply has a pretake.
        State.Pretake pretake = state.addPretake(ef.code, String.valueOf(next.supply), next.line, "jan", 101, 5.0, ef.currency, "I", 0, false, "");
        try {
            openExtranet("Actual supplies");
            tapText(R.id.extranet_auction_list, ef.code);
            awaitContent();
            main.findViewById(R.id.pretake_filter_button).performClick();
            AppDriver.pump(200);
            main.findViewById(R.id.follow_supply_button).performClick();
            AppDriver.pump(200);
            String content = AppDriver.screenText(list(R.id.extranet_content_list));
            // Splitting with limit -1 gives one more part than there are occurrences: one "vessel
            // - line" in the text gives 2 parts and a duplicate row gives 3.
            assertEquals(content, 2, content.split(next.vessel + " - " + next.line, -1).length);
        } finally {
            // Removed in finally so that later tests using the same State do not see this pretake,
            // even when the assertion fails.
            state.pretakes.remove(pretake);
        }
    }

    @Test
    public void tappedLotIsWatchedAndTheClockHighlightsIt() {
        openExtranet("Actual supplies");
        State.Channel ab = state.channel("AB");
        // The test needs a lot after the current one, since the current lot is already on the
        // clock.
        assertTrue("channel AB has no waiting lot left", ab.current + 1 < ab.lots.size());
        State.Lot next = ab.lots.get(ab.current + 1);
        View row = showDetailRow(next);
        // Tapping the detail area marks the lot as watched; the row is looked up again afterwards
        // because the list may have rebound its views.
        row.findViewById(R.id.extranet_content_detail).performClick();
        AppDriver.pump(100);
        assertEquals(View.VISIBLE, detailRow(next).findViewById(R.id.extranet_content_detail_selection_indicator).getVisibility());

        // Back to the clock, and AB on it again: the upcoming lot list marks the watched lot.
        main.findViewById(R.id.extranet_button).performClick();
        // The extranet button also leads back to the clock screen.
        AppDriver.pump(300);
        // Tapping the channel name opens the auction list, which may take a moment to appear,
        // hence the wait.
        main.findViewById(R.id.channel_name).performClick();
        assertTrue(AppDriver.pumpUntil(() -> main.findViewById(R.id.auctions) != null, 3000));
        ListView auctions = main.findViewById(R.id.auctions);
        AppDriver.pump(200);
        // Picks the row that shows AB's name to put AB back on the clock.
        for (int i = 0; i < auctions.getChildCount(); i++) {
            if (AppDriver.screenText(auctions.getChildAt(i)).contains(ab.name)) {
                auctions.getChildAt(i).performClick();
                break;
            }
        }
        String lotSize = next.size;
        // Passes only when the first row with a yellow LED shows the watched lot's size; while the
        // upcoming list is missing or has no yellow LED the lambda returns false and the wait goes
        // on.
        assertTrue(AppDriver.pumpUntil(() -> {
            RecyclerView upcoming = main.findViewById(R.id.upcoming_lots_list);
            for (int i = 0; upcoming != null && i < upcoming.getChildCount(); i++) {
                LedView led = upcoming.getChildAt(i).findViewById(R.id.led_selected_lot);
                if (led.getCurrentType() == LedView.Type.YELLOW) {
                    return AppDriver.screenText(upcoming.getChildAt(i)).contains(lotSize);
                }
            }
            return false;
        }, 8000));
    }

    @Test
    public void pretakesOfEachTypeAreSavedShownAndRemoved() {
        openExtranet("Actual supplies");
        State.Lot lot = waitingLot();
        // Size of the pretake list before this test, used to work out the expected count after
        // each save.
        int before = state.pretakes.size();
        View row = showDetailRow(lot);
        // The sold button opens an empty pretake form under the lot.
        row.findViewById(R.id.extranet_content_detail_sold_button).performClick();
        AppDriver.pump(200);

        // The spinner position t must match the type at index t, so this order has to follow the
        // spinner's entries.
        String[] types = {"I", "C", "P"};
        for (int t = 0; t < types.length; t++) {
            LinearLayout forms = detailRow(lot).findViewById(R.id.extranet_content_detail_pretakes);
            // The newest form is always the last child, since saved pretakes stay above it.
            View form = forms.getChildAt(forms.getChildCount() - 1);
            // The form's conversion info shows the currency, which the saved pretake must carry.
            String currency = text(form, R.id.extranet_pretake_conversion_info);
            ((Spinner) form.findViewById(R.id.extranet_pretake_type_list)).setSelection(t);
            ((Spinner) form.findViewById(R.id.extranet_pretake_buyer_list)).setSelection(1);
            AppDriver.pump(100);
            // Boxes are filled in only for type P; the other types are expected to be saved with 0
            // boxes.
            if (types[t].equals("P")) {
                ((EditText) form.findViewById(R.id.extranet_pretake_boxes)).setText("3");
            }
            ((EditText) form.findViewById(R.id.extranet_pretake_price_whole)).setText(String.valueOf(4 + t));
            ((EditText) form.findViewById(R.id.extranet_pretake_price_decimal)).setText("25");
            form.findViewById(R.id.extranet_pretake_add_button).performClick();
            // Pretakes expected in State after this save: before plus one per type saved so far.
            int count = before + t + 1;
            assertTrue(AppDriver.pumpUntil(() -> state.pretakes.size() == count, 5000));
            State.Pretake stored = state.pretakes.get(state.pretakes.size() - 1);
            assertEquals(types[t], stored.type);
            assertEquals(102, stored.buyer);
            assertEquals(4.25 + t, stored.price, 0.001);
            assertEquals(currency, stored.currency);
            assertEquals(types[t].equals("P") ? 3 : 0, stored.boxes);
            assertEquals(lot.supply + "", stored.supply);
            assertEquals(lot.line, stored.line);

            // The saved pretake is read-only; the auction is flagged.
            assertTrue(AppDriver.pumpUntil(() -> {
                LinearLayout shown = detailRow(lot).findViewById(R.id.extranet_content_detail_pretakes);
                // The row must show exactly the pretakes saved so far, and the latest one must
                // have its price field disabled.
                return shown.getChildCount() == count - before
                        && !shown.getChildAt(count - before - 1).findViewById(R.id.extranet_pretake_price_whole).isEnabled();
            }, 3000));
            LinearLayout shown = detailRow(lot).findViewById(R.id.extranet_content_detail_pretakes);
            // Saved pretakes keep their order, so child t holds the price typed for type t.
            assertEquals(String.valueOf(4 + t), text(shown.getChildAt(t), R.id.extranet_pretake_price_whole));
            // Another form is opened only while types are left, so after the last save no empty
            // form is shown, which the count of 2 at the end relies on.
            if (t < types.length - 1) {
                shown.getChildAt(t).findViewById(R.id.extranet_pretake_add_button).performClick();
                AppDriver.pump(200);
            }
        }
        // The auction whose code matches the lot's auction now shows its pretake LED.
        View auction = itemWithText(list(R.id.extranet_auction_list), lot.auction);
        assertEquals(View.VISIBLE, auction.findViewById(R.id.extranet_auction_pretake_led).getVisibility());

        // Only rows with pretakes stay under the pretake filter.
        main.findViewById(R.id.pretake_filter_button).performClick();
        AppDriver.pump(200);
        // Every other lot of that auction loses its detail row under the filter; only the lot with
        // pretakes remains.
        for (State.Lot other : state.channel(lot.auction).lots) {
            if (other != lot) {
                assertNull(detailRowOrNull(other));
            }
        }
        // Filter off again, so the lot's full row is back for the removal step.
        main.findViewById(R.id.pretake_filter_button).performClick();
        AppDriver.pump(200);

        // Removing the first one deletes it on the stand-in.
        int firstId = state.pretakes.get(before).id;
        LinearLayout shown = detailRow(lot).findViewById(R.id.extranet_content_detail_pretakes);
        shown.getChildAt(0).findViewById(R.id.extranet_pretake_remove_button).performClick();
        assertTrue(AppDriver.pumpUntil(() -> state.pretakes.stream().noneMatch(p -> p.id == firstId), 5000));
        // Three were saved and one removed, so two remain, with no empty form left over.
        assertTrue(AppDriver.pumpUntil(() -> ((LinearLayout) detailRow(lot)
                .findViewById(R.id.extranet_content_detail_pretakes)).getChildCount() == 2, 3000));
    }

    @Test
    public void pretakeWithoutPriceIsNotSent() {
        openExtranet("Actual supplies");
        State.Lot lot = waitingLot();
        int before = state.pretakes.size();
        showDetailRow(lot).findViewById(R.id.extranet_content_detail_sold_button).performClick();
        AppDriver.pump(200);
        LinearLayout forms = detailRow(lot).findViewById(R.id.extranet_content_detail_pretakes);
        // The only form under the lot, opened by the sold button, left without any price.
        View form = forms.getChildAt(0);
        form.findViewById(R.id.extranet_pretake_add_button).performClick();
        // A long pump leaves time for any request, so that no new pretake in State means none was
        // sent.
        AppDriver.pump(1000);
        assertEquals(before, state.pretakes.size());
        // The form stays editable with its add button still shown, unlike a saved pretake.
        assertTrue(form.findViewById(R.id.extranet_pretake_price_whole).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.extranet_pretake_add_button).getVisibility());
    }

    @Test
    public void lotPhotosLoadAndOpenInTheViewer() {
        openExtranet("Actual supplies");
        State.Lot lot = null;
        for (State.Lot l : state.channel("AB").lots) {
            // The lot == null check keeps the first AB lot with a photo rather than the last.
            if (!l.photo.isEmpty() && lot == null) {
                lot = l;
            }
        }
        final State.Lot withPhoto = lot;
        View header = headerOf(withPhoto);
        // The image button fills the lot's detail row with thumbnails.
        header.findViewById(R.id.extranet_content_header_image_button).performClick();
        AppDriver.pump(200);
        ImageView thumbnail = (ImageView) ((ViewGroup) detailRow(withPhoto)
                .findViewById(R.id.extranet_content_detail_images)).getChildAt(0);
        assertTrue(AppDriver.pumpUntil(() -> loaded(thumbnail), 8000));

        thumbnail.performClick();
        // The viewer counts as open only once its fragment exists and has a view, because the
        // image is looked up in that view.
        assertTrue(AppDriver.pumpUntil(() -> main.getSupportFragmentManager().findFragmentByTag("ImageDisplayFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("ImageDisplayFragment").getView() != null, 3000));
        ImageView image = main.getSupportFragmentManager().findFragmentByTag("ImageDisplayFragment").getView().findViewById(R.id.image);
        assertTrue(AppDriver.pumpUntil(() -> loaded(image), 8000));
        // A tap on the full image closes the viewer, which removes its fragment.
        image.performClick();
        assertTrue(AppDriver.pumpUntil(() -> main.getSupportFragmentManager().findFragmentByTag("ImageDisplayFragment") == null, 3000));
    }

    // ---- helpers ----

    /** Logs in as jan, opens the extranet and the given section. */
    private void openExtranet(String section) {
        // Logs in and waits for MainActivity through AppDriver, then opens the extranet from the
        // clock screen.
        main = AppDriver.login("jan", "visser123");
        main.findViewById(R.id.extranet_button).performClick();
        // At least five tabs must be attached, one for each section the first test expects.
        assertTrue("no extranet tabs", AppDriver.pumpUntil(() -> {
            RecyclerView tabs = main.findViewById(R.id.extranet_section_list);
            return tabs != null && tabs.getChildCount() >= 5;
        }, 15000));
        // The first content load has to finish before a tab is tapped, and the tapped section
        // loads again afterwards.
        awaitContent();
        tapText(R.id.extranet_section_list, section);
        awaitContent();
    }

    private void awaitContent() {
        assertTrue("no extranet content", AppDriver.pumpUntil(() -> {
            RecyclerView content = main.findViewById(R.id.extranet_content_list);
            // Content counts as ready only when the list is visible and the progress bar is gone.
            return content != null && content.getVisibility() == View.VISIBLE
                    && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
        }, 15000));
        // An extra pump so the freshly loaded rows are laid out before the helpers read them.
        AppDriver.pump(200);
    }

    /** The list once its item animations have ended, as a user sees it. */
    private RecyclerView list(int id) {
        RecyclerView list = main.findViewById(id);
        // The result is ignored: after two seconds the list is returned anyway, and the caller's
        // assertions report any failure.
        AppDriver.pumpUntil(() -> !list.isAnimating() && !list.isLayoutRequested(), 2000);
        return list;
    }

    private List<String> texts(int listId) {
        RecyclerView list = list(listId);
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(AppDriver.screenText(list.getChildAt(i)).trim());
        }
        return texts;
    }

    private static View itemWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a substring and returns the first attached row holding it, or null when no
            // row does.
            if (AppDriver.screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the tab or auction showing the text. */
    private void tapText(int listId, String text) {
        View item = itemWithText(list(listId), text);
        assertNotNull(text + " not shown", item);
        // Tabs have a title view to click; auction rows do not, so the whole item is clicked
        // instead.
        View tab = item.findViewById(R.id.extranet_tab_title);
        (tab != null ? tab : item).performClick();
        AppDriver.pump(100);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View headerOf(State.Lot lot) {
        // Headers are matched on "supply vessel vesselName".
        View header = itemWithText(list(R.id.extranet_content_list), lot.supply + " " + lot.vessel + " " + lot.vesselName);
        assertNotNull("no header of supply " + lot.supply, header);
        return header;
    }

    private void tapHeaderOf(State.Lot lot) {
        // A tap on the header opens a closed group or closes an open one.
        headerOf(lot).findViewById(R.id.extranet_content_header).performClick();
        AppDriver.pump(200);
    }

    private View detailRowOrNull(State.Lot lot) {
        RecyclerView content = list(R.id.extranet_content_list);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            TextView subTitle = child.findViewById(R.id.extranet_content_detail_subtitle);
            // The whole subtitle must equal "vessel - line", so two lines of one supply are told
            // apart.
            if (subTitle != null && subTitle.getText().toString().equals(lot.vessel + " - " + lot.line)) {
                return child;
            }
        }
        return null;
    }

    private View detailRow(State.Lot lot) {
        View row = detailRowOrNull(lot);
        assertNotNull("no row of lot " + lot.supply + "/" + lot.line, row);
        return row;
    }

    /** The lot's row, opening its group when it is closed. */
    private View showDetailRow(State.Lot lot) {
        // A tap is made only when no row is found, because tapping an open group would close it.
        if (detailRowOrNull(lot) == null) {
            tapHeaderOf(lot);
        }
        return detailRow(lot);
    }

    /**
     * A lot still waiting for the clock and without pretakes, on an auction whose pretakes are not
     * converted to a preferred currency; its auction is shown.
     */
    private State.Lot waitingLot() {
        for (State.Channel c : state.channels) {
            // Reads the app session's settings for the channel to find its preferred currency.
            AuctionSettings settings = Session.getInstance().getAuctionSettings(c.code);
            String preferred = settings.getPreferredCurrency();
            // Channels whose preferred currency differs from their own are skipped, so the form's
            // currency is the channel's own.
            if (preferred != null && !preferred.isEmpty() && !preferred.equals(c.currency)) {
                continue;
            }
            // Starts after the current lot, which is already on the clock.
            for (int i = c.current + 1; i < c.lots.size(); i++) {
                State.Lot lot = c.lots.get(i);
                // Status 0 and no pretake in State with the same auction, supply and line.
                if (lot.status == 0 && state.pretakes.stream().noneMatch(p -> p.auction.equals(lot.auction)
                        && p.supply.equals(String.valueOf(lot.supply)) && p.line == lot.line)) {
                    // AB is the auction shown after openExtranet, so only other auctions have to
                    // be tapped.
                    if (!c.code.equals("AB")) {
                        tapText(R.id.extranet_auction_list, c.code);
                        awaitContent();
                    }
                    return lot;
                }
            }
        }
        throw new AssertionError("the stand-in has no waiting lot without pretakes left");
    }

    /**
     * Whether Picasso put a fetched image in the view; a failed fetch (the stand-in answers 403 to a
     * wrong SAS token, 404 to an unknown blob) leaves the error placeholder instead.
     */
    private static boolean loaded(ImageView view) {
        // Compares the class name as a string, so the test does not need Picasso's class itself.
        return view.getDrawable() != null && view.getDrawable().getClass().getName().equals("com.squareup.picasso.PicassoDrawable");
    }
}
