/*
 * Runs one auction clock screen. It subscribes this clock slot to a channel over TCP and takes
 * lot, clock-run, stop, buyer, transaction and message events from EventBus. It renders them into
 * the Clock view, the lot panels, the trend section, three info bars and the transaction list.
 * Every handler first compares the event's routing clock number with clockNumber, so several
 * instances can share one bus. Handlers for runs, upcoming lots and transactions read currentLot,
 * so they rely on a CurrentLot event for this clock having arrived first. Stops go through
 * clockStopped to the server, whose decision and registration events then update the screen.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.controller.TransactionListAdapter;
import nl.ralsavel.pefaclock.controller.UpcomingLotAdapter;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.AuctionMasterMessage;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.ChangedChannel;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ClockData;
import nl.ralsavel.pefaclock.model.entities.ConnectionEvent;
import nl.ralsavel.pefaclock.model.entities.CurrentLot;
import nl.ralsavel.pefaclock.model.entities.DynamicBarInfo;
import nl.ralsavel.pefaclock.model.entities.DynamicTranslationParameterData;
import nl.ralsavel.pefaclock.model.entities.LotBox;
import nl.ralsavel.pefaclock.model.entities.ReceivedUpcomingVessels;
import nl.ralsavel.pefaclock.model.entities.Routing;
import nl.ralsavel.pefaclock.model.entities.Size;
import nl.ralsavel.pefaclock.model.entities.StaticTranslationsParameterData;
import nl.ralsavel.pefaclock.model.entities.StopClockData;
import nl.ralsavel.pefaclock.model.entities.Theme;
import nl.ralsavel.pefaclock.model.entities.Transaction;
import nl.ralsavel.pefaclock.model.entities.TransactionDecision;
import nl.ralsavel.pefaclock.model.entities.TransactionRegistered;
import nl.ralsavel.pefaclock.model.entities.UpcomingLot;
import nl.ralsavel.pefaclock.model.entities.UserMode;
import nl.ralsavel.pefaclock.view.Clock;
import nl.ralsavel.pefaclock.view.LedView;
import nl.ralsavel.pefaclock.view.TriangleLedView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One fragment per clock slot. It is the click listener for the buyer button, the channel name and
 * the trend container, and it is the Clock's run listener, so the view reports stops back through
 * clockStopped.
 */
public class ClockFragment extends Fragment implements View.OnClickListener, Clock.ClockRunListener {

    /**
     * Custom clock view; it receives run data through start, and its touch and stop callbacks are
     * wired to this fragment in onCreateView.
     */
    private Clock clock;
    /**
     * Starts as an empty Channel rather than null and is replaced with a fresh Channel on
     * unsubscribe, so most code calls it without null checks; translateLabels treats channel
     * number 0 as "no channel".
     */
    private Channel activeChannel = new Channel();
    /**
     * Slot number read from the fragment arguments; it is compared with each event's routing clock
     * number and written as the two-digit "#%02d#" suffix of every TCP message this fragment
     * sends.
     */
    private int clockNumber;
    private TextView channel;
    private TextView buyer;
    private TextView buyerSwitchIcon;
    private TextView upcomingVessels;
    private TextView nextVesselsLabel;
    private TextView upcomingLotArticleLabel;
    private TextView upcomingLotCalibreLabel;
    private TextView upcomingLotQualityLabel;
    private TextView upcomingLotBoxesLabel;
    private TextView upcomingLotWeightLabel;
    private TextView upcomingLotCertificateLabel;
    private TextView trendLabel;
    private TextView currentLotBoxWeightLabel;
    private TextView currentLotBoxesLabel;
    private TextView currentLotRestLabel;
    private TextView currentLotTotalWeightLabel;
    private TextView currentLotQualityLabel;
    private TextView supplyLabel;
    private TextView minTakingLabel;
    private TextView minTaking;
    private TextView transactionVesselLabel;
    private TextView transactionArticleLabel;
    private TextView transactionBoxesLabel;
    private TextView transactionWeightLabel;
    private TextView transactionPriceLabel;
    private TextView transactionLocalPriceLabel;
    private TextView transactionBuyerLabel;
    private TextView speciesNameLatin;
    private TextView speciesOriginSea;
    private TextView supply;
    private TextView currentShip;
    private TextView speciesName;
    private TextView fishingLocation;
    private TextView sizeCode;
    private TextView daysAtSea;
    private TextView currentLotCodes;
    private TextView weightPerBox;
    private TextView boxes;
    private TextView rest;
    private TextView totalWeight;
    private TextView quality;
    private RelativeLayout currentLotDetailedInfoSegment1;
    private RelativeLayout currentLotDetailedInfoSegment2;
    private RelativeLayout currentLotDetailedInfoSegment3;
    private RelativeLayout currentLotDetailedInfoSegment4;
    private RelativeLayout currentLotDetailedInfoSegment5;
    private TextView vesselScrollIndicatorStart;
    private TextView vesselScrollIndicatorEnd;
    private HorizontalScrollView upcomingVesselsScrollView;
    private RecyclerView upcomingLotsList;
    private UpcomingLotAdapter upcomingLotAdapter;
    private RelativeLayout trendContainer;
    private TextView lastPrice;
    private TextView price1;
    private TextView price2;
    private TextView price3;
    private TextView price4;
    private TextView vessel1;
    private TextView vessel2;
    private TextView vessel3;
    private TextView vessel4;
    private TriangleLedView trendIndicator1;
    private TriangleLedView trendIndicator2;
    private TriangleLedView trendIndicator3;
    private TriangleLedView trendIndicator4;
    /**
     * Selects which price panel showTrendInfo fills; a tap on the trend container advances it with
     * PriceSectionType.next.
     */
    private PriceSectionType currentPriceSectionType;
    private RecyclerView transactionList;
    private TransactionListAdapter transactionListAdapter;
    private LinearLayout transactionListHeader;
    private TextView message1;
    private TextView message2;
    private TextView message3;
    private LedView message1Led;
    private LedView message2Led;
    private LedView message3Led;
    private View overallProgress;
    private View speciesProgress;
    /**
     * Allowed buyers of the active channel, loaded in onCurrentLotEvent. More than one makes the
     * buyer button open the picker, and an empty list makes onBuyerClicked do nothing.
     */
    private ArrayList<Buyer> buyers = new ArrayList<>();
    /**
     * Selected buyer number, 0 when none; the touch handler will not stop a running clock while it
     * is 0 or below.
     */
    private int activeBuyer;
    /**
     * String copies of the allowed buyer numbers for MainActivity's buyer picker; rebuilt only
     * when the buyers list is non-empty, so an empty list keeps the previous array.
     */
    private String[] buyerNumbers;
    /**
     * Last lot received for this clock; null until the first CurrentLot event, and several
     * handlers read it without a null check.
     */
    private CurrentLot currentLot;
    /**
     * Boxes of a special lot, gathered from LotBox events and LOTINFO master messages and emptied
     * by clearCurrentLotData.
     */
    private ArrayList<LotBox> specialLotBoxes;
    /**
     * Main-thread handler that only delays hiding the buyer budget text; its pending callbacks are
     * cancelled before each new budget display.
     */
    private Handler buyerPrivacyHandler;
    private RelativeLayout buyerButton;
    /**
     * Remaining supply weight of the same article; seeded from the lot and reduced by the bought
     * weight of each registered transaction.
     */
    private float currentSupplyWeight;
    /**
     * Parameters of the latest clock run. Its price decimals feed the stop message and the
     * calculator, and the formatting code falls back to 2 decimals where this may still be null.
     */
    private ClockData clockData;
    /**
     * Kept only for multi-transaction clients on channels that allow it, and handed to the
     * calculator after a later registered transaction.
     */
    private TransactionDecision transactionDecision;
    /**
     * Running time sent in the last stop message; onTransactionDecisionEvent compares the decision
     * timer with it exactly to decide whether this client opens the calculator.
     */
    private float runningTime;
    /**
     * Counter from the latest stop-clock event. clockStopped sends it plus one as the running time
     * when the clock stopped below the intervention price.
     */
    private int interventionCounter;
    /**
     * Number of runs from the latest clock-run event, echoed in stop messages and passed to the
     * calculator.
     */
    private int clockRunCounter;
    /**
     * Settings of the current auction. They are replaced on an auction change, a channel change or
     * a matching AuctionSettings event, and onBuyerClicked writes them back through Session.
     */
    private AuctionSettings auctionSettings = new AuctionSettings();

