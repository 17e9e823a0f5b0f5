/*
 * Exercises the main screen's jobs through the real views after a login as jan, reading the State
 * that AppDriver.standIn() hands over to know what the screen should show. All helpers share the
 * main and state fields, so login() or loginAndAwaitRun() must run before text(), barItem() or the
 * clock helpers are used. Tests that change State (lot indexes, synchronised pairs, stored
 * orientation) do so before logging in and put the State back in a finally block. After each test,
 * AppDriver.tearDown ends the activities, connection and Session, so the next test begins fresh.
 */
package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.function.Supplier;

import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.standin.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The jobs of the main screen and its clock, driven through the real views after a login
 * as jan against the stand-in. The phone layout shows one clock, so clock 1 is the one used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ClockJobsTest {

    /**
     * Read by the tests to know what the screen must show; some tests also write to it before
     * logging in, so the app receives the changed queues or pairs.
     */
    private State state;
    /**
     * Null until a login helper sets it, so every view helper depends on a prior login.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Taken before any login, so a test can change the State before the app connects.
        state = AppDriver.standIn().state();
    }

    @After
    public void tearDown() {
        // Without this, activities, the connection and the Session would carry over into the next
        // test.
        AppDriver.tearDown();
    }

    /** Logs in as jan and waits until clock 1 shows the lot of its channel. */
    private State.Channel login() {
        // Goes through demo mode and then the login form, as AppDriver.login does.
        main = AppDriver.login("jan", "visser123");
        // A non-empty lot text is the sign that clock 1 has its channel data; the channel name is
        // read only after that.
        waitFor("a lot on clock 1", () -> text(R.id.current_ship).length() > 0, 10000);
        // Matched by prefix, since the shown name may carry more text after the channel's name.
        State.Channel ch = channelNamed(text(R.id.channel_name));
        assertTrue("clock 1 shows no channel: " + text(R.id.channel_name), ch != null);
        return ch;
    }

    /** The channel jan has chosen for clock 1 in Settings, else the stand-in's default for jan. */
    private int preferredChannel() {
        // Only the first stored value is used and it is trimmed before parsing, so " 3" gives 3.
        String[] stored = state.parametersOf("jan").get("PREFERENCE/CHANNEL");
        // With nothing stored, the first of jan's default channels is used.
        return stored != null ? Integer.parseInt(stored[0].trim()) : state.users.get("jan").defaultChannels[0];
    }

    private State.Channel channelNamed(String shown) {
        for (State.Channel c : state.channels) {
            // The first channel in state order whose name begins the shown text wins, so the order
            // of state.channels decides between names that are prefixes of one another.
            if (shown.startsWith(c.name)) {
                return c;
            }
        }
        // Null when no channel's name matches, as with the no-auction title.
        return null;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void waitFor(String what, Supplier<Boolean> condition, long timeoutMs) {
        // pumpUntil runs the looper in 10 ms steps; on timeout the error carries all visible text
        // of the screen.
        if (!AppDriver.pumpUntil(condition::get, timeoutMs)) {
            throw new AssertionError("no " + what + " on screen:\n" + AppDriver.screenText(main));
        }
    }

    /** The auction bar's items, by the short name they show. */
    private View barItem(String shortName) {
        RecyclerView bar = main.findViewById(R.id.auction_list);
        // Only children that are laid out are seen, so an item scrolled out of the bar gives null,
        // just as a missing item does.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            if (((TextView) item.findViewById(R.id.auction_code)).getText().toString().equals(shortName)) {
                return item;
            }
        }
        return null;
    }

    private String barText(String shortName) {
        View item = barItem(shortName);
        // An empty string instead of null lets contains-based waits keep failing until the item
        // appears.
        return item == null ? "" : AppDriver.screenText(item);
    }

    /** The clock's buy button: the plain layout that holds the price, channel, buyer and amount texts. */
    private ViewGroup buyButton() {
        return AppDriver.buyButton(main.findViewById(R.id.clock_circle_container));
    }

    /** The texts inside the buy button: 0 price, 1 price in own currency, 2 channel, 3 buyer, 4 amount bought. */
    private String clockText(int which) {
        // The index relies on the child order of the buy button listed above.
        return ((TextView) buyButton().getChildAt(which)).getText().toString();
    }

    private boolean clockRunning() {
        // The cast holds because the clock container is itself the Clock view.
        return ((nl.ralsavel.pefaclock.view.Clock) main.findViewById(R.id.clock_circle_container)).isRunning();
    }

    /** A finger on the buy button. */
    private void touchBuy() {
        AppDriver.touchBuy(main.findViewById(R.id.clock_circle_container));
    }

    /** Shows the channel on clock 1 by a tap on it in the auction bar and on "clock 1". */
    private void chooseInBar(State.Channel ch) {
        View item = barItem(ch.shortName);
        assertTrue(ch.shortName + " is not in the bar", item != null);
        // The first tap opens the item's clock choices; the pump lets them show before
        // select_clock_1 is tapped.
        item.findViewById(R.id.auction_container).performClick();
        AppDriver.pump(100);
        item.findViewById(R.id.select_clock_1).performClick();
        waitFor(ch.name + " on clock 1", () -> text(R.id.channel_name).startsWith(ch.name), 5000);
        State.Lot lot = ch.currentLot();
        // A channel with no current lot passes at once; otherwise the wait is for its vessel text.
        waitFor("its lot", () -> lot == null || text(R.id.current_ship).startsWith(lot.vessel), 5000);
    }

    /**
     * Logs in and brings a channel whose lot can be bought in whole boxes (no special lot, boxes left,
     * a price within the budget of buyer 101) onto clock 1, then waits until its clock runs.
     */
    private State.Channel loginAndAwaitRun() {
        // If the channel already on clock 1 qualifies, it is kept, which avoids a switch through
        // the bar.
        State.Channel shown = login();
        State.Buyer buyer = state.buyers.get(101);
        State.Channel pick = null;
        for (State.Channel c : state.channels) {
            State.Lot lot = c.currentLot();
            // A lot qualifies if it is not special and has more boxes left than its minimum
            // taking, so that minTaking + 1 boxes can be bought. The cost of that many boxes at
            // the start price must also be below buyer 101's budget: start 2.00, 20 kg a box and
            // minimum 5 gives 2.00 * 20 * 6 = 240.
            if (lot != null && !lot.special() && lot.remaining > lot.minTaking
                    && lot.startPrice * lot.weightPerBox * (lot.minTaking + 1) < buyer.budget && (pick == null || c == shown)) {
                // The result is the first qualifying channel, or the shown channel if it qualifies
                // too.
                pick = c;
            }
        }
        assertTrue("the stand-in has no lot left to buy", pick != null);
        if (pick != shown) {
            chooseInBar(pick);
        }
        waitFor("a clock run", this::clockRunning, 10000);
        return pick;
    }

    /** Stops the running clock, waits for the stand-in's decision and the calculator. */
    private void buyAndAwaitCalculator() {
        touchBuy();
        // button_ok exists only once the calculator opens, so finding it marks that the stop was
        // accepted.
        waitFor("the calculator", () -> main.findViewById(R.id.button_ok) != null, 5000);
    }

    private static String price(float p) {
        // Locale.ROOT keeps a dot as the separator, so 2.5 gives "2.50", matching the screen text.
        return String.format(Locale.ROOT, "%.2f", p);
    }

    @Test
    public void messagesOfTypeSAppearInTheListWithTheUnreadCount() {
        login();
        // The count is captured first, so the wait detects a change rather than a fixed value.
        String count = text(R.id.message_icon_text);
        AppDriver.standIn().sendMessage("AB", "Lot 1001 delayed");
        waitFor("the new message count", () -> !text(R.id.message_icon_text).equals(count), 5000);
        // The count must have grown by exactly one.
        assertEquals(String.valueOf(Integer.parseInt(count) + 1), text(R.id.message_icon_text));

        main.findViewById(R.id.message_icon).performClick();
        AppDriver.pump(200);
        View list = main.findViewById(R.id.message_list_container);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(AppDriver.screenText(list), AppDriver.screenText(list).contains("Lot 1001 delayed"));

        // Closing the list marks the messages read.
        main.findViewById(R.id.message_icon).performClick();
        AppDriver.pump(100);
        // Closing the list brings the counter back to "0".
        assertEquals("0", text(R.id.message_icon_text));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void auctionBarShowsTheFreeChannelsWithTheirLotRunningStateAndLastPrice() {
        State.Channel shown = loginAndAwaitRun();
        assertTrue("the channel on the clock is also in the bar", barItem(shown.shortName) == null);
        State.Channel free = null;
        for (State.Channel c : state.channels) {
            State.Lot lot = c.currentLot();
            if (c != shown && lot != null) {
                String item = barText(c.shortName);
                // Each free channel's bar item shows its vessel, its size set off by spaces, and a
                // weight in kg.
                assertTrue(item, item.contains(lot.vessel));
                assertTrue(item, item.contains(" " + lot.size + " "));
                assertTrue(item, item.contains(" kg"));
                // free ends up as the last such channel in state order.
                free = c;
            }
        }
        State.Channel other = free;
        // A run on that channel should turn its bar item to the localised running label.
        AppDriver.standIn().startRun(other.number);
        String running = main.getString(R.string.auction_running);
        waitFor("the running state", () -> barText(other.shortName).contains(running), 5000);

        // A stop on the clock's channel, then that channel back in the bar with its last price.
        buyAndAwaitCalculator();
        // The stop price is read before the clock is switched to another channel.
        String stopped = clockText(0);
        // Putting the other channel on clock 1 sends the shown one back to the bar, where it must
        // now carry the stop price.
        chooseInBar(other);
        waitFor("the last price", () -> barText(shown.shortName).contains(stopped), 5000);
    }

    /** On a tablet in landscape: a channel to clock 3, and a synchronised pair onto clocks 1 and 2. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletChannelsGoToClockThreeAndSynchronisedPairsToNeighbouringClocks() {
        // Set before login so the app receives the pairs when it connects; the finally block
        // clears them for later tests.
        state.synchronisedPairs = "0203;";
        try {
            // the orientation a tablet user chose in Settings
            new SecurePreferences(org.robolectric.RuntimeEnvironment.getApplication(), Constants.PEFA_PREFERENCES, Constants.PEFA_PREFERENCES_KEY, true)
                    .put(Constants.ORIENTATION, Constants.ORIENTATION_LANDSCAPE);
            // Stored before login, so MainActivity opens in landscape with three clocks.
            main = AppDriver.login("jan", "visser123");
            State.Channel alpha = state.channel("AB"), beta = state.channel("CD"), gamma = state.channel("EF");
            waitFor("channels on clocks 1 and 2", () -> clockChannel(1).startsWith(alpha.name)
                    && clockChannel(2).startsWith(beta.name), 10000);

            // Gamma is the secondary of the pair Beta-Gamma: it goes to clock 2, Beta to clock 1.
            barItem(gamma.shortName).findViewById(R.id.auction_container).performClick();
            AppDriver.pump(100);
            // The pair choice fills clocks 1 and 2 together.
            barItem(gamma.shortName).findViewById(R.id.select_clock_1_2).performClick();
            waitFor("the pair on clocks 1 and 2", () -> clockChannel(1).startsWith(beta.name)
                    && clockChannel(2).startsWith(gamma.name), 5000);

            // Alpha, pushed off clock 1 by the pair, has to be back in the bar before it can be
            // sent to clock 3.
            waitFor("alpha back in the bar", () -> barItem(alpha.shortName) != null, 5000);
            barItem(alpha.shortName).findViewById(R.id.auction_container).performClick();
            AppDriver.pump(100);
            barItem(alpha.shortName).findViewById(R.id.select_clock_3).performClick();
            waitFor(alpha.name + " on clock 3", () -> clockChannel(3).startsWith(alpha.name), 5000);
        } finally {
            state.synchronisedPairs = "";
        }
    }

    private String clockChannel(int clock) {
        // Any clock number other than 1 or 2 maps to the third container.
        int container = clock == 1 ? R.id.fragment_container1 : clock == 2 ? R.id.fragment_container2 : R.id.fragment_container3;
        TextView name = main.findViewById(container).findViewById(R.id.channel_name);
        // Empty while a container has no clock view yet, so waits just retry.
        return name == null ? "" : name.getText().toString();
    }

    @Test
    public void channelsGoToTheClockFromTheBarAndTheListAndNoAuctionClearsIt() {
        State.Channel start = login();
        int preferred = preferredChannel();
        // After login the app shows clock 1 on the preferred channel.
        assertEquals(preferred, start.number);

        // fromBar is the first channel other than start and fromList the last; they differ only
        // when there are at least three channels.
        State.Channel fromBar = null, fromList = null;
        for (State.Channel c : state.channels) {
            if (c != start) {
                if (fromBar == null) {
                    fromBar = c;
                } else {
                    fromList = c;
                }
            }
        }
        chooseInBar(fromBar);
        State.Channel taken = fromBar;
        // The bar lists only channels not on a clock, so the chosen one leaves it and the old one
        // returns.
        waitFor("the new channel leaves the bar", () -> barItem(taken.shortName) == null, 2000);
        assertTrue("the old channel is not back in the bar", barItem(start.shortName) != null);

        State.Channel listed = fromList;
        main.findViewById(R.id.channel_name).performClick();
        AppDriver.pump(200);
        android.widget.ListView list = main.findViewById(R.id.auctions);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches only when its trimmed text equals the channel name exactly.
            if (AppDriver.screenText(list.getChildAt(i)).trim().equals(listed.name)) {
                row = list.getChildAt(i);
            }
        }
        assertTrue(AppDriver.screenText(list), row != null);
        row.performClick();
        waitFor(listed.name + " on clock 1", () -> text(R.id.channel_name).startsWith(listed.name), 5000);

        main.findViewById(R.id.channel_name).performClick();
        AppDriver.pump(200);
        android.widget.ListView again = main.findViewById(R.id.auctions);
        // The list's last row is taken as the entry that clears the clock.
        again.getChildAt(again.getChildCount() - 1).performClick();
        // The expected title is label 929's translation in the Session, or "?" if none.
        String noAuction = Session.getInstance().getLabelTranslation(929, "?");
        waitFor("no auction", () -> text(R.id.channel_name).equals(noAuction) && text(R.id.current_ship).isEmpty(), 5000);
        // The extra pump lets the change reach the server before its client list is checked.
        AppDriver.pump(300);
        for (nl.ralsavel.pefaclock.standin.ClockServer.Client c : state.clients) {
            if ("jan".equals(c.login)) {
                // jan's connection must hold no channel for clock 1.
                assertTrue("the stand-in still sends clock 1 a channel", c.clocks.get(1) == null);
            }
        }
    }

    @Test
    public void clockShowsTheLotItsUpcomingLotsVesselsAndSpecialBoxes() {
        State.Channel ch = login();
        State.Lot lot = ch.currentLot();
        // The upcoming vessels include the current lot's vessel, which marks that the list has
        // arrived.
        waitFor("the upcoming vessels", () -> text(R.id.upcoming_ships).contains(lot.vessel), 5000);
        assertTrue(text(R.id.current_ship), text(R.id.current_ship).startsWith(lot.vessel + " "));
        assertTrue(text(R.id.current_ship), text(R.id.current_ship).toLowerCase(Locale.ROOT).endsWith(lot.vesselName.toLowerCase(Locale.ROOT)));
        assertTrue(text(R.id.size_code), text(R.id.size_code).startsWith(lot.size + " "));
        assertEquals(String.valueOf(lot.remaining), text(R.id.boxes));
        // The minimum taking is shown as at least 1, so a minimum of 0 shows "1".
        assertEquals(String.valueOf(Math.max(lot.minTaking, 1)), text(R.id.min_taking));
        // One decimal with a dot, for example 12.5 for a weight of 12.5.
        assertTrue(text(R.id.weight_per_box), text(R.id.weight_per_box).startsWith(String.format(Locale.ROOT, "%.1f", lot.weightPerBox)));
        assertTrue(text(R.id.quality), text(R.id.quality).length() > 2);
        assertTrue(text(R.id.message1), text(R.id.message1).length() > 0);
        // The certificate line is checked only for lots that have one.
        if (!lot.certificate.isEmpty()) {
            assertTrue(AppDriver.screenText(main), AppDriver.screenText(main).contains("MSC certified"));
        }
        for (State.Channel other : state.channels) {
            // The upcoming vessels cover every channel's lots from its current one on, not only
            // this channel's.
            for (int i = other.current; i < other.lots.size(); i++) {
                assertTrue(other.lots.get(i).vessel, text(R.id.upcoming_ships).contains(other.lots.get(i).vessel));
            }
        }
        RecyclerView upcoming = main.findViewById(R.id.upcoming_lots_list);
        String rows = AppDriver.screenText(upcoming);
        // Only the next two lots after the current one are checked, by their box counts.
        for (int i = ch.current + 1; i < ch.lots.size() && i < ch.current + 3; i++) {
            assertTrue(rows, rows.contains(String.valueOf(ch.lots.get(i).remaining)));
        }

        // A special lot's boxes, as the auction master sends them.
        AppDriver.standIn().sendMasterMessage(ch.number, "L", "LA]LB;1;1;24.0;" + lot.vessel + ";Y;0.0]LB;2;0;0.0;"
                + lot.vessel + ";N;4.0]LE");
        // Only the start of message1 is compared.
        waitFor("the special boxes", () -> text(R.id.message1).startsWith("24.0 kg / 4.0 kg"), 5000);
    }

    @Test
    public void theLastLotLeftShowsItsVesselAsTheNextVessel() {
        int preferred = preferredChannel();
        // The current indexes are saved so the finally block can restore every channel.
        int[] current = new int[state.channels.size()];
        try {
            // every queue is done but for the last lot of jan's channel
            for (int i = 0; i < current.length; i++) {
                State.Channel c = state.channels.get(i);
                current[i] = c.current;
                // An index of lots.size() - 1 leaves only the last lot; lots.size() leaves the
                // channel with no lots ahead.
                c.current = c.number == preferred ? c.lots.size() - 1 : c.lots.size();
            }
            State.Channel ch = login();
            State.Lot lot = ch.currentLot();
            // equals rather than contains, since this must be the only vessel listed.
            waitFor("the last vessel", () -> text(R.id.upcoming_ships).equals(lot.vessel), 5000);
        } finally {
            for (int i = 0; i < current.length; i++) {
                state.channels.get(i).current = current[i];
            }
        }
    }

    @Test
    public void clockRunsDownWithTheStandInsRun() {
        State.Channel ch = loginAndAwaitRun();
        State.Lot lot = ch.currentLot();
        String first = clockText(0);
        // The price text is a number, a space and the currency, so the part before the first space
        // is parsed.
        float start = Float.parseFloat(first.split(" ")[0]);
        // The 0.001 margin absorbs float rounding against the start price.
        assertTrue(first, start <= lot.startPrice + 0.001f);
        assertTrue(first, first.endsWith(ch.currency));
        // t0 is taken before the wait, so ms covers all the time observed.
        long t0 = System.currentTimeMillis();
        waitFor("a lower price", () -> !clockText(0).equals(first), 3000);
        AppDriver.pump(1000);
        float later = Float.parseFloat(clockText(0).split(" ")[0]);
        long ms = System.currentTimeMillis() - t0;
        // 0.05 a step every 100 ms (the stand-in's stepDelay 10), after a start delay of 1 s.
        float steps = (start - later) / 0.05f;
        // At least 8 steps must have passed, and no more than one per 100 ms plus 2: 1300 ms seen
        // allows at most 15.
        assertTrue(first + " -> " + later + " in " + ms + " ms", steps >= 8 && steps <= (ms - 0) / 100f + 2);
        // The drop must be a whole number of 0.05 steps: 0.45 gives 9.00 steps, 900 % 100 = 0.
        assertEquals(0, Math.round(steps * 100) % 100);
    }

    @Test
    public void buyingStopsTheClockOpensTheCalculatorAndBooksTheBoxes() {
        State.Channel ch = loginAndAwaitRun();
        State.Lot lot = ch.currentLot();
        int before = state.transactions.size();
        int remaining = lot.remaining;
        buyAndAwaitCalculator();
        // After a stop, the buyer text shows who stopped the clock.
        assertTrue(clockText(3), clockText(3).startsWith("Jan Visser"));
        assertTrue("the clock still runs", !clockRunning());

        int boxes = lot.minTaking + 1;
        // Max, CE and then min must leave exactly the minimum taking; CE clears it again before
        // the digit is typed.
        main.findViewById(R.id.button_max).performClick();
        main.findViewById(R.id.button_ce).performClick();
        main.findViewById(R.id.button_min).performClick();
        assertEquals(String.valueOf(lot.minTaking), text(R.id.selected_amount_of_boxes));
        main.findViewById(R.id.button_ce).performClick();
        // The digit button is looked up by the name "number" + boxes, so boxes must have such a
        // button.
        main.findViewById(main.getResources().getIdentifier("number" + boxes, "id", main.getPackageName())).performClick();
        main.findViewById(R.id.button_ok).performClick();

        waitFor("the bought boxes", () -> clockText(4).equals(String.valueOf(boxes)), 5000);
        assertEquals(String.valueOf(remaining - boxes), text(R.id.boxes));
        // Exactly one new transaction, booked for buyer 101 with the chosen boxes.
        assertEquals(before + 1, state.transactions.size());
        State.Transaction t = state.transactions.get(state.transactions.size() - 1);
        assertEquals(101, t.buyer);
        assertEquals(boxes, t.boxes);
        assertEquals(remaining - boxes, lot.remaining);
    }

    @Test
    public void buyerListSwitchesTheActiveBuyerAndShowsItsBudget() {
        State.Channel ch = login();
        State.Channel ab = state.channel("AB");
        if (ch != ab) {
            chooseInBar(ab);
        }
        // On AB, the first allowed buyer is 101.
        waitFor("the first allowed buyer", () -> text(R.id.buyer_id).endsWith("101"), 5000);
        main.findViewById(R.id.buyer_button).performClick();
        AppDriver.pump(200);
        android.widget.ListView list = main.findViewById(R.id.buyers);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title.getText().toString().equals("102")) {
                // The row is matched by its title "102", and the tap goes to that title view.
                row = title;
            }
        }
        assertTrue(AppDriver.screenText(list), row != null);
        row.performClick();
        State.Buyer b = state.buyers.get(102);
        waitFor("the budget of buyer 102", () -> text(R.id.buyer_id).startsWith(b.name + " (" + b.homeAuction + "): "
                + (int) (b.budget / b.limit * 100) + "%"), 5000);
        assertTrue(text(R.id.buyer_id), text(R.id.buyer_id).endsWith(b.currency + " 102"));
        // After 2.2 s, the text falls back to the buyer number alone.
        AppDriver.pump(2200);
        assertEquals("102", text(R.id.buyer_id).trim());
    }

    @Test
    public void buyingWhilePassiveIsRefusedWithTheCodesMessage() {
        loginAndAwaitRun();
        main.findViewById(R.id.user_mode_layout).performClick();
        // The mode text must equal label 875's translation.
        String passive = Session.getInstance().getLabelTranslation(875, "?");
        assertEquals(passive, text(R.id.user_mode_text));
        touchBuy();
        // The buyer field shows the mode label instead of a buyer.
        assertEquals(passive, clockText(3));
        // clockRunning must still be true: a passive touch does not stop the clock.
        assertTrue("the clock stopped", clockRunning());
    }

    @Test
    public void boxesBelowTheMinimumTakingAreNotBought() {
        State.Channel ch = loginAndAwaitRun();
        State.Lot lot = ch.currentLot();
        int before = state.transactions.size();
        int remaining = lot.remaining;
        buyAndAwaitCalculator();
        // One digit below the minimum taking, looked up by name as "number" + (minTaking - 1).
        main.findViewById(main.getResources().getIdentifier("number" + (lot.minTaking - 1), "id", main.getPackageName())).performClick();
        main.findViewById(R.id.button_ok).performClick();
        // The calculator sends 0 boxes, so the stand-in books nothing and runs the lot again.
        waitFor("the next run", this::clockRunning, 5000);
        assertEquals(before, state.transactions.size());
        assertEquals(remaining, lot.remaining);
        assertEquals(String.valueOf(remaining), text(R.id.boxes));
        // The amount bought stays empty because nothing was booked.
        assertEquals("", clockText(4));
    }

    @Test
    public void transactionListShowsTheOwnTransactionsOfTheChannel() {
        State.Channel ch = loginAndAwaitRun();
        State.Lot lot = ch.currentLot();
        buyAndAwaitCalculator();
        main.findViewById(R.id.button_min).performClick();
        main.findViewById(R.id.button_ok).performClick();
        // Any non-empty amount will do, since the minimum was chosen.
        waitFor("the bought boxes", () -> clockText(4).length() > 0, 5000);

        main.findViewById(R.id.toggle_auctions_transactions).performClick();
        AppDriver.pump(200);
        assertEquals(View.GONE, main.findViewById(R.id.auction_list_container).getVisibility());
        RecyclerView list = main.findViewById(R.id.transaction_list);
        // The list is shown by giving it a positive height; a height of 0 hides it again.
        assertTrue("the list has no height", list.getLayoutParams().height > 0);
        State.Transaction t = state.transactions.get(state.transactions.size() - 1);
        // The first child is checked as the newest transaction's row.
        String row = AppDriver.screenText(list.getChildAt(0));
        assertTrue(row, row.contains(lot.vessel));
        assertTrue(row, row.contains(price(t.price)));
        assertTrue(row, row.contains("Jan Visser"));
        assertTrue(row, row.contains(String.valueOf(t.boxes)));

        main.findViewById(R.id.toggle_auctions_transactions).performClick();
        AppDriver.pump(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.auction_list_container).getVisibility());
        assertEquals(0, list.getLayoutParams().height);
    }

    @Test
    public void trendAreaSwitchesBetweenTrendAndLastPrice() {
        State.Channel ch = login();
        State.Lot lot = ch.currentLot();
        float last = 0;
        // The last transaction in list order with the lot's species sets the expected price; with
        // none it stays 0, shown as "0.00".
        for (State.Transaction t : state.transactionsOn(ch.code)) {
            if (t.species.equals(lot.species)) {
                last = t.price;
            }
        }
        String[] layout = state.parametersOf("jan").get("LAYOUT/SHOW_LASTPRICE");
        // Only a stored "NO" puts the trend first; otherwise the last price shows at the start.
        boolean trendFirst = layout != null && layout[0].equals("NO");
        String lastPrice = price(last) + " " + ch.currency;
        assertEquals(trendFirst ? "" : lastPrice, text(R.id.last_price));
        // Each tap swaps the area between trend and last price.
        main.findViewById(R.id.trend_container).performClick();
        assertEquals(trendFirst ? lastPrice : "", text(R.id.last_price));
        main.findViewById(R.id.trend_container).performClick();
        assertEquals(trendFirst ? "" : lastPrice, text(R.id.last_price));
    }
}