    /**
     * Stores the slot number under the "clockNumber" key, which onCreateView reads back, so an
     * instance needs that argument to work.
     */
    public static ClockFragment newInstance(int clockNumber) {
        ClockFragment clockFragment = new ClockFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("clockNumber", clockNumber);
        clockFragment.setArguments(bundle);
        return clockFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds and wires every view, registers the listeners, schedules the default channel
        // subscription and registers with EventBus last. Because registration comes after every
        // view field is assigned, no handler of this fragment runs against unset views.
        View view = inflater.inflate(R.layout.fragment_clock, container, false);
        // Created with the no-argument constructor on the main thread, so it is bound to the main
        // Looper and its posted hide callbacks run there.
        buyerPrivacyHandler = new Handler();

        // Get the clocknumber.
        clockNumber = getArguments().getInt("clockNumber");
        Log.e("clockFragment", "onCreateView: " + clockNumber);
        // Setup clock.
        clock = view.findViewById(R.id.clock_circle_container);
        clock.setListener(this);
        // A press on the clock face is consumed on ACTION_DOWN. The clock is stopped only when it
        // is running, the session user mode and the activity's current mode are both ACTIVE, a
        // channel is set and a buyer is selected. Otherwise a running clock shows label
        // translation 875 for a mode problem or 898 for a missing buyer.
        clock.setOnClockTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true claims the press even when nothing happens; every other action
                // returns false and is passed on.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Stop clock
                    if (clock.isRunning() && Session.getInstance().getUserMode() == UserMode.Mode.ACTIVE && ((MainActivity) getActivity()).getCurrentUserMode() == UserMode.Mode.ACTIVE && activeChannel != null && activeBuyer > 0) {
                        // The view is stopped before its current price is read, and that price
                        // goes to clockStopped with userStopped set, which sends the stop message
                        // to the server.
                        clock.stop();
                        clockStopped(clock.getCurrentPrice(), true);
                    } else if (clock.isRunning() && (Session.getInstance().getUserMode() != UserMode.Mode.ACTIVE || ((MainActivity) getActivity()).getCurrentUserMode() != UserMode.Mode.ACTIVE)) {
                        clock.showError(Session.getInstance().getLabelTranslation(875, ""));
                    } else if (clock.isRunning() && activeBuyer <= 0) {
                        clock.showError(Session.getInstance().getLabelTranslation(898, ""));
                    }
                    return true;
                }
                return false;
            }
        });
        // The height comes from the clock view itself, and the rule places the clock above
        // message1_container, so that id must exist in fragment_clock.
        RelativeLayout.LayoutParams clockLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, clock.getClockHeight());
        clockLayout.addRule(RelativeLayout.ABOVE, R.id.message1_container);
        clock.setLayoutParams(clockLayout);

        // Setup views.
        channel = view.findViewById(R.id.channel_name);
        channel.setOnClickListener(this);

        buyer = view.findViewById(R.id.buyer_id);

        buyerButton = view.findViewById(R.id.buyer_button);
        buyerButton.setOnClickListener(this);

        buyerSwitchIcon = view.findViewById(R.id.buyer_switch_icon);

        nextVesselsLabel = view.findViewById(R.id.upcoming_ships_description);
        upcomingLotArticleLabel = view.findViewById(R.id.upcoming_lot_article_name);
        upcomingLotCalibreLabel = view.findViewById(R.id.upcoming_lot_calibre);
        upcomingLotQualityLabel = view.findViewById(R.id.upcoming_lot_quality);
        upcomingLotBoxesLabel = view.findViewById(R.id.upcoming_lot_number_of_boxes);
        upcomingLotWeightLabel = view.findViewById(R.id.upcoming_lot_total_weight);
        upcomingLotCertificateLabel = view.findViewById(R.id.upcoming_lot_certificate);
        trendLabel = view.findViewById(R.id.trend_title);
        currentLotBoxWeightLabel = view.findViewById(R.id.weight_per_box_description);
        currentLotBoxesLabel = view.findViewById(R.id.boxes_description);
        currentLotRestLabel = view.findViewById(R.id.rest_description);
        currentLotTotalWeightLabel = view.findViewById(R.id.weight_description);
        currentLotQualityLabel = view.findViewById(R.id.quality_description);
        supplyLabel = view.findViewById(R.id.supply_description);
        minTakingLabel = view.findViewById(R.id.min_taking_description);
        transactionVesselLabel = view.findViewById(R.id.transaction_vessel_description);
        transactionArticleLabel = view.findViewById(R.id.transaction_article_and_calibre_description);
        transactionBoxesLabel = view.findViewById(R.id.transaction_boxes_description);
        transactionWeightLabel = view.findViewById(R.id.transaction_weight_description);
        transactionPriceLabel = view.findViewById(R.id.transaction_price_description);
        transactionLocalPriceLabel = view.findViewById(R.id.transaction_local_price_description);
        transactionBuyerLabel = view.findViewById(R.id.transaction_buyer_description);

        // Runs as soon as the label views are found. It may also write the channel placeholder,
        // because it tests activeChannel's channel number against 0.
        translateLabels();

        minTaking = view.findViewById(R.id.min_taking);

        speciesNameLatin = view.findViewById(R.id.species_name_latin);
        speciesOriginSea = view.findViewById(R.id.species_origin_sea);
        supply = view.findViewById(R.id.supply);

        currentShip = view.findViewById(R.id.current_ship);
        speciesName = view.findViewById(R.id.species_name);
        fishingLocation = view.findViewById(R.id.fishing_location);
        sizeCode = view.findViewById(R.id.size_code);
        daysAtSea = view.findViewById(R.id.days_at_sea);

        currentLotCodes = view.findViewById(R.id.current_lot_codes);

        weightPerBox = view.findViewById(R.id.weight_per_box);
        boxes = view.findViewById(R.id.boxes);
        rest = view.findViewById(R.id.rest);
        totalWeight = view.findViewById(R.id.weight);
        quality = view.findViewById(R.id.quality);

        currentLotDetailedInfoSegment1 = view.findViewById(R.id.current_lot_detailed_info_segment_1);
        currentLotDetailedInfoSegment2 = view.findViewById(R.id.current_lot_detailed_info_segment_2);
        currentLotDetailedInfoSegment3 = view.findViewById(R.id.current_lot_detailed_info_segment_3);
        currentLotDetailedInfoSegment4 = view.findViewById(R.id.current_lot_detailed_info_segment_4);
        currentLotDetailedInfoSegment5 = view.findViewById(R.id.current_lot_detailed_info_segment_5);

        upcomingVessels = view.findViewById(R.id.upcoming_ships);
        upcomingVesselsScrollView = view.findViewById(R.id.upcoming_vessels_scrollview);
        vesselScrollIndicatorStart = view.findViewById(R.id.scroll_indicator_start);
        vesselScrollIndicatorEnd = view.findViewById(R.id.scroll_indicator_end);

        // Reverse layout puts adapter position 0 at the bottom, which is why
        // onUpcomingVesselsReceived scrolls to position 0.
        LinearLayoutManager upcomingLotsManager = new LinearLayoutManager(getActivity());
        upcomingLotsManager.setReverseLayout(true);
        // The adapter starts without data and is filled through addLot as UpcomingLot events
        // arrive.
        upcomingLotAdapter = new UpcomingLotAdapter(null, getActivity());
        upcomingLotsList = view.findViewById(R.id.upcoming_lots_list);
        upcomingLotsList.setLayoutManager(upcomingLotsManager);
        upcomingLotsList.setAdapter(upcomingLotAdapter);

        // The starting panel follows the session's show-last-price setting; taps on the trend
        // container then alternate between the two panels.
        if(Session.getInstance().isShowLastPrice()) {
            currentPriceSectionType = PriceSectionType.LAST_PRICE;
        } else {
            currentPriceSectionType = PriceSectionType.PRICE_TREND;
        }

        trendContainer = view.findViewById(R.id.trend_container);
        trendContainer.setOnClickListener(this);

        lastPrice = view.findViewById(R.id.last_price);

        price1 = view.findViewById(R.id.price1);
        price2 = view.findViewById(R.id.price2);
        price3 = view.findViewById(R.id.price3);
        price4 = view.findViewById(R.id.price4);

        vessel1 = view.findViewById(R.id.vessel1);
        vessel2 = view.findViewById(R.id.vessel2);
        vessel3 = view.findViewById(R.id.vessel3);
        vessel4 = view.findViewById(R.id.vessel4);
        trendIndicator1 = view.findViewById(R.id.trend_indicator1);
        trendIndicator2 = view.findViewById(R.id.trend_indicator2);
        trendIndicator3 = view.findViewById(R.id.trend_indicator3);
        trendIndicator4 = view.findViewById(R.id.trend_indicator4);

        message1 = view.findViewById(R.id.message1);
        message2 = view.findViewById(R.id.message2);
        message3 = view.findViewById(R.id.message3);

        message1Led = view.findViewById(R.id.message1_led);
        message2Led = view.findViewById(R.id.message2_led);
        message3Led = view.findViewById(R.id.message3_led);

        overallProgress = view.findViewById(R.id.progress_auction);
        speciesProgress = view.findViewById(R.id.progress_species);

        // Only the DFA theme is applied at creation; any other theme keeps the layout's own
        // styling until a Theme event calls setTheme.
        if (Session.getInstance().getCurrentTheme().contentEquals("DFA")) {
            setTheme("DFA");
        }

        LinearLayoutManager transactionListManager = new LinearLayoutManager(getActivity());
        transactionListAdapter = new TransactionListAdapter();
        transactionList = view.findViewById(R.id.transaction_list);
        transactionList.setLayoutManager(transactionListManager);
        transactionList.setAdapter(transactionListAdapter);
        transactionListHeader = view.findViewById(R.id.transaction_list_header);
        // The adapter exists at this point, so the session's show-all setting always reaches it
        // here.
        setShowAllTransactions(Session.getInstance().isShowAllTransactions());
        // The list and header collapse to zero height on phones and on tablets in portrait, so
        // only a tablet in landscape keeps the sizes from the layout.
        if(!getResources().getBoolean(R.bool.is_tablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showTransactions(false);
        }

        // Must exist before the delayed subscription below runs, because subscribing clears this
        // list through clearCurrentLotData.
        specialLotBoxes = new ArrayList<>();

        // The environment name is filled in only when a socket environment is set and its id
        // differs from the live environment index.
        if (Session.getInstance().getCurrentSocketEnvironment() != null && Session.getInstance().getCurrentSocketEnvironment().getId() != Session.getInstance().getLiveEnvironmentIndex()) {
            TextView environmentName = view.findViewById(R.id.environment_name);
            environmentName.setText(Session.getInstance().getCurrentSocketEnvironment().getName());
        }

        // Deferred by 100 ms on a main-thread Handler, so it runs after onCreateView has returned
        // the view and after the EventBus registration below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Subscribe to default channel
                subscribeToDefaultChannel();
            }
        }, 100);

        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Switches the lot panel backgrounds and text colours to the DFA drawables and
     * colorTextThemeDfa; any other theme string clears the backgrounds with resource 0 and uses
     * colorTextPrimary. It also passes the theme to the upcoming-lot adapter when one exists.
     */
    private void setTheme(String theme) {
        if(upcomingLotAdapter != null) {
            upcomingLotAdapter.setTheme(theme);
        }

        if (theme.contentEquals("DFA")) {
            currentShip.setBackgroundResource(R.drawable.background_top_left_dfa);
            fishingLocation.setBackgroundResource(R.drawable.background_top_middle_dfa);
            daysAtSea.setBackgroundResource(R.drawable.background_top_right_dfa);
            speciesName.setBackgroundResource(R.drawable.background_bottom_left_dfa);
            sizeCode.setBackgroundResource(R.drawable.background_bottom_middle_dfa);
            currentLotCodes.setBackgroundResource(R.drawable.background_bottom_right_dfa);

            currentShip.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            fishingLocation.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            daysAtSea.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            speciesName.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            sizeCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            currentLotCodes.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));

            currentLotDetailedInfoSegment1.setBackgroundResource(R.drawable.background_middle_left_dfa);
            currentLotDetailedInfoSegment2.setBackgroundResource(R.drawable.background_middle_middle_dfa);
            currentLotDetailedInfoSegment3.setBackgroundResource(R.drawable.background_middle_middle_dfa);
            currentLotDetailedInfoSegment4.setBackgroundResource(R.drawable.background_middle_middle_dfa);
            currentLotDetailedInfoSegment5.setBackgroundResource(R.drawable.background_middle_right_dfa);

            weightPerBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            boxes.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            totalWeight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
            quality.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextThemeDfa));
        } else {
            currentShip.setBackgroundResource(0);
            fishingLocation.setBackgroundResource(0);
            daysAtSea.setBackgroundResource(0);
            speciesName.setBackgroundResource(0);
            sizeCode.setBackgroundResource(0);
            currentLotCodes.setBackgroundResource(0);

            currentShip.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            fishingLocation.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            daysAtSea.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            speciesName.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            sizeCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            currentLotCodes.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));

            currentLotDetailedInfoSegment1.setBackgroundResource(0);
            currentLotDetailedInfoSegment2.setBackgroundResource(0);
            currentLotDetailedInfoSegment3.setBackgroundResource(0);
            currentLotDetailedInfoSegment4.setBackgroundResource(0);
            currentLotDetailedInfoSegment5.setBackgroundResource(0);

            weightPerBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            boxes.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            totalWeight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
            quality.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextPrimary));
        }
    }

    /**
     * Entry point for the buyer picker. With no allowed buyers it does nothing. Otherwise it
     * stores buyerNumber as given, without checking it against buyers, saves it in the session's
     * auction settings under the channel code, shows it and requests the buyer's info. For
     * example, buyer 12 on clock 3 sends "{BI|12|??|#03#}".
     */
    public void onBuyerClicked(int buyerNumber) {
        // Notify server of changed buyer

        if(buyers.size() > 0) {
            activeBuyer = buyerNumber;
            auctionSettings.setSelectedBuyerNumber(buyerNumber);
            auctionSettings.setAuctionCode(activeChannel.getChannelCode());
            Session.getInstance().updateAuctionSettings(auctionSettings);

            buyer.setText(String.valueOf(activeBuyer));

            PefaApplication.sendTcpMessage(String.format(Locale.ROOT, "{BI|%d|??|#%02d#}", activeBuyer, clockNumber));
        }
    }

    /**
     * Chooses the default channel. In the demo environment this is the channel at index
     * clockNumber - 1 of the session list; otherwise it is the configured default for clock 1, 2
     * or 3 when that default is positive. A result of -1 means no channel, and the activity then
     * only rechecks its scroll indicators.
     */
    private void subscribeToDefaultChannel() {
        int channelnumber = -1;

        // The size test guards the get(clockNumber - 1) call; with two channels, clock 3 fails it
        // and falls through to the configured defaults.
        if (Session.getInstance().getCurrentSocketEnvironment() != null && Session.getInstance().getCurrentSocketEnvironment().getId() == Session.getInstance().getDemoEnvironmentIndex() && Session.getInstance().getCurrentChannels().size() >= clockNumber) {
            channelnumber = Session.getInstance().getCurrentChannels().get(clockNumber - 1).getChannelNumber();
        } else if (clockNumber == 1 && Session.getInstance().getClock1DefaultChannel() > 0) {
            channelnumber = Session.getInstance().getClock1DefaultChannel();
        } else if (clockNumber == 2 && Session.getInstance().getClock2DefaultChannel() > 0) {
            channelnumber = Session.getInstance().getClock2DefaultChannel();
        } else if (clockNumber == 3 && Session.getInstance().getClock3DefaultChannel() > 0) {
            channelnumber = Session.getInstance().getClock3DefaultChannel();
        }

        // The subscribe message is sent first, and the Channel object is then looked up by number.
        // If no session channel matches, activeChannel and the channel display stay as they were.
        if (channelnumber > -1) {
            subscribeToChannel(channelnumber);
            for (Channel channel : Session.getInstance().getCurrentChannels()) {
                if (channel.getChannelNumber() == channelnumber) {
                    activeChannel = channel;
                    updateChannelInfo();
                    break;
                }
            }
        } else {
            ((MainActivity)getActivity()).checkForScrollIndicators();
        }
    }

    /**
     * Redraws the channel name, the clock's channel label, both progress bars and the transaction
     * list from activeChannel and currentLot.
     */
    private void updateChannelInfo() {
        // The " (name)" suffix is added only for a lot with a collect centre and a non-empty
        // channel colour. The session lookup key is the auction code followed by the collect
        // centre, so "AB" and "01" give "AB01".
        channel.setText(String.format("%s%s", activeChannel.getChannelName(), (currentLot != null && currentLot.getCollectCentre() != null && currentLot.getChannelColor() != null && currentLot.getChannelColor().length() > 0 ? String.format(" (%s)", Session.getInstance().getCollectCentre(currentLot.getAuction().concat(currentLot.getCollectCentre()))) : "")));
        // The clock shows the collect centre name for per-collect-centre lots, or an empty text if
        // that lot has no centre, and the channel name for every other case.
        clock.setChannel(currentLot != null && currentLot.isPerCollectCentre() ? (currentLot.getCollectCentre() != null ? Session.getInstance().getCollectCentre(currentLot.getAuction().concat(currentLot.getCollectCentre())) : "") : activeChannel.getChannelName());

        // Each bar has zero width and is sized by layout weight. A progress of 0 or less still
        // gets weight 1 rather than 0 or a negative weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, activeChannel.getOverallProgress() <= 0 ? 1 : activeChannel.getOverallProgress());
        overallProgress.setLayoutParams(params);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, activeChannel.getSpeciesProgress() <= 0 ? 1 : activeChannel.getSpeciesProgress());
        speciesProgress.setLayoutParams(params1);
        
        // Shows the transactions kept on the Channel object, which onTransactionRegistered appends
        // to, so switching back to a channel restores its list.
        transactionListAdapter.setTransactions(activeChannel.getTransactions());
    }

    /**
     * Reacts to channel routing. If another clock takes this fragment's channel, this one releases
     * it and tells the server. A routing for this clock with channel 0 only clears the screen and
     * sends nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelSelectedEvent(Routing clockNumberRouting) {
        // Channel number 0 is excluded, so an empty routing from another clock cannot match a
        // fragment that has no channel.
        if(clockNumberRouting.getClockNumber() != clockNumber && clockNumberRouting.getChannelNumber() != 0 && activeChannel != null && clockNumberRouting.getChannelNumber() == activeChannel.getChannelNumber()) {
            // Another clock has subscribed to this channel, so release it here.
            unsubscribe(true);
        } else if(clockNumberRouting.getClockNumber() == clockNumber && clockNumberRouting.getChannelNumber() == 0) {
            // Subscription for the selected channel has been removed!
            unsubscribe(false);
        }
    }

    /**
     * Handles a new run for this clock. The lot counters are refreshed from the run data first. A
     * clock that is already running is only stopped. Otherwise the prices are rounded and clamped,
     * and the clock starts when the start price exceeds the stop price.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClockRunEvent(ClockData clockData) {
        if (clockData.getRouting().getClockNumber() == clockNumber) {
            // Holds the same object as the parameter, so the rounding below also shows through
            // clockData in the start/stop comparison.
            this.clockData = clockData;

            clock.clearBuyer();

            // currentLot is used without a check, so a run event must follow a CurrentLot event
            // for this clock.
            clockRunCounter = clockData.getNumberOfRuns();
            currentLot.setTotalBoxes(clockData.getNumberOfBoxes());
            boxes.setText(currentLot.getTotalBoxes() > 0 ? String.valueOf(currentLot.getTotalBoxes()) : "");
            // A rest box value of -1 marks a remainder box, and any other value blanks the rest
            // field; a value of 0 also zeroes the remainder weight below.
            currentLot.setRemainderBox(clockData.getRestBox() == -1);
            if (!currentLot.getRemainderBox()) {
                rest.setText("");
            }

            if (clockData.getRestBox() == 0) {
                currentLot.setWeightRemainder(0f);
            }

            // The minimum taking is never below 1, so a received 0 is shown as 1.
            currentLot.setMinTaking(clockData.getMinimalPurchaseAmount() >= 1 ? clockData.getMinimalPurchaseAmount() : 1);
            minTaking.setText(String.valueOf(currentLot.getMinTaking()));

            // The start price is shown even when this event ends up only stopping a running clock.
            clock.setCurrentPrice(clockData.getStartPrice());

            // Don't overwrite clockdata if the user stopped the clock (or if clock is active)
            if (clock.isRunning()) {
                clock.stop();
            } else {
                // Round start and stop price to the price decimals, with the step value as minimum.
                this.clockData.setStartPrice(Utilities.roundDecimals(clockData.getStartPrice(), clockData.getPriceDecimals()));
                this.clockData.setStopPrice(Utilities.roundDecimals(clockData.getStopPrice(), clockData.getPriceDecimals()));

                if (this.clockData.getStartPrice() < clockData.getStepValue()) {
                    this.clockData.setStartPrice(clockData.getStepValue());
                }

                if (this.clockData.getStopPrice() < clockData.getStepValue()) {
                    this.clockData.setStopPrice(clockData.getStepValue());
                }

                // Compares the rounded and clamped values, because the parameter and
                // this.clockData are the same object.
                if (clockData.getStartPrice() > clockData.getStopPrice()) {
                    // Start the clock!
                    clock.setBuyer(""); // Clear previous buyer info (e.g. minimum or 10-stop).
                    clock.setAmountBought(""); // clear previous buyer amount
                    clock.start(this.clockData);
                }
            }
        }
    }

    /**
     * When the connection ends, the clock view is stopped; this handler sends nothing itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent connectionEvent) {
        if (connectionEvent.getConnectionStatus() == ConnectionEvent.ConnectionStatus.CONNECTION_ENDED) {
            clock.stop();
        }
    }

    /**
     * The intervention price goes to the clock, and the counter is kept for clockStopped, which
     * sends it plus one when the run ended below that price.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClockStopEvent(StopClockData stopClockData) {
        if (stopClockData.getRouting().getClockNumber() == clockNumber) {
            clock.setInterventionPrice(stopClockData.getStopPrice());
            interventionCounter = stopClockData.getCounter();
        }
    }

    /**
     * Central lot update. On the first lot or a change of auction it reloads the auction settings,
     * the currency and the allowed buyers, and picks the active buyer. It then stores the lot and
     * clears the old data. An empty lot blanks the screen; any other lot fills every lot field,
     * the trend section and the three info bars.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurrentLotEvent(CurrentLot currentLotRead) {
        if (currentLotRead.getRouting().getClockNumber() == clockNumber) {
            // An unchanged auction code skips the reload, so the chosen buyer stays in place
            // across lots of the same auction.
            if (currentLot == null || !currentLotRead.getAuction().contentEquals(currentLot.getAuction())) {
                auctionSettings = Session.getInstance().getAuctionSettings(currentLotRead.getAuction());
                clock.setMainCurrency(currentLotRead.getCurrencyClock() != null ? currentLotRead.getCurrencyClock() : "");
                clock.setAuctionSettings(auctionSettings.getPreferredCurrency(), auctionSettings.getChannelUpliftPercentage(), auctionSettings.getChannelUpliftPerWeightUnit());
                activeChannel.setChannelCode(currentLotRead.getAuction());
                upcomingLotAdapter.setAuctionCode(currentLotRead.getAuction());

                // The buyers come from the channel chosen before this lot. activeBuyer is reset to
                // 0 before the choice below. The amount-field flag uses the auction code just
                // stored on activeChannel.
                buyers = activeChannel.getAllowedBuyers();
                activeBuyer = 0;
                setClockAmountFieldBackground();

                if (buyers.size() > 0) {
                    buyerNumbers = new String[buyers.size()];

                    for(int i = 0; i < buyers.size(); i++) {
                        buyerNumbers[i] = String.valueOf(buyers.get(i).getBuyerNumber());
                    }

                    // Buyer choice order: the saved selected buyer if it is allowed; otherwise,
                    // only when none is saved, the preferred buyer if it is allowed; last, the
                    // first allowed buyer. Example: saved 7 (not allowed), preferred 5, allowed
                    // [3, 5] gives 3, because the preferred branch is skipped whenever a buyer is
                    // saved.
                    if (auctionSettings.getSelectedBuyerNumber() > 0) {
                        for (int i = 0; i < buyers.size(); i++) {
                            if (buyers.get(i).getBuyerNumber() == auctionSettings.getSelectedBuyerNumber()) {
                                activeBuyer = auctionSettings.getSelectedBuyerNumber();
                                break;
                            }
                        }
                    } else if (auctionSettings.getPreferredBuyerNumber() > 0) {
                        for (int i = 0; i < buyers.size(); i++) {
                            if (buyers.get(i).getBuyerNumber() == auctionSettings.getPreferredBuyerNumber()) {
                                activeBuyer = auctionSettings.getPreferredBuyerNumber();
                                break;
                            }
                        }
                    }

                    if (activeBuyer == 0) {
                        activeBuyer = buyers.get(0).getBuyerNumber();
                    }
                }

                // The info request is answered by a Buyer event, which onBuyerDataRecieved shows
                // when it is for the active buyer.
                if (activeBuyer != 0) {
                    buyer.setText(String.valueOf(activeBuyer));
                    PefaApplication.sendTcpMessage(String.format(Locale.ROOT, "{BI|%d|??|#%02d#}", activeBuyer, clockNumber));
                } else {
                    buyer.setText("");
                }

                // The switch icon appears only when there is a choice, matching onClick, which
                // opens the picker for more than one buyer.
                if(buyers.size() > 1) {
                    buyerSwitchIcon.setVisibility(View.VISIBLE);
                } else {
                    buyerSwitchIcon.setVisibility(View.GONE);
                }
            }

            // Assigned before the empty check, so an empty lot still replaces the previous one and
            // later handlers see the empty lot.
            currentLot = currentLotRead;

            // Also empties specialLotBoxes, so boxes of the previous lot are dropped before boxes
            // of this lot arrive.
            clearCurrentLotData();
            upcomingLotAdapter.clear();
            clearInfoBars();

            // An empty lot clears the clock's inner display and sets both progress weights to 1,
            // then returns before channel info, bars and trend are drawn.
            if (currentLot.isEmpty()) {
                clock.clearInner();
                overallProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                speciesProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                return;
            }

            updateChannelInfo();

            upcomingLotAdapter.setWeightDecimals(currentLot.getWeightDecimals());

            clock.setChannelColor(currentLot.getChannelColor());

            // Same floor of 1 as in onClockRunEvent.
            currentLot.setMinTaking(currentLot.getMinTaking() < 1 ? 1 : currentLot.getMinTaking());

            minTaking.setText(String.valueOf(currentLot.getMinTaking()));

            speciesNameLatin.setText(currentLot.getSpeciesNameLatin());

            speciesOriginSea.setText(Session.getInstance().getFishingArea(currentLot.getSpeciesOriginSea()));

            // Seeds the remaining supply weight that onTransactionRegistered reduces; it is shown
            // with 0 decimals.
            currentSupplyWeight = Float.valueOf(currentLot.getSameArticleAmount());
            supply.setText(Utilities.formatFloat(currentSupplyWeight, 0, true, true));

            clock.setMainCurrency(currentLot.getCurrencyClock());
            activeChannel.setPriceUnit(currentLot.getCurrencyClock());

            // Records the clock currency per auction code in the session's shared map, overwriting
            // any earlier entry for that auction.
            Session.getInstance().getDefaultAuctionCurrencies().put(currentLot.getAuction(), currentLot.getCurrencyClock());

            currentShip.setText(String.format("%s %s", currentLot.getVesselCode(), Utilities.capitalize(currentLot.getVesselName())));

            speciesName.setText(Utilities.capitalize(Session.getInstance().getSpeciesName(currentLot.getSpeciesCode())));

            fishingLocation.setText(String.format("%s - %s", currentLot.getFishingGround(), Utilities.capitalize(Session.getInstance().getFishingGround(currentLot.getFishingGround()))));

            // The size lookup key joins species, processing and size code, so "COD", "G" and "2"
            // give "CODG2". The text shows code, range and unit, for example "2 1-3 " followed by
            // the capitalised unit.
            Size size = Session.getInstance().getSize(String.format("%s%s%s", currentLot.getSpeciesCode(), currentLot.getProcessingCode(), currentLot.getSizeCode()));
            sizeCode.setText(String.format("%s %s-%s %s", currentLot.getSizeCode(), size.getSize1(), size.getSize2(), Utilities.capitalize(size.getUnit())));

            daysAtSea.setText(currentLot.getDaysAtSea());

            // A preservation value of "?" counts as unknown and is left out, which leaves a
            // trailing space in the text.
            currentLotCodes.setText(String.format("%s %s %s", Session.getInstance().getForm(currentLot.getFormCode()), Session.getInstance().getProcessing(currentLot.getProcessingCode()), (Session.getInstance().getPreservation(currentLot.getPreservationCode()).contentEquals("?") ? "" : Session.getInstance().getPreservation(currentLot.getPreservationCode()))));

            weightPerBox.setText(Utilities.formatFloat(currentLot.getWeightPerBox(), currentLot.getWeightDecimals(), true, true));
            boxes.setText(currentLot.getTotalBoxes() > 0 ? String.valueOf(currentLot.getTotalBoxes()) : "");
            if (currentLot.getWeightRemainder() > 0) {
                rest.setText(Utilities.formatFloat(currentLot.getWeightRemainder(), currentLot.getWeightDecimals(), true, true));
            }

            // Example: 10 boxes of 25.0 plus a remainder of 3.5 give 253.5. A total of 0 leaves
            // the field blank, as clearCurrentLotData set it.
            float totalLotWeight = (currentLot.getTotalBoxes() * currentLot.getWeightPerBox()) + currentLot.getWeightRemainder();
            if (totalLotWeight > 0f) {
                totalWeight.setText(Utilities.formatFloat(totalLotWeight, currentLot.getWeightDecimals(), true, true));
            }

            quality.setText(String.format("%s %s", currentLot.getQim(), Session.getInstance().getQuality(currentLot.getQualityCode())));

            // The price decimals here come from clockData, which can still belong to the previous
            // run when the lot arrives first.
            showTrendInfo();
            // The clock's last price follows the same quality-trend setting that showTrendInfo
            // uses for the last-price panel.
            clock.setLastPrice(Session.getInstance().isShowQualityTrend() ? currentLot.getLastTransactionPriceQuality() : currentLot.getLastTransactionPrice());

            // Same weight rule as updateChannelInfo: a progress of 0 or less draws as weight 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (currentLot.getAuctionProgress() > 0 ? currentLot.getAuctionProgress() : 1));
            overallProgress.setLayoutParams(params);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (currentLot.getSpeciesProgress() > 0 ? currentLot.getSpeciesProgress() : 1));
            speciesProgress.setLayoutParams(params1);

            // Save progress for current channel.
            activeChannel.setOverallProgress(currentLot.getAuctionProgress());
            // Saved unchanged, including 0 or negatives, on activeChannel, where updateChannelInfo
            // reads them back with the same weight-1 fallback.
            activeChannel.setSpeciesProgress(currentLot.getSpeciesProgress());

            String fishingCertificate = "";

            // Certificate source order: supply line, then lot, then vessel; the first non-empty
            // code is looked up in the session. The certificate stays empty when all three are
            // empty.
            if (currentLot.getFishingCertificateSupplyLine().length() > 0 || currentLot.getFishingCertificate().length() > 0 || currentLot.getFishingCertificateVessel().length() > 0) {
                fishingCertificate = Session.getInstance().getFishingCertificate(currentLot.getFishingCertificateSupplyLine().length() > 0 ? currentLot.getFishingCertificateSupplyLine() : (currentLot.getFishingCertificate().length() > 0 ? currentLot.getFishingCertificate() : currentLot.getFishingCertificateVessel()));
            }

            // Each bar's LED turns red when its bar colour is RED. A certificate data type with a
            // found certificate then turns it green. Bar 1 appends the free remark text, bar 2 the
            // translated remark code, and bar 3 no remark.
            if (currentLot.getBar1().getBarColor() == DynamicBarInfo.BarColor.RED) {
                message1Led.setLedType(LedView.Type.RED, getActivity());
            }

            if (currentLot.getBar1().getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE) {
                if (fishingCertificate.length() > 0) {
                    message1Led.setLedType(LedView.Type.GREEN, getActivity());
                }
                message1.setText(String.format("%s%s", fishingCertificate, (currentLot.getRemarkText().length() > 0 ? String.format(" - %s", currentLot.getRemarkText()) : "")));
            } else if (currentLot.getBar1().getDataType() == DynamicBarInfo.DataType.FISHING_METHOD) {
                message1.setText(String.format("%s%s", Utilities.capitalize(Session.getInstance().getFishingMethod(currentLot.getFishingMethodCode())), (currentLot.getRemarkText().length() > 0 ? String.format(" - %s", currentLot.getRemarkText()) : "")));
            } else if (currentLot.getBar1().getDataType() == DynamicBarInfo.DataType.FISHING_METHOD_AND_CERTIFICATE) {
                if (fishingCertificate.length() > 0) {
                    message1Led.setLedType(LedView.Type.GREEN, getActivity());
                }
                message1.setText(String.format("%s%s%s", Utilities.capitalize(Session.getInstance().getFishingMethod(currentLot.getFishingMethodCode())), fishingCertificate.length() > 0 ? String.format(" - %s", fishingCertificate) : "", (currentLot.getRemarkText().length() > 0 ? String.format(" - %s", currentLot.getRemarkText()) : "")));
            } else {
                // For other data types bar 1 shows only the free remark text.
                message1.setText(currentLot.getRemarkText());
            }

            // The day of catch is appended after the bar text when the bar asks for it and the lot
            // carries a date.
            if (currentLot.getBar1().hasDayOfCatch() && currentLot.getDayOfCatch() != null) {
                showDayOfCatch(message1);
            }

            if (currentLot.getBar2().getBarColor() == DynamicBarInfo.BarColor.RED) {
                message2Led.setLedType(LedView.Type.RED, getActivity());
            }

            if (currentLot.getBar2().getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE) {
                if (fishingCertificate.length() > 0) {
                    message2Led.setLedType(LedView.Type.GREEN, getActivity());
                }
                message2.setText(String.format("%s%s", fishingCertificate, (currentLot.getRemarkCode().length() > 0 ? String.format(" - %s", Utilities.capitalize(Session.getInstance().getRemark(currentLot.getRemarkCode()))) : "")));
            } else if (currentLot.getBar2().getDataType() == DynamicBarInfo.DataType.FISHING_METHOD) {
                message2.setText(String.format("%s%s", Utilities.capitalize(Session.getInstance().getFishingMethod(currentLot.getFishingMethodCode())), (currentLot.getRemarkCode().trim().length() > 0 ? String.format(" - %s", Utilities.capitalize(Session.getInstance().getRemark(currentLot.getRemarkCode()))) : "")));
            } else if (currentLot.getBar2().getDataType() == DynamicBarInfo.DataType.FISHING_METHOD_AND_CERTIFICATE) {
                if (fishingCertificate.length() > 0) {
                    message2Led.setLedType(LedView.Type.GREEN, getActivity());
                }
                message2.setText(String.format("%s%s%s", Utilities.capitalize(Session.getInstance().getFishingMethod(currentLot.getFishingMethodCode())), fishingCertificate.length() > 0 ? String.format(" - %s", fishingCertificate) : "", (currentLot.getRemarkCode().length() > 0 ? String.format(" - %s", Utilities.capitalize(Session.getInstance().getRemark(currentLot.getRemarkCode()))) : "")));
            } else {
                // For other data types bar 2 shows only the translated remark code.
                message2.setText(Utilities.capitalize(Session.getInstance().getRemark(currentLot.getRemarkCode())));
            }
            if (currentLot.getBar2().hasDayOfCatch() && currentLot.getDayOfCatch() != null) {
                showDayOfCatch(message2);
            }

            if (currentLot.getBar3().getBarColor() == DynamicBarInfo.BarColor.RED) {
                message3Led.setLedType(LedView.Type.RED, getActivity());
            }

            if (currentLot.getBar3().getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE) {
                if (fishingCertificate.length() > 0) {
                    message3Led.setLedType(LedView.Type.GREEN, getActivity());
                }
                message3.setText(String.format("%s", fishingCertificate));
            } else if (currentLot.getBar3().getDataType() == DynamicBarInfo.DataType.FISHING_METHOD) {
                message3.setText(String.format("%s", Utilities.capitalize(Session.getInstance().getFishingMethod(currentLot.getFishingMethodCode()))));
            } else if (currentLot.getBar3().getDataType() == DynamicBarInfo.DataType.FISHING_METHOD_AND_CERTIFICATE) {
                if (fishingCertificate.length() > 0) {
                    message3Led.setLedType(LedView.Type.GREEN, getActivity());
                }
                message3.setText(String.format("%s%s", Utilities.capitalize(Session.getInstance().getFishingMethod(currentLot.getFishingMethodCode())), fishingCertificate.length() > 0 ? String.format(" - %s", fishingCertificate) : ""));
            }
            // Bar 3 has no branch for other data types, so its text stays empty from clearInfoBars
            // unless a day of catch is appended here.
            if (currentLot.getBar3().hasDayOfCatch() && currentLot.getDayOfCatch() != null) {
                showDayOfCatch(message3);
            }
        }
    }

    /**
     * No thread mode is given, so EventBus delivers this on the posting thread by default, unlike
     * the MAIN handlers. It reapplies the theme to the lot panels and the amount-field background.
     */
    @Subscribe
    public void onThemeChangedEvent(Theme theme) {
        setTheme(theme.getTheme());
        setClockAmountFieldBackground();
    }

    /**
     * In the DFA theme, the channel code picks a flag drawable for the clock's amount field, and
     * any code not listed gets flag_pefa. Other themes clear the background with 0. The code is
     * the auction code stored on activeChannel by lot or channel changes.
     */
    private void setClockAmountFieldBackground() {
        boolean isDfaTheme = Session.getInstance().getCurrentTheme().contentEquals("DFA");

        if (isDfaTheme) {
            switch (activeChannel.getChannelCode()) {
                case "CA":
                    clock.setAmountFieldBackground(R.drawable.flag_italy);
                    break;
                case "DH":
                    clock.setAmountFieldBackground(R.drawable.flag_netherlands);
                    break;
                case "DO":
                    clock.setAmountFieldBackground(R.drawable.flag_netherlands);
                    break;
                case "FA":
                    clock.setAmountFieldBackground(R.drawable.flag_denmark);
                    break;
                case "IJ":
                    clock.setAmountFieldBackground(R.drawable.flag_netherlands);
                    break;
                case "SC":
                    clock.setAmountFieldBackground(R.drawable.flag_netherlands);
                    break;
                case "SL":
                    clock.setAmountFieldBackground(R.drawable.flag_netherlands);
                    break;
                case "SM":
                    clock.setAmountFieldBackground(R.drawable.flag_sweden);
                    break;
                case "TH":
                    clock.setAmountFieldBackground(R.drawable.flag_denmark);
                    break;
                default:
                    clock.setAmountFieldBackground(R.drawable.flag_pefa);
                    break;
            }
        } else {
            clock.setAmountFieldBackground(0);
        }
    }

    /**
     * Appends the catch date and its age in whole days to a bar. Days come from the millisecond
     * difference to now, truncated, so a catch 36 hours ago gives 1. The date uses the pattern "E
     * d MMM" in the device locale before the whole string is title-cased. Existing text is kept
     * and followed by " - ". On any exception the stack trace is printed and the bar keeps its
     * text.
     */
    private void showDayOfCatch(TextView messageTextView) {

        if (currentLot.getDayOfCatch() == null) {
            return;
        }

        try {
            Calendar c = Calendar.getInstance();
            c.setTime(currentLot.getDayOfCatch());

            long diff = Calendar.getInstance().getTimeInMillis() - c.getTimeInMillis();
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            String formattedDayOfCatch = String.format(Locale.ROOT, "%s (%d)", new SimpleDateFormat("E d MMM", Locale.getDefault()).format(c.getTime()), days);
            Boolean previousTextPresent = false;

            if (messageTextView.getText() != null && messageTextView.getText().length() > 0) {
                previousTextPresent = true;
            }
            messageTextView.setText(String.format("%s%s%s", (previousTextPresent ? messageTextView.getText() : ""), (previousTextPresent ? " - " : ""), Utilities.toTitleCase(formattedDayOfCatch)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows budget info for the active buyer only. A budget above 10,000,000 shows label 395, and
     * a budget of 0 or less shows label 396. Any other budget shows the integer percentage of the
     * limit, the formatted amount and the currency.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuyerDataRecieved(Buyer buyerRead) {
        if (buyerRead.getRouting().getClockNumber() == clockNumber) {
            if (buyerRead.getBuyerNumber() == activeBuyer) {
                // Cancels a pending hide from an earlier reply, so only the newest display is
                // shortened later.
                buyerPrivacyHandler.removeCallbacksAndMessages(null);
                SparseArray<String> labels = Session.getInstance().getLabelTranslations();
                String budget = "";

                // Only show the budget amount when it's in range.
                if (buyerRead.getBudget() > 10000000) {
                    budget = labels.get(395, "");
                } else if (buyerRead.getBudget() <= 0) {
                    budget = labels.get(396, "");
                } else {
                    budget = String.format(Locale.ROOT, "%d%%, %s %s", (int)((buyerRead.getBudget() / buyerRead.getLimit() * 100)), Utilities.formatFloat((float) buyerRead.getBudget(), 0, true, false), buyerRead.getCurrency());
                }

                // The shown text is the info followed by the buyer number, such as "Name (AB):
                // text 12". After 2000 ms the info part is removed from whatever the field then
                // shows, leaving " 12", so the number stays visible.
                final String lastBuyerBudgetWithoutBuyer = String.format("%s (%s): %s", buyerRead.getBuyerName(), buyerRead.getAuctionCode(), budget);
                final String lastBuyerBudgetWithBuyer = String.format("%s %s", lastBuyerBudgetWithoutBuyer, String.valueOf(activeBuyer));

                buyer.setText(lastBuyerBudgetWithBuyer);

                // Hide the buyer info again after a short while.
                buyerPrivacyHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buyer.setText(buyer.getText().toString().replace(lastBuyerBudgetWithoutBuyer, ""));
                    }
                }, 2000);
            }
        }
    }

    /**
     * Adds non-empty upcoming lots for this clock. The current lot, recognised by an equal lot
     * number, only supplies its vessel code. currentLot must be set before these events arrive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpcomingLotEvent(UpcomingLot upcomingLot) {
        if (upcomingLot.getRouting().getClockNumber() == clockNumber && !upcomingLot.isEmpty()) {
            if (upcomingLot.getLotNumber() != currentLot.getLotNumber()) {
                upcomingLotAdapter.addLot(upcomingLot);
            } else {
                // The current lot itself is also sent, only use its vessel.
                upcomingLotAdapter.setCurrentLotVessel(upcomingLot.getVesselCode());
            }
        }
    }

    /**
     * Applies the server's decision: it stops the clock, shows the decided price and writes the
     * winner text. It may then open the calculator for this client.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransactionDecisionEvent(TransactionDecision transactionDecisionRead) {
        if (transactionDecisionRead.getRouting().getClockNumber() == clockNumber) {
            if(Session.getInstance().isMultiTransactionClient() && activeChannel.isAllowsMultiTransaction()) {
                transactionDecision = transactionDecisionRead;
            }

            clock.stop();
            clock.setCurrentPrice(transactionDecisionRead.getPrice());

            String formattedBuyerName;
            String literalBuyerName = transactionDecisionRead.getTenStepOrLow();
            // A price of 0 or less forces "L", so formatBuyerName shows the minimum label whatever
            // marker the server sent.
            if (clock.getCurrentPrice() <= 0) {
                literalBuyerName = "L";
            }

            formattedBuyerName = formatBuyerName(transactionDecisionRead.getWinnerBuyerName(), transactionDecisionRead.getBuyer(), literalBuyerName);
            clock.setBuyer(formattedBuyerName);

            // The country is set only for a positive price with a blank marker, which means a
            // buyer won rather than a 10-stop or minimum result.
            if (transactionDecisionRead.getPrice() > 0 && literalBuyerName.trim().length() == 0) {
                clock.setBuyerCountry(transactionDecisionRead.getWinnerBuyerCountry());
            }

            // The calculator opens only when this client won, a lot is present, the marker is
            // neither "L" nor "T", and the decision timer exactly equals the runningTime sent in
            // this fragment's stop message; clockData is read for its price decimals.
            if (transactionDecisionRead.getWinnerConnectionId().contentEquals(Session.getInstance().getClientId()) && (currentLot != null && (!literalBuyerName.contentEquals("L") && !literalBuyerName.contentEquals("T") && transactionDecisionRead.getTimer() == runningTime))) {
                ((MainActivity)getActivity()).startCalculatorFragment(clockNumber, activeChannel.getChannelCode(), currentLot, transactionDecisionRead, clockRunCounter, clockData.getPriceDecimals(), specialLotBoxes);
            }
        }
    }

    /**
     * Clears the lot, info bar, transaction and upcoming data, resets the clock, and returns to a
     * channel-less state with label 929 and no buyer. With sendMessage it tells the server channel
     * 0 for this clock; for clock 2 that is "{XS|0|#02#}".
     */
    public void unsubscribe(boolean sendMessage) {
        clearCurrentLotData();
        clearInfoBars();
        transactionListAdapter.clear();
        clock.reset(false);
        upcomingLotAdapter.clear();

        if(sendMessage) {
            PefaApplication.sendTcpMessage(String.format(Locale.ENGLISH, "{XS|0|#%02d#}", clockNumber));
        }

        activeChannel = new Channel();
        channel.setText(Session.getInstance().getLabelTranslation(929, ""));
        activeBuyer = 0;
        buyers = new ArrayList<>();
        buyer.setText("");
        buyerSwitchIcon.setVisibility(View.GONE);
    }

    /**
     * Redraws the price section from currentLot after blanking it. The section type and the
     * session's quality-trend setting choose one of four views: quality trend, plain trend, last
     * price, or last price for the quality. Prices are rounded and formatted with the run's price
     * decimals, or with 2 when there is no run data yet.
     */
    private void showTrendInfo() {
        clearTrendData();

        if(currentLot != null && !currentLot.isEmpty()) {

            if (currentPriceSectionType == PriceSectionType.PRICE_TREND && Session.getInstance().isShowQualityTrend()) {
                // Show quality trend info

                if (currentLot.getLastTrendVesselQuality1() != null && currentLot.getLastTrendVesselQuality1().trim().length() > 0) {
                    // A slot's price is shown only when its vessel code is non-blank, so empty
                    // trend slots stay blank.
                    price1.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPriceQuality1(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                if (currentLot.getLastTrendVesselQuality2() != null && currentLot.getLastTrendVesselQuality2().trim().length() > 0) {
                    price2.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPriceQuality2(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                if (currentLot.getLastTrendVesselQuality3() != null && currentLot.getLastTrendVesselQuality3().trim().length() > 0) {
                    price3.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPriceQuality3(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                if (currentLot.getLastTrendVesselQuality4() != null && currentLot.getLastTrendVesselQuality4().trim().length() > 0) {
                    price4.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPriceQuality4(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                vessel1.setText(currentLot.getLastTrendVesselQuality1());
                vessel2.setText(currentLot.getLastTrendVesselQuality2());
                vessel3.setText(currentLot.getLastTrendVesselQuality3());
                vessel4.setText(currentLot.getLastTrendVesselQuality4());

                // Indicator k compares price k with price k-1, but only when vessel k-1 is
                // non-blank. Equal prices keep the DEFAULT set by clearTrendData. Example: 4.10
                // then 3.90 gives DOWN on indicator 2. Indicator 1 has no predecessor and always
                // stays DEFAULT.
                if (currentLot.getLastTrendVesselQuality1() != null && currentLot.getLastTrendVesselQuality1().trim().length() != 0) {
                    if (currentLot.getLastTrendPriceQuality2() < currentLot.getLastTrendPriceQuality1()) {
                        trendIndicator2.setLedType(TriangleLedView.Type.DOWN, getActivity());
                    } else if (currentLot.getLastTrendPriceQuality2() > currentLot.getLastTrendPriceQuality1()) {
                        trendIndicator2.setLedType(TriangleLedView.Type.UP, getActivity());
                    }
                } else {
                    trendIndicator2.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
                }

                if (currentLot.getLastTrendVesselQuality2() != null && currentLot.getLastTrendVesselQuality2().trim().length() != 0) {
                    if (currentLot.getLastTrendPriceQuality3() < currentLot.getLastTrendPriceQuality2()) {
                        trendIndicator3.setLedType(TriangleLedView.Type.DOWN, getActivity());
                    } else if (currentLot.getLastTrendPriceQuality3() > currentLot.getLastTrendPriceQuality2()) {
                        trendIndicator3.setLedType(TriangleLedView.Type.UP, getActivity());
                    }
                } else {
                    trendIndicator3.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
                }

                if (currentLot.getLastTrendVesselQuality3() != null && currentLot.getLastTrendVesselQuality3().trim().length() != 0) {
                    if (currentLot.getLastTrendPriceQuality4() < currentLot.getLastTrendPriceQuality3()) {
                        trendIndicator4.setLedType(TriangleLedView.Type.DOWN, getActivity());
                    } else if (currentLot.getLastTrendPriceQuality4() > currentLot.getLastTrendPriceQuality3()) {
                        trendIndicator4.setLedType(TriangleLedView.Type.UP, getActivity());
                    }
                } else {
                    trendIndicator4.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
                }
            } else if (currentPriceSectionType == PriceSectionType.PRICE_TREND && !Session.getInstance().isShowQualityTrend()) {
                // Show quality independent trend info

                if (currentLot.getLastTrendVessel1() != null && currentLot.getLastTrendVessel1().trim().length() > 0) {
                    price1.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPrice1(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                if (currentLot.getLastTrendVessel2() != null && currentLot.getLastTrendVessel2().trim().length() > 0) {
                    price2.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPrice2(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                if (currentLot.getLastTrendVessel3() != null && currentLot.getLastTrendVessel3().trim().length() > 0) {
                    price3.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPrice3(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                if (currentLot.getLastTrendVessel4() != null && currentLot.getLastTrendVessel4().trim().length() > 0) {
                    price4.setText(Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTrendPrice4(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true));
                }

                vessel1.setText(currentLot.getLastTrendVessel1());
                vessel2.setText(currentLot.getLastTrendVessel2());
                vessel3.setText(currentLot.getLastTrendVessel3());
                vessel4.setText(currentLot.getLastTrendVessel4());

                if (currentLot.getLastTrendVessel1() != null && currentLot.getLastTrendVessel1().trim().length() != 0) {
                    if (currentLot.getLastTrendPrice2() < currentLot.getLastTrendPrice1()) {
                        trendIndicator2.setLedType(TriangleLedView.Type.DOWN, getActivity());
                    } else if (currentLot.getLastTrendPrice2() > currentLot.getLastTrendPrice1()) {
                        trendIndicator2.setLedType(TriangleLedView.Type.UP, getActivity());
                    }
                } else {
                    trendIndicator2.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
                }

                if (currentLot.getLastTrendVessel2() != null && currentLot.getLastTrendVessel2().trim().length() != 0) {
                    if (currentLot.getLastTrendPrice3() < currentLot.getLastTrendPrice2()) {
                        trendIndicator3.setLedType(TriangleLedView.Type.DOWN, getActivity());
                    } else if (currentLot.getLastTrendPrice3() > currentLot.getLastTrendPrice2()) {
                        trendIndicator3.setLedType(TriangleLedView.Type.UP, getActivity());
                    }
                } else {
                    trendIndicator3.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
                }

                if (currentLot.getLastTrendVessel3() != null && currentLot.getLastTrendVessel3().trim().length() != 0) {
                    if (currentLot.getLastTrendPrice4() < currentLot.getLastTrendPrice3()) {
                        trendIndicator4.setLedType(TriangleLedView.Type.DOWN, getActivity());
                    } else if (currentLot.getLastTrendPrice4() > currentLot.getLastTrendPrice3()) {
                        trendIndicator4.setLedType(TriangleLedView.Type.UP, getActivity());
                    }
                } else {
                    trendIndicator4.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
                }
            } else if (currentPriceSectionType == PriceSectionType.LAST_PRICE && !Session.getInstance().isShowQualityTrend()) {
                // Show last price
                lastPrice.setText(String.format("%s %s", Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTransactionPrice(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true), currentLot.getCurrencyClock()));
            } else if (currentPriceSectionType == PriceSectionType.LAST_PRICE && Session.getInstance().isShowQualityTrend()) {
                // Show last price for the quality
                lastPrice.setText(String.format("%s %s", Utilities.formatFloat(Utilities.roundDecimals(currentLot.getLastTransactionPriceQuality(), clockData != null ? clockData.getPriceDecimals() : 2), clockData != null ? clockData.getPriceDecimals() : 2, true, true), currentLot.getCurrencyClock()));
            }
        }

    }

    /**
     * Builds the winner text. "T" gives label 844 (default "10-STOP") and "L" gives label 7
     * (default "MINIMUM"), both upper-cased. Buyer number 0 gives "?". Any other case gives the
     * name up to its first backslash, so "NAME\REST" becomes "NAME". A null name in that last case
     * throws from split.
     */
    private String formatBuyerName(String buyerName, int buyerNumber, String literalBuyerName) {
        String name = "";

        if (literalBuyerName.contentEquals("T")) {
            name = Session.getInstance().getLabelTranslation(844, "10-STOP").toUpperCase();
        } else if (literalBuyerName.contentEquals("L")) {
            name = Session.getInstance().getLabelTranslation(7, "MINIMUM").toUpperCase();
        } else if (buyerNumber == 0) {
            name = "?";
        } else {
            // The Java literal "\\\\" is the regex for one literal backslash; the -1 limit keeps
            // trailing empty parts, but only the first part is used.
            name = buyerName.split("\\\\", -1)[0];
        }

        return name;
    }

    /**
     * Writes the special-lot boxes into bar 1 and recomputes the total weight. Segments are joined
     * with " / ". A complete box shows its weight and the lot unit. Other boxes show the box count
     * and rest weight, prefixed with "vessel=" for block lots. Example for a block lot: vessel
     * "V1" with 3 boxes and rest 4.5 gives "V1=3x + 4.5 " followed by the unit.
     */
    private void showSpecialLot() {
        String specialLot = "";
        boolean seriesComplete = true;
        float supplyWeight = 0;

        for(int i = 0; i < specialLotBoxes.size(); i++) {
            LotBox box = specialLotBoxes.get(i);

            // Only box weight is summed for the displayed total; rest weights are not added.
            supplyWeight += box.getWeight();

            if (box.isTakeComplete()) {
                if (i == 0) {
                    specialLot += String.format(Locale.ROOT, "%s %s", Utilities.formatFloat(box.getWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                } else {
                    specialLot += String.format(Locale.ROOT, " / %s %s", Utilities.formatFloat(box.getWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                }
            } else {
                if (i == 0) {
                    if (currentLot.isBlock()) {
                        if (box.getNumberOfBoxes() <= 0) {
                            specialLot += String.format(Locale.ROOT, "%s=%s %s", box.getVessel(), Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                        } else {
                            if (box.getRestWeight() > 0) {
                                specialLot += String.format(Locale.ROOT, "%s=%sx + %s %s", box.getVessel(), box.getNumberOfBoxes(), Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                            } else {
                                // Count-only segments end in a space, except the non-block case
                                // after the first box, and the space stays in the displayed text.
                                specialLot += String.format(Locale.ROOT, "%s=%dx ", box.getVessel(), box.getNumberOfBoxes());
                            }
                        }
                    } else {
                        if (box.getNumberOfBoxes() <= 0) {
                            specialLot += String.format(Locale.ROOT, "%s %s", Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                        } else {
                            if (box.getRestWeight() > 0) {
                                specialLot += String.format(Locale.ROOT, "%sx + %s %s", box.getNumberOfBoxes(), Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                            } else {
                                specialLot += String.format(Locale.ROOT, "%dx ", box.getNumberOfBoxes());
                            }
                        }
                    }
                } else {
                    if (currentLot.isBlock()) {
                        if (box.getNumberOfBoxes() <= 0) {
                            specialLot += String.format(Locale.ROOT, " / %s=%s %s", box.getVessel(), Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                        } else {
                            if (box.getRestWeight() > 0) {
                                specialLot += String.format(Locale.ROOT, " / %s=%sx + %s %s", box.getVessel(), box.getNumberOfBoxes(), Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                            } else {
                                specialLot += String.format(Locale.ROOT, " / %s=%dx ", box.getVessel(), box.getNumberOfBoxes());
                            }
                        }
                    } else {
                        if (box.getNumberOfBoxes() <= 0) {
                            specialLot += String.format(Locale.ROOT, " / %s %s", Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                        } else {
                            if (box.getRestWeight() > 0) {
                                specialLot += String.format(Locale.ROOT, " / %sx + %s %s", box.getNumberOfBoxes(), Utilities.formatFloat(box.getRestWeight(), currentLot.getWeightDecimals(), true, true), currentLot.getUnit());
                            } else {
                                specialLot += String.format(Locale.ROOT, " / %dx", box.getNumberOfBoxes());
                            }
                        }
                    }
                }

                // Any incomplete box marks the series incomplete, which keeps the rest field.
                seriesComplete = false;
            }
        }

        message1.setText(specialLot);

        // Bar 1's LED shows the lot kind, checked in the order block, pallet, variable; a lot of
        // none of these keeps the current LED.
        if (currentLot.isBlock()) {
            message1Led.setLedType(LedView.Type.BLOCK, getActivity());
        } else if (currentLot.isPallet()) {
            message1Led.setLedType(LedView.Type.PALLET, getActivity());
        } else if (currentLot.isVariable()) {
            message1Led.setLedType(LedView.Type.VARIABLE, getActivity());
        }

        totalWeight.setText(Utilities.formatFloat(supplyWeight, currentLot.getWeightDecimals(), true, true));

        // The rest field is cleared only when every box was complete.
        if (seriesComplete) {
            rest.setText("");
        }
    }

    /**
     * Handles a channel change for this clock. First, if the old channel belongs to a synchronised
     * pair that the new channel does not continue, it posts a channel-0 ChangedChannel for the
     * neighbouring clock: number + 1 from the primary side, number - 1 from the secondary side.
     * Then channel 0 unsubscribes and notifies the server, and any other number subscribes and
     * loads that channel's settings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelChanged(ChangedChannel channelRead) {
        if(channelRead.getRouting().getClockNumber() == clockNumber) {
            if(activeChannel.getPrimarySynchronisedChannelNumber() > 0 && channelRead.getChannel().getChannelNumber() > 0) {
                // This fragment holds the primary side when its channel number equals the primary
                // synchronised channel number.
                if(activeChannel.getPrimarySynchronisedChannelNumber() == activeChannel.getChannelNumber()) {
                    if(channelRead.getChannel().getPrimarySynchronisedChannelNumber() <= 0 || channelRead.getChannel().getPrimarySynchronisedChannelNumber() != channelRead.getChannel().getChannelNumber()) {
                        // Unsubscribe from secondary synchronised channel
                        EventBus.getDefault().post(new ChangedChannel(new Channel(0), new Routing(0, clockNumber + 1)));
                    }
                } else if(channelRead.getChannel().getPrimarySynchronisedChannelNumber() <= 0 || channelRead.getChannel().getSecondarySynchronisedChannelNumber() != channelRead.getChannel().getChannelNumber()) {
                    // Unsubscribe from primary synchronised channel
                    EventBus.getDefault().post(new ChangedChannel(new Channel(0), new Routing(0, clockNumber - 1)));
                }

            }

            if(channelRead.getChannel().getChannelNumber() == 0) {
                unsubscribe(true);
            } else {
                // Unsubscribe old channel and subscribe to new channel.
                subscribeToChannel(channelRead.getChannel().getChannelNumber());
                // Cleared after subscribing; updateChannelInfo then refills the list from the new
                // Channel object's own transactions.
                transactionListAdapter.clear();

                activeChannel = channelRead.getChannel();
                updateChannelInfo();

                // Settings are looked up by the new channel's code and go to the clock and the
                // amount-field flag.
                auctionSettings = Session.getInstance().getAuctionSettings(channelRead.getChannel().getChannelCode());
                clock.setAuctionSettings(auctionSettings.getPreferredCurrency(), auctionSettings.getChannelUpliftPercentage(), auctionSettings.getChannelUpliftPerWeightUnit());
                setClockAmountFieldBackground();
            }
        }
    }

    /**
     * Only settings whose auction code equals the active channel's code are taken; all others are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuctionSettingsChanged(AuctionSettings auctionSettingsRead) {
        if (auctionSettingsRead.getAuctionCode().equals(activeChannel.getChannelCode())) {
            auctionSettings = auctionSettingsRead;
            clock.setAuctionSettings(auctionSettingsRead.getPreferredCurrency(), auctionSettings.getChannelUpliftPercentage(), auctionSettings.getChannelUpliftPerWeightUnit());
        }
    }

    /**
     * Clears lot data and asks the server to switch this clock; channel 7 on clock 2 sends
     * "{XS|7|#02#}". The clock reset gets true only for positive channel numbers. Lot data then
     * arrives as events.
     */
    private void subscribeToChannel(int channelnumber) {
        clearCurrentLotData();
        clearInfoBars();
        clock.reset(channelnumber > 0);
        upcomingLotAdapter.clear();

        PefaApplication.sendTcpMessage(String.format(Locale.ENGLISH, "{XS|%d|#%02d#}", channelnumber, clockNumber));
    }

    /**
     * Shows the next vessels and brings up the special-lot display. A non-empty message sets the
     * vessel line, and the scroll indicators are refreshed after 50 ms. If special boxes have been
     * gathered, the lot is marked special and the box list replaces bar 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpcomingVesselsReceived(ReceivedUpcomingVessels receivedUpcomingVessels) {
        if (receivedUpcomingVessels.getRouting().getClockNumber() == clockNumber) {
            if (!receivedUpcomingVessels.isEmpty()) {
                // Four groups: vessels with supplies in the current session, then in other
                // sessions, then " | ", then vessels without supplies in the current and in other
                // sessions. Example: with-current [A, B], with-other [C], without-current [],
                // without-other [D] gives "A, B, C | D".
                String nextShipString = String.format("%s%s%s%s%s%s%s", TextUtils.join(", ", receivedUpcomingVessels.getVesselsWithSuppliesInCurrentSession()), (receivedUpcomingVessels.getVesselsWithSuppliesInOtherSession().size() > 0 && receivedUpcomingVessels.getVesselsWithSuppliesInCurrentSession().size() > 0) ? ", " : "", TextUtils.join(", ", receivedUpcomingVessels.getVesselsWithSuppliesInOtherSession()), ((receivedUpcomingVessels.getVesselsWithSuppliesInCurrentSession().size() > 0 || receivedUpcomingVessels.getVesselsWithSuppliesInOtherSession().size() > 0) && (receivedUpcomingVessels.getVesselsWithoutSuppliesInCurrentSession().size() > 0 || receivedUpcomingVessels.getVesselsWithoutSuppliesInOtherSession().size() > 0) ? " | " : ""), TextUtils.join(", ", receivedUpcomingVessels.getVesselsWithoutSuppliesInCurrentSession()), (receivedUpcomingVessels.getVesselsWithoutSuppliesInOtherSession().size() > 0 && receivedUpcomingVessels.getVesselsWithoutSuppliesInCurrentSession().size() > 0) ? ", " : "", TextUtils.join(", ", receivedUpcomingVessels.getVesselsWithoutSuppliesInOtherSession()));

                upcomingVessels.setText(nextShipString);
            }

            // The 50 ms delay lets the new text lay out before the scroll view is asked whether it
            // can scroll either way; the indicators show only when it can.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (upcomingVesselsScrollView.canScrollHorizontally(-1) || upcomingVesselsScrollView.canScrollHorizontally(1)) {
                        vesselScrollIndicatorStart.setVisibility(View.VISIBLE);
                        vesselScrollIndicatorEnd.setVisibility(View.VISIBLE);
                    } else {
                        vesselScrollIndicatorStart.setVisibility(View.GONE);
                        vesselScrollIndicatorEnd.setVisibility(View.GONE);
                    }
                }
            }, 50);

            // Bar 1's text and LED move to bar 2, or to bar 3 when bar 2 already has text, before
            // showSpecialLot overwrites bar 1 with the box list.
            if (specialLotBoxes.size() > 0) {

                currentLot.setSpecialLot(true);

                if (message2.getText().length() == 0) {
                    message2Led.setLedType(message1Led.getCurrentType(), getActivity());
                    message2.setText(message1.getText().toString());
                } else {
                    message3Led.setLedType(message1Led.getCurrentType(), getActivity());
                    message3.setText(message1.getText().toString());
                }

                message1Led.setLedType(LedView.Type.DEFAULT, getActivity());

                showSpecialLot();
            }

            // With the reverse layout, position 0 is the bottom item.
            upcomingLotsList.scrollToPosition(0);
        }
    }

    /**
     * Dispatches master messages for this clock. MESSAGE replaces bar 3, LOTINFO collects
     * special-lot boxes over a batch, ALARM plays a tone, and TRANSACTION updates a listed
     * transaction with its translated article name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuctionMasterMessageReceived(AuctionMasterMessage auctionMasterMessage) {
        if (auctionMasterMessage.getRouting().getClockNumber() == clockNumber) {
            if(auctionMasterMessage.getMessageType() == AuctionMasterMessage.Type.MESSAGE) {
                message3.setText(auctionMasterMessage.getMessage());
            } else if(auctionMasterMessage.getMessageType() == AuctionMasterMessage.Type.LOTINFO) {
                // The first message of a batch resets the box list, boxes accumulate, and the last
                // message renders them. A batch without a first message appends to the boxes
                // already held.
                if(auctionMasterMessage.isFirstMessage()) {
                    currentLot.setSpecialLot(true);
                    specialLotBoxes = new ArrayList<>();
                }

                specialLotBoxes.addAll(auctionMasterMessage.getLotBoxes());

                if(auctionMasterMessage.isLastMessage()) {
                    showSpecialLot();
                }
            } else if(auctionMasterMessage.getMessageType() == AuctionMasterMessage.Type.ALARM) {
                // Plays DTMF 0 for 500 ms at volume 100 on the notification stream.
                final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,100);
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_0,500);
                // The generator holds native audio resources; it is released once the tone ended.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toneGenerator.release();
                    }
                }, 500);
            } else if(auctionMasterMessage.getMessageType() == AuctionMasterMessage.Type.TRANSACTION) {
                Transaction transaction = auctionMasterMessage.getTransaction();
                transaction.setArticle(Session.getInstance().getSpeciesName(transaction.getArticleCode()));
                transactionListAdapter.updateTransaction(transaction);
            }
        }
    }

    /**
     * Single boxes are only stored; onUpcomingVesselsReceived renders them when it finds the list
     * non-empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpecialLotBoxReceived(LotBox lotBox) {
        if (lotBox.getRouting().getClockNumber() == clockNumber) {
            specialLotBoxes.add(lotBox);
        }
    }

    /**
     * Applies a registered sale. It shows the price and buyer, updates the last prices and the
     * trend, and builds a Transaction. It then reduces the lot's boxes and the supply weight, and
     * may reopen the calculator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransactionRegistered(TransactionRegistered transactionRegistered) {
        if (transactionRegistered.getRouting().getClockNumber() == clockNumber) {
            clock.setCurrentPrice(transactionRegistered.getPrice());
            clock.setBuyer(transactionRegistered.getBuyerName());
            currentLot.setLastTransactionPrice(transactionRegistered.getPrice());
            currentLot.setLastTransactionPriceQuality(transactionRegistered.getPrice());

            showTrendInfo();
            clock.setLastPrice(transactionRegistered.getPrice());

            Transaction transaction = new Transaction();

            transaction.setArticle(Session.getInstance().getSpeciesName(currentLot.getSpeciesCode()));
            transaction.setBuyer(transactionRegistered.getBuyerName());
            transaction.setCalibre(currentLot.getSizeCode());
            transaction.setPrice(transactionRegistered.getPrice());
            transaction.setPriceDecimals(clockData != null ? clockData.getPriceDecimals() : 2);
            transaction.setWeightDecimals(currentLot.getWeightDecimals());
            transaction.setConversionRate(clock.getConversionRate());
            transaction.setVessel(currentLot.getVesselCode());
            // The main currency counts as preferred when no preferred currency is known; otherwise
            // the trimmed clock currency is compared with it.
            transaction.setMainCurrencyIsPreferredCurrency(auctionSettings != null && auctionSettings.getPreferredCurrency() != null ? currentLot.getCurrencyClock().trim().contentEquals(auctionSettings.getPreferredCurrency()) : true);
            transaction.setPriceUpliftPercentage(auctionSettings != null ? auctionSettings.getChannelUpliftPercentage() : 0);
            transaction.setPriceUpliftperWeightUnit(auctionSettings != null ? auctionSettings.getChannelUpliftPerWeightUnit() : 0);
            transaction.setTransactionId(transactionRegistered.getTransactionNumber());
            transaction.setBuyerNumber(transactionRegistered.getBuyerNumber());

            float boughtWeight = 0;

            // For special lots the amount field is a box id. A complete box sells as one unit with
            // its weight plus rest weight. Otherwise the count of special boxes times the weight
            // per box is sold, plus the box rest weight when the special rest box was bought.
            if (currentLot.isSpecialLot()) {
                for (LotBox box : specialLotBoxes) {
                    if (box.getId() == transactionRegistered.getAmountOrBoxId()) {
                        if (box.isTakeComplete()) {
                            boughtWeight = box.getWeight() + box.getRestWeight();

                            clock.setAmountBought("1");

                            transaction.setNumberOfBoxes(1);
                            currentLot.setTotalBoxes(currentLot.getTotalBoxes() - 1);
                        } else {
                            boughtWeight += (transactionRegistered.getNumberOfSpecialBoxes() * currentLot.getWeightPerBox());

                            boughtWeight += transactionRegistered.isBoughtSpecialRestBox() ? box.getRestWeight() : 0;

                            clock.setAmountBought(String.valueOf(transactionRegistered.getNumberOfSpecialBoxes()).concat(transactionRegistered.isBoughtSpecialRestBox()? "+R" : ""));

                            transaction.setRestBoxBought(transactionRegistered.isBoughtSpecialRestBox());
                            transaction.setNumberOfBoxes(transactionRegistered.getNumberOfSpecialBoxes());

                            currentLot.setTotalBoxes(currentLot.getTotalBoxes() - transactionRegistered.getNumberOfSpecialBoxes());
                        }
                    }
                }
            } else {
                // For normal lots the amount field is a box count. Example: 4 boxes of 20.0 plus a
                // bought remainder of 3.0 give 83.0, shown as "4+R" on the clock.
                transaction.setNumberOfBoxes(transactionRegistered.getAmountOrBoxId());
                transaction.setRestBoxBought(transactionRegistered.isBoughtRestBox());

                clock.setAmountBought(String.valueOf(transactionRegistered.getAmountOrBoxId()).concat(transactionRegistered.isBoughtRestBox() ? "+R" : ""));

                currentLot.setTotalBoxes(currentLot.getTotalBoxes() - transactionRegistered.getAmountOrBoxId());
                boughtWeight += (transactionRegistered.getAmountOrBoxId() * currentLot.getWeightPerBox());
                boughtWeight += transactionRegistered.isBoughtRestBox() ? currentLot.getWeightRemainder() : 0;
            }

            transaction.setWeight(boughtWeight);

            // Supply and total weight are recomputed from the reduced box count and the current
            // remainder.
            currentSupplyWeight -= boughtWeight;

            supply.setText(Utilities.formatFloat(currentSupplyWeight, 0, true, true));
            totalWeight.setText(Utilities.formatFloat((currentLot.getTotalBoxes() * currentLot.getWeightPerBox()) + currentLot.getWeightRemainder(), currentLot.getWeightDecimals(), true, true));

            transactionListAdapter.addTransaction(transaction);
            activeChannel.addTransaction(transaction);

            boxes.setText(currentLot.getTotalBoxes() > 0 ? String.valueOf(currentLot.getTotalBoxes()) : "");

            // Once the remainder is sold it is zeroed and flagged gone, so later totals leave it
            // out.
            if (transactionRegistered.isBoughtRestBox() || (currentLot.isSpecialLot() && transactionRegistered.isBoughtSpecialRestBox())) {
                currentLot.setRemainderBox(false);
                currentLot.setWeightRemainder(0f);
                rest.setText("");
            }

            // For multi-transaction clients on channels that allow it, a non-empty purchase by one
            // of the allowed buyers opens the calculator again with the stored decision. Inside
            // the loop, buyer names the Buyer and hides the TextView field of the same name.
            if(Session.getInstance().isMultiTransactionClient() && activeChannel.isAllowsMultiTransaction() && (transactionRegistered.getAmountOrBoxId() != 0 || transactionRegistered.isBoughtRestBox() || transactionRegistered.getNumberOfSpecialBoxes() != 0)) {
                for(Buyer buyer : buyers) {
                    if(transactionRegistered.getBuyerNumber() == buyer.getBuyerNumber()) {
                        ((MainActivity)getActivity()).startCalculatorFragment(clockNumber, activeChannel.getChannelCode(), currentLot, transactionDecision, clockRunCounter, clockData.getPriceDecimals(), specialLotBoxes);
                    }
                }
            }
        }
    }

    /**
     * The buyer button opens the picker for more than one buyer and otherwise requests the active
     * buyer's info again, even when that number is 0. The channel name opens the channel picker,
     * and the trend container cycles the price panel.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buyer_button) {
            if(buyers.size() > 1) {
                ((MainActivity) getActivity()).startBuyerFragment(clockNumber, activeBuyer, buyerNumbers);
            } else {
                // Request the info of the active buyer again.
                PefaApplication.sendTcpMessage(String.format(Locale.ROOT, "{BI|%d|??|#%02d#}", activeBuyer, clockNumber));
            }
        } else if (id == R.id.channel_name) {
            // -1 is passed only if activeChannel is null.
            int channelNumber = activeChannel != null ? activeChannel.getChannelNumber() : -1;
            ((MainActivity)getActivity()).startChannelFragment(clockNumber, channelNumber);
        } else if (id == R.id.trend_container) {
            currentPriceSectionType = currentPriceSectionType.next();
            showTrendInfo();
        }
    }

    /**
     * Sends the stop message for the run. It is called from the touch handler and by the Clock
     * through ClockRunListener. The local buyers list is the session's list and hides the field;
     * if it is null, nothing is sent.
     */
    @Override
    public void clockStopped(float stopPrice, boolean userStopped) {
        ArrayList<Buyer> buyers = Session.getInstance().getBuyers();

        if(buyers == null) {
            return;
        }

        // Clockrun is stopped, build allowed buyers string for stop message.
        String allowedBuyers = "";
        // Every session buyer number is followed by a semicolon, so 12 and 15 give "12;15;".
        for (Buyer buyer: buyers) {
            allowedBuyers += String.format("%s;", buyer.getBuyerNumber());
        }

        // Below the intervention price the running time becomes the counter plus one, so counter 4
        // gives 5, and the clock's flag is reset; otherwise the clock's own running time is used.
        if (clock.isLowerThanInterventionPrice()) {
            runningTime = interventionCounter + 1;
            clock.setLowerThanInterventionPrice(false);
        } else {
            runningTime = clock.getCurrentRunningTime();
        }

        // The stop message carries, in order: the stop price with the run's price decimals, the
        // running time, 0, the active buyer, 0, the run counter, MB, "Y" or "N" for
        // multi-transaction clients, the allowed buyers, "1" for a user stop or "0", and the
        // two-digit clock number. clockData must be set here.
        String canChannelHandleMultiTransactions = "N";

        if (Session.getInstance().isMultiTransactionClient()) {
            canChannelHandleMultiTransactions = "Y";
        }

        // Send new locked price to clockserver
        PefaApplication.sendTcpMessage(String.format(Locale.ROOT, "{S0|%s|%s|%d|%s|%d|%s|MB|%s|%s|%s|#%02d#}", Utilities.formatFloat(stopPrice, clockData.getPriceDecimals(), false, false), runningTime, 0, activeBuyer, 0, clockRunCounter, canChannelHandleMultiTransactions, allowedBuyers, userStopped? "1" : "0", clockNumber));
    }

    /**
     * Returns the live object, so changes made later by this fragment show through to callers.
     */
    public Channel getActiveChannel() {
        return activeChannel;
    }

    /**
     * Shows the transaction header and list with wrap-content and transaction_list_height heights,
     * or hides both with height 0. Both views must use RelativeLayout params, or the casts throw.
     */
    public void showTransactions(boolean show) {
        if (show) {
            RelativeLayout.LayoutParams transactionListHeaderParams = (RelativeLayout.LayoutParams) transactionListHeader.getLayoutParams();
            transactionListHeaderParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            transactionListHeader.setLayoutParams(transactionListHeaderParams);
            RelativeLayout.LayoutParams transactionListParams = (RelativeLayout.LayoutParams) transactionList.getLayoutParams();
            transactionListParams.height = (int)getResources().getDimension(R.dimen.transaction_list_height);
            transactionList.setLayoutParams(transactionListParams);
        } else {
            RelativeLayout.LayoutParams transactionListHeaderParams = (RelativeLayout.LayoutParams) transactionListHeader.getLayoutParams();
            transactionListHeaderParams.height = 0;
            transactionListHeader.setLayoutParams(transactionListHeaderParams);
            RelativeLayout.LayoutParams transactionListParams = (RelativeLayout.LayoutParams) transactionList.getLayoutParams();
            transactionListParams.height = 0;
            transactionList.setLayoutParams(transactionListParams);
        }
    }

    /**
     * Dynamic translations redraw the lot texts only when the event has a timestamp and a
     * non-empty lot is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicTranslationsReceivedEvent(DynamicTranslationParameterData dynamicTranslationParameterData) {
        if(dynamicTranslationParameterData.getDateTime() != null) {
            if(currentLot != null && !currentLot.isEmpty()) {
                translateLotInfo();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaticTranslationsReceivedEvent(StaticTranslationsParameterData staticTranslationsParameterData) {
        // Static translations redraw the fixed labels only when the event has a timestamp.
        if(staticTranslationsParameterData.getDateTime() != null) {
            translateLabels();
        }
    }

    /**
     * Sets each fixed label from the session's label translations by number, with empty text when
     * a number is missing. Both quality labels use 16, and both weight labels use 658.
     */
    private void translateLabels() {
        SparseArray<String> labels = Session.getInstance().getLabelTranslations();

        nextVesselsLabel.setText(labels.get(23, ""));
        upcomingLotArticleLabel.setText(labels.get(14, ""));
        upcomingLotCalibreLabel.setText(labels.get(656, ""));
        upcomingLotQualityLabel.setText(labels.get(16, ""));
        upcomingLotBoxesLabel.setText(labels.get(835, ""));
        upcomingLotWeightLabel.setText(labels.get(658, ""));
        upcomingLotCertificateLabel.setText(labels.get(834, ""));
        trendLabel.setText(labels.get(12, ""));
        currentLotBoxWeightLabel.setText(labels.get(1, ""));
        currentLotBoxesLabel.setText(labels.get(2, ""));
        currentLotRestLabel.setText(labels.get(3, ""));
        currentLotTotalWeightLabel.setText(labels.get(4, ""));
        currentLotQualityLabel.setText(labels.get(16, ""));
        supplyLabel.setText(labels.get(18, ""));
        minTakingLabel.setText(labels.get(7, ""));
        transactionVesselLabel.setText(labels.get(751, ""));
        transactionArticleLabel.setText(labels.get(895, ""));
        transactionBoxesLabel.setText(labels.get(934, ""));
        transactionWeightLabel.setText(labels.get(658, ""));
        transactionPriceLabel.setText(labels.get(5, ""));
        transactionLocalPriceLabel.setText(labels.get(13, ""));
        transactionBuyerLabel.setText(labels.get(9, ""));
        // The channel field returns to its translated placeholder label only when no channel is
        // active.
        if (activeChannel.getChannelNumber() == 0) {
            channel.setText(labels.get(929, ""));
        }
    }

    /**
     * Re-translates lot texts after new dynamic data. Unlike onCurrentLotEvent, names are not
     * capitalised, the fishing location leaves out its code, and the size text leaves out the size
     * code. Vessel, weights and bar texts are left as they are.
     */
    private void translateLotInfo() {
        speciesOriginSea.setText(Session.getInstance().getFishingArea(currentLot.getSpeciesOriginSea()));

        speciesName.setText(Session.getInstance().getSpeciesName(currentLot.getSpeciesCode()));

        fishingLocation.setText(Session.getInstance().getFishingGround(currentLot.getFishingGround()));

        Size size = Session.getInstance().getSize(String.format("%s%s%s", currentLot.getSpeciesCode(), currentLot.getProcessingCode(), currentLot.getSizeCode()));
        sizeCode.setText(String.format("%s %s %s", size.getSize1(), size.getSize2(), size.getUnit()));

        currentLotCodes.setText(String.format("%s %s %s", Session.getInstance().getForm(currentLot.getFormCode()), Session.getInstance().getProcessing(currentLot.getProcessingCode()), (Session.getInstance().getPreservation(currentLot.getPreservationCode()).contentEquals("?") ? "" : Session.getInstance().getPreservation(currentLot.getPreservationCode()))));

        quality.setText(String.format("%s %s", currentLot.getQim(), Session.getInstance().getQuality(currentLot.getQualityCode())));
    }

    /**
     * Show-all maps to a non-personal adapter. Before onCreateView has created the adapter, the
     * call does nothing.
     */
    public void setShowAllTransactions(boolean show) {
        if(transactionListAdapter != null) {
            transactionListAdapter.setIsPersonal(!show);
        }
    }

    /**
     * The two price panels, cycled in declaration order by next.
     */
    private enum PriceSectionType {
        LAST_PRICE, PRICE_TREND;

        /**
         * values() builds a new array on every call, so it is cached once. next wraps around:
         * LAST_PRICE (0) gives (0+1)%2 = 1, PRICE_TREND, and PRICE_TREND gives (1+1)%2 = 0,
         * LAST_PRICE.
         */
        private static PriceSectionType[] values = values();
        public PriceSectionType next() {
            return values[(this.ordinal() + 1) % values.length];
        }
    }

    /**
     * Blanks every lot field, the trend section and the special-lot boxes. The info bars and the
     * upcoming-lot adapter are cleared separately by the callers.
     */
    private void clearCurrentLotData() {
        upcomingVessels.setText("");
        minTaking.setText("");
        speciesNameLatin.setText("");
        speciesOriginSea.setText("");
        currentShip.setText("");
        speciesName.setText("");
        fishingLocation.setText("");
        sizeCode.setText("");
        daysAtSea.setText("");
        currentLotCodes.setText("");
        weightPerBox.setText("");
        boxes.setText("");
        rest.setText("");
        totalWeight.setText("");
        quality.setText("");
        supply.setText("");
        clearTrendData();
        specialLotBoxes.clear();
    }

    /**
     * Resets all four indicators to DEFAULT and blanks every trend vessel and price and the last
     * price, so showTrendInfo starts from a clean panel.
     */
    private void clearTrendData() {
        trendIndicator1.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
        trendIndicator2.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
        trendIndicator3.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
        trendIndicator4.setLedType(TriangleLedView.Type.DEFAULT, getActivity());
        vessel1.setText("");
        vessel2.setText("");
        vessel3.setText("");
        vessel4.setText("");
        price1.setText("");
        price2.setText("");
        price3.setText("");
        price4.setText("");
        lastPrice.setText("");
    }

    /**
     * Blanks all three bars and sets their LEDs to DEFAULT; the lot handlers then set only the
     * bars and LEDs that apply.
     */
    private void clearInfoBars() {
        message1.setText("");
        message2.setText("");
        message3.setText("");
        message1Led.setLedType(LedView.Type.DEFAULT, getActivity());
        message2Led.setLedType(LedView.Type.DEFAULT, getActivity());
        message3Led.setLedType(LedView.Type.DEFAULT, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends event delivery for this fragment; registration happened in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
