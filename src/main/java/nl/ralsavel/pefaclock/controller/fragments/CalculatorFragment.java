/*
 * Runs the purchase calculator shown for one clock after a buyer stops it. onCreateView reads the
 * lot, price and buyer from the arguments bundle built by newInstance, converts the price to the
 * channel's preferred currency with uplifts, and builds either a numeric keypad or, when
 * special-lot boxes are passed, a five-column grid of selectable boxes. A ValueAnimator grows a
 * progress bar for timePerTransaction milliseconds; when it ends, or when OK is pressed,
 * sendTransactionRequest sends a TC message over TCP and the fragment removes itself. Between
 * onStart and onStop it listens on EventBus, closing without sending when a new lot, clock data or
 * a registered transaction arrives for its clock, and filling in the buyer name from Buyer events.
 * The selection lives either in selectedAmountOfBoxes and restSelected or in the selected flags of
 * LotBox objects shared by specialLotBoxes and specialLotListItems.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.ClockData;
import nl.ralsavel.pefaclock.model.entities.CurrentLot;
import nl.ralsavel.pefaclock.model.entities.LotBox;
import nl.ralsavel.pefaclock.model.entities.TransactionDecision;
import nl.ralsavel.pefaclock.model.entities.TransactionRegistered;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment gets added to the mainactivity, it's a calculator interface where
 * the user can enter an amount that the buyer wants to buy.
 */
public class CalculatorFragment extends Fragment implements View.OnClickListener, OnBuyerClickedListener {

    // Total number of boxes in the lot
    private int numberOfBoxes;

    // Weight of a single box
    private float weightPerBox;

    // Remaining weight next to the full boxes
    private float restWeight;

    // Minimum number of boxes to take
    private int minTaking;

    // Duration of the transaction progress bar
    private int timePerTransaction;

    // Buyernumber
    private int currentBuyer;

    // Clock run counter sent with the transaction
    private int clockRunCounter;

    // Currency
    private String currency;

    // Kg
    private String weightUnit;

    // Number of weight decimals
    private int weightDecimals;

    // Clocknumber
    private int clockNumber;

    // Current price
    private float price;

    // Number of price decimals
    private int priceDecimals;

    // Number of decimals for prices in the preferred currency
    private int preferredCurrencyDecimals;

    // User has the option to ask for the rest amount as well as the amount selected
    private boolean restSelected = false;

    // If max is selected, rest can not be added
    private boolean maxSelected = false;

    // Shows the buyer name
    private TextView buyerNameText;

    // Shows the buyer number
    private TextView buyerNumberText;

    // Buyer switch icon, shown when there is more than one buyer
    private TextView buyerSwitchIcon;

    // Relative layout as button which can be tapped to show the buyer list
    private RelativeLayout buyerButton;

    // Reference to buyer list
    private ListView buyerList;

    // Reference to buyer list adapter
    private BuyerListAdapter buyerListAdapter;

    // Stores all buyers
    private ArrayList<Buyer> buyers = new ArrayList<>();

    // In what order of the buyerlist is the user (starts at 0)
    private int buyerOrdinal = 0;

    // Animator object for the progress bar
    private ValueAnimator anim;

    // Progress bar itself
    private View progressBar;

    // Number of parts
    private TextView boxes;

    // Weight per part
    private TextView weightPerBoxText;

    // Rest weight
    private TextView restWeightText;

    // Total logistics weight
    private TextView totalWeight;

    // Price textview
    private TextView priceText;

    // Price in preferred currency, including uplifts
    private float currentPriceInPreferredCurrency;

    // Price in preferred currency
    private TextView pricePreferredCurrencyText;

    // Shows total price
    private TextView totalPriceText;

    // Shows selected amout of boxes
    private TextView selectedAmountOfBoxes;

    // Shows selected total logistics weight
    private TextView selectedTotalWeight;

    // Label for weight per box
    private TextView unitPerBoxDescription;

    // Label for rest weight
    private TextView restWeightDescription;

    // Label for total boxes
    private TextView totalBoxesDescription;

    // Label for total weight
    private TextView totalWeightDescription;

    // Views for calculator buttons and keys
    private View button1, button2, button3, button4, button5,
            button6, button7, button8, button9, button0;

    /**
     * Shows REST_TEXT while the rest weight is part of the selection and is empty otherwise;
     * written by the rest, min and max buttons and, in grid mode, by updateTotalWeightAndPrice.
     */
    private TextView restSelectedField;

    /**
     * Bound in onCreateView to either the keypad ids or the special-lot ids, so onClick tells the
     * two modes apart by view id rather than by which field was clicked.
     */
    private TextView buttonCe, buttonOk, buttonMax, buttonMin;

    /**
     * Only assigned in keypad mode; in grid mode it stays null, which is why clear() touches it
     * only when specialLotBoxes is empty.
     */
    private CheckBox buttonRest;

    // Now for special lots
    private ArrayList<LotBox> specialLotBoxes;
    /**
     * Cells of the five-column grid: SELECTOR and BLANK placeholders plus the very LotBox objects
     * held in specialLotBoxes, so a selected flag set through the grid is seen by the total and
     * transaction code.
     */
    private ArrayList<LotBox> specialLotListItems;
    private RecyclerView specialLotBoxList;
    private SpecialLotBoxAdapter specialLotBoxAdapter;

    // Is it a block lot
    private boolean isBlock;

    // Stores the settings from this auction
    private AuctionSettings auctionSettings = new AuctionSettings();

    /**
     * Bundle keys shared by newInstance and onCreateView; a key changed on only one side makes the
     * read fall back to the Bundle default of 0, 0f, false or null.
     */
    private static final String CHANNEL_CODE = "channelCode";
    private static final String PRICE = "price";
    private static final String PRICE_DECIMALS = "priceDecimals";
    private static final String CLOCK_RUN_COUNTER = "clockRunCounter";
    private static final String CLOCK_NUMBER = "clockNumber";
    private static final String CURRENCY = "currency";
    private static final String NUMBER_OF_BOXES = "numberOfBoxes";
    private static final String WEIGHT_DECIMALS = "weightDecimals";
    private static final String WEIGHT_UNIT = "weightUnit";
    private static final String TIME_PER_TRANSACTION = "timePerTransaction";
    private static final String WEIGHT_PER_BOX = "weightPerBox";
    private static final String REST_WEIGHT = "restWeight";
    private static final String CURRENT_BUYER = "currentBuyer";
    private static final String MIN_TAKING = "minTaking";
    private static final String SPECIAL_LOT_BOXES = "specialLotBoxes";
    private static final String IS_BLOCK = "isBlock";
    /**
     * Marker shown next to the selected amount while the rest weight is included.
     */
    private static final String REST_TEXT = "+R";

    // Rate from the clock currency to the preferred currency
    private float conversionRate;

    // Prevents sending multiple transaction requests
    private boolean transactionSent = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CalculatorFragment.
     */
    public static CalculatorFragment newInstance(int clockNumber,
                                                 String channelCode,
                                                 CurrentLot currentLot,
                                                 TransactionDecision transactionDecision,
                                                 int clockRunCounter,
                                                 int priceDecimals,
                                                 ArrayList<LotBox> specialLotBoxes) {

        // Every value onCreateView needs goes into the arguments bundle rather than into fields,
        // so the fragment can be rebuilt from it when the system recreates it; each key written
        // here must match a getArguments() read in onCreateView.
        CalculatorFragment fragment = new CalculatorFragment();
        Bundle args = new Bundle();

        args.putInt(CLOCK_NUMBER, clockNumber);
        args.putString(CHANNEL_CODE, channelCode);
        args.putFloat(WEIGHT_PER_BOX, currentLot.getWeightPerBox());
        args.putFloat(REST_WEIGHT, currentLot.getWeightRemainder());
        args.putInt(NUMBER_OF_BOXES, currentLot.getTotalBoxes());
        args.putInt(TIME_PER_TRANSACTION, transactionDecision.getTimePerTransaction());
        args.putInt(CURRENT_BUYER, transactionDecision.getBuyer());
        args.putInt(CLOCK_RUN_COUNTER, clockRunCounter);
        args.putInt(MIN_TAKING, currentLot.getMinTaking());
        args.putString(CURRENCY, currentLot.getCurrencyClock());
        args.putFloat(PRICE, transactionDecision.getPrice());
        args.putInt(PRICE_DECIMALS, priceDecimals);
        args.putString(WEIGHT_UNIT, currentLot.getUnit());
        args.putInt(WEIGHT_DECIMALS, currentLot.getWeightDecimals());
        args.putParcelableArrayList(SPECIAL_LOT_BOXES, specialLotBoxes);
        args.putBoolean(IS_BLOCK, currentLot.isBlock());

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments, computes the conversion and preferred-currency price, builds the keypad
     * or the box grid, wires the buttons and starts the countdown that ends in
     * sendTransactionRequest. The countdown and the buyer-name request both start here, before the
     * view is even returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);

        // Get all the variables that were passed to newInstance
        String channelCode = getArguments().getString(CHANNEL_CODE);
        // The same list object is handed to BuyerListAdapter below, so the fragment and the
        // adapter read one buyer list.
        buyers = Utilities.getAllowedBuyersForChannel(channelCode);
        clockNumber = getArguments().getInt(CLOCK_NUMBER);
        numberOfBoxes = getArguments().getInt(NUMBER_OF_BOXES);
        timePerTransaction = getArguments().getInt(TIME_PER_TRANSACTION);
        weightPerBox = getArguments().getFloat(WEIGHT_PER_BOX);
        restWeight = getArguments().getFloat(REST_WEIGHT);
        currentBuyer = getArguments().getInt(CURRENT_BUYER);
        clockRunCounter = getArguments().getInt(CLOCK_RUN_COUNTER);
        minTaking = getArguments().getInt(MIN_TAKING);
        currency = getArguments().getString(CURRENCY);
        price = getArguments().getFloat(PRICE);
        priceDecimals = getArguments().getInt(PRICE_DECIMALS);
        weightUnit = getArguments().getString(WEIGHT_UNIT);
        weightDecimals = getArguments().getInt(WEIGHT_DECIMALS);
        specialLotBoxes = getArguments().getParcelableArrayList(SPECIAL_LOT_BOXES);
        isBlock = getArguments().getBoolean(IS_BLOCK);

        // Set the adapter for the list view of buyers
        buyerList = view.findViewById(R.id.calculator_buyers);
        // The adapter starts with currentBuyer highlighted and calls back into onBuyerClicked on
        // this fragment when a row is tapped.
        buyerListAdapter = new BuyerListAdapter(getActivity(), buyers, currentBuyer, this);
        buyerList.setAdapter(buyerListAdapter);

        // Get the settings for this channel
        auctionSettings = Session.getInstance().getAuctionSettings(channelCode);

        // Without a clock currency or preferred currency the ratio is 1:1
        if (currency.contentEquals("") || auctionSettings.getPreferredCurrency() == null || auctionSettings.getPreferredCurrency().length() <= 0) {
            conversionRate = 1f;
        } else {
            // The clock price times this rate gives the preferred-currency price computed further
            // down.
            conversionRate = (float) Session.getInstance().getConversionRate(auctionSettings.getPreferredCurrency(), currency);
        }

        // Buttons
        buyerNameText = view.findViewById(R.id.buyer_name);
        buyerNumberText = view.findViewById(R.id.buyer_number);
        // Only the number is known at this point; the name is filled in by onBuyerDataRecieved
        // once the request sent at the end of this method is answered.
        buyerNumberText.setText(String.valueOf(currentBuyer));

        // If there is more than 1 buyer linked to the fastclock device, show the switcher icon
        // and create a switch button
        if (buyers.size() > 1) {
            // With one buyer or none, the switch icon is not made visible here and the button gets
            // no listener, so the buyer list cannot be opened.
            buyerSwitchIcon = view.findViewById(R.id.calculator_buyer_switch_icon);
            buyerSwitchIcon.setVisibility(View.VISIBLE);
            buyerButton = view.findViewById(R.id.calculator_buyer_button);
            buyerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is hidden again by onBuyerClicked once a buyer is picked.
                    buyerList.setVisibility(View.VISIBLE);
                }
            });
        }

        // Info
        unitPerBoxDescription = view.findViewById(R.id.description_weight_per_box);
        restWeightDescription = view.findViewById(R.id.description_rest_weight);
        totalBoxesDescription = view.findViewById(R.id.description_total_boxes);
        totalWeightDescription = view.findViewById(R.id.description_total_weight);

        // Example for the filter below: a lot of 120 boxes allows at most three characters in this
        // field, and a lot of 0 boxes allows one.
        selectedAmountOfBoxes = view.findViewById(R.id.selected_amount_of_boxes);
        // Ensures that the field can't take more digits than the number of boxes has
        selectedAmountOfBoxes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf(numberOfBoxes).length())});

        restSelectedField = view.findViewById(R.id.rest_selected);
        selectedTotalWeight = view.findViewById(R.id.selected_total_weight);

        totalWeight = view.findViewById(R.id.total_weight);
        // Weight of the whole lot: 12 boxes of 10.5 plus a rest of 2.25 give 126 + 2.25 = 128.25,
        // rounded to weightDecimals before formatting.
        totalWeight.setText(Utilities.formatFloat(Utilities.roundDecimals(((numberOfBoxes * weightPerBox) + restWeight), weightDecimals), weightDecimals, true, true));
        boxes = view.findViewById(R.id.total_boxes);
        // Zero boxes here, and zero rest on the rest field below, leave the field empty instead of
        // showing 0.
        boxes.setText(numberOfBoxes > 0 ? String.valueOf(numberOfBoxes) : "");
        restWeightText = view.findViewById(R.id.rest_weight);
        restWeightText.setText(restWeight > 0 ? Utilities.formatFloat(Utilities.roundDecimals(restWeight, weightDecimals), weightDecimals, true, true) : "");
        weightPerBoxText = view.findViewById(R.id.weight_per_box);
        weightPerBoxText.setText(Utilities.formatFloat(Utilities.roundDecimals(weightPerBox, weightDecimals), weightDecimals, true, true));

        priceText = view.findViewById(R.id.price_stopped);
        // The stopped price is shown in the clock currency; the converted, uplifted price goes to
        // the separate preferred-currency field below.
        priceText.setText(String.format(Locale.ROOT, "%s %s", Utilities.formatFloat(Utilities.roundDecimals(price, priceDecimals), priceDecimals, true, true), currency));
        totalPriceText = view.findViewById(R.id.price_total);

        // If the inverse of the conversion rate is more than 1.25 then set preferred decimals to 2
        // Else the preferred currency uses the same decimals as the clock price
        preferredCurrencyDecimals = (1 / conversionRate) > 1.25f ? 2 : priceDecimals;
        // If there is an uplift set the price to it after conversion
        currentPriceInPreferredCurrency = (price * conversionRate) + (auctionSettings.getChannelUpliftPercentage() > 0f ? (price * conversionRate) * (auctionSettings.getChannelUpliftPercentage() / 100) : 0);
        // There can also be an uplift per weight unit
        currentPriceInPreferredCurrency = currentPriceInPreferredCurrency + auctionSettings.getChannelUpliftPerWeightUnit();
        // Worked example: price 2.00, rate 0.9, percentage uplift 5 and per-unit uplift 0.05 give
        // 1.80 + 0.09 + 0.05 = 1.94. Since 1 / 0.9 is about 1.11, not above 1.25, it is rounded to
        // priceDecimals; a rate of 0.5 gives 1 / 0.5 = 2, so 2 decimals would be used. This unit
        // price times the selected weight is the total price.
        currentPriceInPreferredCurrency = Utilities.roundDecimals(currentPriceInPreferredCurrency, preferredCurrencyDecimals);

        pricePreferredCurrencyText = view.findViewById(R.id.price_stopped_preferred_currency);
        // Only show the preferred currency text if there is a conversion rate
        // or an uplift set by for the channel
        if ((auctionSettings.getPreferredCurrency() != null && auctionSettings.getPreferredCurrency().length() > 0 && !currency.equals(auctionSettings.getPreferredCurrency()))
                || auctionSettings.getChannelUpliftPercentage() > 0
                || auctionSettings.getChannelUpliftPerWeightUnit() > 0) {
            pricePreferredCurrencyText.setText(String.format(Locale.ROOT, "%s %s",
                    Utilities.formatFloat(Utilities.roundDecimals(currentPriceInPreferredCurrency, preferredCurrencyDecimals), preferredCurrencyDecimals, true, true),
                    auctionSettings.getPreferredCurrency()));
        }

        // A non-empty special-box list switches the fragment into grid mode; clear,
        // updateTotalWeightAndPrice and sendTransactionRequest repeat this size check to choose
        // their branch.
        if (specialLotBoxes.size() > 0) {

            // Prepare the box data
            Hashtable<String, Pair<ArrayList<LotBox>, ArrayList<LotBox>>> vesselRows = new Hashtable<>();

            ArrayList<LotBox> flattenedBoxes = new ArrayList<>();

            // Filter out the complete takes and add it to the complete row
            // Split the partial takes into separate boxes for the partial row
            for (int i = 0; i < specialLotBoxes.size(); i++) {

                // Creating the pair on first sight of a vessel lets both branches below add to it
                // without null checks.
                if (!vesselRows.containsKey(specialLotBoxes.get(i).getVessel())) {
                    vesselRows.put(specialLotBoxes.get(i).getVessel(), new Pair<>(new ArrayList<LotBox>(), new ArrayList<LotBox>()));
                }

                if (specialLotBoxes.get(i).isTakeComplete()) {
                    // LotBox complete take
                    LotBox lotBox = specialLotBoxes.get(i);

                    // A complete take stays a single cell and goes into the flattened list as the
                    // same object.
                    flattenedBoxes.add(lotBox);

                    // Add to vessel complete row
                    vesselRows.get(lotBox.getVessel()).second.add(lotBox);

                } else {

                    // LotBox partial take (separate boxes)
                    LotBox lotBox = specialLotBoxes.get(i);
                    Log.e("Block", "onCreateView: numberofboxes" + lotBox.getNumberOfBoxes() + "   restWeight:" + lotBox.getRestWeight() + "  weight:" + lotBox.getWeight());

                    // For every box from the number of boxes in the partial take, create a separate box to display on the screen
                    for (int j = 0; j < lotBox.getNumberOfBoxes(); j++) {
                        // Divide the weight without the rest equally between the boxes
                        LotBox b = new LotBox(lotBox.getId(), 1, (lotBox.getWeight() - lotBox.getRestWeight()) / lotBox.getNumberOfBoxes(), lotBox.getVessel(), lotBox.isTakeComplete(), 0);
                        flattenedBoxes.add(b);
                        // Add to vessel partial row
                        vesselRows.get(b.getVessel()).first.add(b);
                    }

                    // The rest becomes its own cell so it can be picked apart from the full boxes;
                    // sendTransactionRequest reports it as the take's rest flag.
                    if (lotBox.getRestWeight() > 0) {
                        LotBox box = new LotBox(lotBox.getId(), 1, 0, lotBox.getVessel(), lotBox.isTakeComplete(), lotBox.getRestWeight());
                        flattenedBoxes.add(box);
                        vesselRows.get(box.getVessel()).first.add(box);
                    }
                }
            }

            // From here on specialLotBoxes holds the flattened cells, not the passed-in takes, and
            // every later loop over it works per cell.
            specialLotBoxes = flattenedBoxes;
            // Filled vessel by vessel, each section padded to whole rows.
            specialLotListItems = new ArrayList<>();

            // List needs to be 5 columns wide, get the rows of all unique vessels
            Set<String> vessels = vesselRows.keySet();

            // Copy the boxes to the items that will be used in the recyclerview
            for (String vessel : vessels) {
                // Hashtable yields its keys in no defined order, so the order of vessels in the
                // grid need not match the order of the input.
                ArrayList<LotBox> partialTakeBoxes = vesselRows.get(vessel).first;

                // Only for partial take rows
                if (partialTakeBoxes.size() > 0) {
                    // Each grid row is a SELECTOR cell followed by four cells. Example: six
                    // partial boxes give S b b b b, then S b b BLANK BLANK, ten cells in all,
                    // because the size check below adds a new selector whenever a row is full and
                    // the while loop pads the last row.
                    specialLotListItems.add(new LotBox("SELECTOR", vessel));
                    for (LotBox b1 : partialTakeBoxes) {
                        if (specialLotListItems.size() % 5 == 0) {
                            specialLotListItems.add(new LotBox("SELECTOR", vessel));
                        }
                        specialLotListItems.add(b1);
                    }
                    // Padding keeps the list length a multiple of 5, so the next section starts
                    // its own row and the four cells after any selector always exist and belong to
                    // its row.
                    while (specialLotListItems.size() % 5 != 0) {
                        specialLotListItems.add(new LotBox("BLANK", vessel));
                    }
                }

                ArrayList<LotBox> completeTakeBoxes = vesselRows.get(vessel).second;

                // The complete-take section of the vessel follows its partial section and is laid
                // out the same way.
                if (completeTakeBoxes.size() > 0) {
                    specialLotListItems.add(new LotBox("SELECTOR", vessel));
                    for (LotBox b2 : completeTakeBoxes) {
                        if (specialLotListItems.size() % 5 == 0) {
                            specialLotListItems.add(new LotBox("SELECTOR", vessel));
                        }
                        specialLotListItems.add(b2);
                    }
                    while (specialLotListItems.size() % 5 != 0) {
                        specialLotListItems.add(new LotBox("BLANK", vessel));
                    }
                }
            }

            // The span of 5 must match the row width used when building specialLotListItems, or
            // the selectors would not sit at the start of each row.
            final GridLayoutManager glm = new GridLayoutManager(getActivity(), 5);
            specialLotBoxAdapter = new SpecialLotBoxAdapter(weightUnit, weightDecimals);

            // Make boxes visible
            specialLotBoxList = view.findViewById(R.id.special_lot_box_list);
            specialLotBoxList.setVisibility(View.VISIBLE);
            specialLotBoxList.setLayoutManager(glm);
            specialLotBoxList.setAdapter(specialLotBoxAdapter);

            // The regular calculator button layout is hidden
            LinearLayout regularButtonLayout = view.findViewById(R.id.button_container);
            // Grid mode swaps the keypad for the special-lot buttons; no digit or rest keys get
            // listeners in this mode.
            regularButtonLayout.setVisibility(View.GONE);

            // Show the special layout
            LinearLayout specialButtonLayout = view.findViewById(R.id.button_container_special_lot);
            specialButtonLayout.setVisibility(View.VISIBLE);

            // Buttons on bottom of layout
            buttonOk = view.findViewById(R.id.button_ok_special_lot);
            buttonCe = view.findViewById(R.id.button_ce_special_lot);
            buttonMax = view.findViewById(R.id.button_max_special_lot);
            buttonMin = view.findViewById(R.id.button_min_special_lot);

        } else {

            // Buttons
            buttonOk = view.findViewById(R.id.button_ok);

            // Numeric buttons
            button1 = view.findViewById(R.id.number1);
            button1.setOnClickListener(this);
            button2 = view.findViewById(R.id.number2);
            button2.setOnClickListener(this);
            button3 = view.findViewById(R.id.number3);
            button3.setOnClickListener(this);
            button4 = view.findViewById(R.id.number4);
            button4.setOnClickListener(this);
            button5 = view.findViewById(R.id.number5);
            button5.setOnClickListener(this);
            button6 = view.findViewById(R.id.number6);
            button6.setOnClickListener(this);
            button7 = view.findViewById(R.id.number7);
            button7.setOnClickListener(this);
            button8 = view.findViewById(R.id.number8);
            button8.setOnClickListener(this);
            button9 = view.findViewById(R.id.number9);
            button9.setOnClickListener(this);
            button0 = view.findViewById(R.id.number0);
            button0.setOnClickListener(this);

            buttonCe = view.findViewById(R.id.button_ce);
            buttonMax = view.findViewById(R.id.button_max);
            buttonMin = view.findViewById(R.id.button_min);
            // The rest checkbox exists only in keypad mode; in grid mode a rest is picked as its
            // own cell.
            buttonRest = view.findViewById(R.id.button_rest);
            buttonRest.setOnClickListener(this);
        }

        // These four fields point at whichever layout's views were bound above, so one set of
        // listeners serves both modes.
        buttonOk.setOnClickListener(this);
        buttonMax.setOnClickListener(this);
        buttonCe.setOnClickListener(this);
        buttonMin.setOnClickListener(this);

        // Animator settings
        progressBar = view.findViewById(R.id.purchase_progress_bar);
        // Full width or 1/3 depending on device / orientation
        anim = ValueAnimator.ofInt(0,
                (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                        ((MainActivity) getActivity()).getScreenSize().x / 3 :
                        ((MainActivity) getActivity()).getScreenSize().x);

        // The bar grows from 0 to the screen width, or a third of it on a landscape tablet (1920
        // px gives 640 px), at constant speed, so its length shows how much of timePerTransaction
        // has passed.
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value is the bar width in pixels for the current frame.
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
                layoutParams.width = val;
                progressBar.setLayoutParams(layoutParams);
            }
        });

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // clear() runs first and empties the selection, so a request sent on timeout
                // carries zero boxes, no rest and a blank box list; a selection only goes out
                // through the OK buttons. If OK already sent, transactionSent turns this call into
                // a no-op.
                clear();
                sendTransactionRequest();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The duration is in milliseconds, and the countdown starts as soon as the view is
        // created, not on the first touch.
        anim.setDuration(timePerTransaction);
        anim.start();
        // The name is asked for the buyer given by the transaction decision; switching buyers
        // later sends a fresh request.
        requestBuyerData(currentBuyer);
        translateLabels();

        return view;
    }

    /**
     * Subscribing only between onStart and onStop means clock events arriving while the fragment
     * is stopped are not delivered to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Label texts come from the session's translation table under keys 1 to 4; a missing key
     * leaves the label empty.
     */
    private void translateLabels() {
        SparseArray<String> translations = Session.getInstance().getLabelTranslations();

        unitPerBoxDescription.setText(translations.get(1, ""));
        totalBoxesDescription.setText(translations.get(2, ""));
        restWeightDescription.setText(translations.get(3, ""));
        totalWeightDescription.setText(translations.get(4, ""));
    }

    /**
     * Steps round-robin through the allowed buyers: with three buyers, ordinal 2 wraps to 0. The
     * new number is shown at once and its name is requested.
     */
    private void nextBuyer() {

        // No need for this function if there is only 1 allowed buyer
        if (buyers.size() < 2) {
            return;
        }

        // Start over at 0 if the current buyerOrdinal is the last item in the buyers list
        buyerOrdinal = (buyerOrdinal == buyers.size() - 1) ? 0 : buyerOrdinal + 1;

        // Get the buyer number at buyerOrdinal index
        currentBuyer = buyers.get(buyerOrdinal).getBuyerNumber();

        // Show the buyer number
        buyerNumberText.setText(String.valueOf(currentBuyer));

        requestBuyerData(currentBuyer);
    }

    private void requestBuyerData(int buyerNumber) {
        // Example: buyer 1234 on clock 5 gives {BI|1234|??|#05#}; %02d pads the clock number to
        // two digits.
        String buyerInfoMessage = String.format(Locale.ROOT, "{BI|%d|??|#%02d#}", buyerNumber, clockNumber);
        PefaApplication.sendTcpMessage(buyerInfoMessage);
    }

    /**
     * Buyer events for another clock, or for a buyer other than currentBuyer, are ignored, so a
     * late reply for a buyer already switched away from does not overwrite the name.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuyerDataRecieved(final Buyer buyer) {
        if (buyer.getRouting().getClockNumber() == clockNumber && buyer.getBuyerNumber() == currentBuyer) {
            buyerNameText.setText(buyer.getBuyerName());
        }
    }

    /**
     * A new lot on this clock ends the calculation: close() drops the animator listeners and
     * removes the fragment, so nothing is sent.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurrentLotEvent(final CurrentLot currentLot) {
        if (currentLot.getRouting().getClockNumber() == clockNumber) {
            close();
        }
    }

    /**
     * Clock data for this clock likewise closes the calculator without sending a transaction.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClockRunEvent(final ClockData clockData) {
        if (clockData.getRouting().getClockNumber() == clockNumber) {
            close();
        }
    }

    /**
     * Any registered transaction on this clock closes the calculator; only the clock number is
     * compared, not the buyer.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransactionRegistered(final TransactionRegistered transactionRegistered) {
        if (transactionRegistered.getRouting().getClockNumber() == clockNumber) {
            close();
        }
    }

    /**
     * Builds the TC message from whichever mode's selection is current, sends it and closes. The
     * flag is set before anything is built or sent, so OK and the animation end cannot both send
     * even if both reach this method.
     */
    private void sendTransactionRequest() {

        // Prevent two delayed transaction requests being sent
        if (transactionSent) {
            return;
        }
        transactionSent = true;

        int amountOfBoxes = 0;
        boolean rest = false;
        // Collects one entry per selected take, each ending in a slash: 'id/' for a complete take
        // and 'id+count+restflag/' for a partial one. It starts as a single space, which stays the
        // whole field when nothing is selected.
        String selectedBoxes = " ";

        if (specialLotBoxes.size() > 0) {

            // The cells of one partial take are appended next to each other during flattening, so
            // remembering the last reported id is enough to skip the rest of that take.
            int tempId = -1;

            // Loop through lotboxes to see how many full boxes and rests are selected
            for (LotBox b : specialLotBoxes) {
                if (tempId != b.getId()) {

                    if (b.isSelected()) {
                        if (!b.isTakeComplete()) {
                            tempId = b.getId();
                            int amount = 0;
                            boolean partialRest = false;
                            // Counts every selected cell of this take, not just the one found:
                            // full cells add to amount, a selected rest cell sets the rest flag.
                            for (int i = 0; i < specialLotBoxes.size(); i++) {
                                if (specialLotBoxes.get(i).getId() == b.getId() && specialLotBoxes.get(i).isSelected()) {
                                    if (specialLotBoxes.get(i).getRestWeight() > 0) {
                                        partialRest = true;
                                    } else {
                                        amount++;
                                    }
                                }
                            }

                            // Example: take 7 with two full cells and its rest cell selected
                            // appends '7+2+1/'; if complete take 9 follows, the field reads '
                            // 7+2+1/9/'.
                            selectedBoxes = String.format(Locale.ROOT, "%s%d+%d+%d/", selectedBoxes, b.getId(), amount, partialRest ? 1 : 0);

                        } else {
                            selectedBoxes = String.format(Locale.ROOT, "%s%d/", selectedBoxes, b.getId());
                        }
                    }

                    // These totals change only for cells that reach this point, that is cells not
                    // skipped by the tempId check above.
                    if (b.isSelected() && b.getWeight() > 0) {
                        amountOfBoxes++;
                    } else if (b.isSelected() && b.getRestWeight() > 0) {
                        rest = true;
                    }
                }
            }

        } else {
            // An empty field, zero, or a count below minTaking sends 0 boxes: with minTaking 5,
            // typing 3 sends 0 and typing 6 sends 6. The rest flag is sent as chosen either way.
            amountOfBoxes = selectedAmountOfBoxes.getText().toString().trim().contentEquals("") || Integer.valueOf(selectedAmountOfBoxes.getText().toString().trim()) == 0 ||
                    Integer.valueOf(selectedAmountOfBoxes.getText().toString()) < minTaking ? 0 : Integer.valueOf(selectedAmountOfBoxes.getText().toString());
            rest = restSelected;
        }

        // Fields in order: buyer, box count, rest as 1 or 0, clock run counter, the selected-box
        // list and the clock number padded to two digits. Example: buyer 1234, 6 boxes, rest, run
        // 12, clock 5 gives {TC|1234|6|1|12| |#05#}.
        String transactionMessage = String.format(Locale.ROOT, "{TC|%s|%d|%d|%d|%s|#%02d#}", currentBuyer, amountOfBoxes, rest ? 1 : 0, clockRunCounter, selectedBoxes, clockNumber);

        PefaApplication.sendTcpMessage(transactionMessage);

        // The fragment closes as soon as the message is out; it does not wait for the
        // TransactionRegistered event.
        close();
    }

    /**
     * Shared exit for sending and for clock events. Removing the listeners means a countdown that
     * ends after this point no longer calls clear or sendTransactionRequest.
     */
    private void close() {
        clear();
        if (anim != null) {
            anim.removeAllListeners();
        }
        if (getFragmentManager() != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state; when the fragment has no fragment manager, nothing is removed.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Appends a digit to the typed count. Example with 12 boxes: '1' then '2' shows 12; '1' then
     * '3' gives 13, above 12, so selectMax shows 12 with the rest. A leading zero stays in the
     * text, so '0' then '5' shows '05' while it counts as 5.
     */
    private void addNumberToAmountOfBoxes(String number) {
        String amount = selectedAmountOfBoxes.getText().toString().concat(number);

        // An amount over the lot size is capped to the whole lot rather than refused.
        if (Integer.valueOf(amount) > numberOfBoxes) {
            selectMax();
            return;
        }

        // After max was selected a new digit starts a new amount
        if (maxSelected && numberOfBoxes >= Integer.valueOf(number)) {
            // Besides the max state, a rest added along with it is undone and the checkbox
            // unticked to match.
            maxSelected = false;
            if (restSelected) {
                restSelected = false;
                buttonRest.setChecked(false);
                restSelectedField.setText("");
            }
        } else if (Integer.valueOf(number) > numberOfBoxes || Integer.valueOf(amount) <= numberOfBoxes || Integer.valueOf(number) == Integer.valueOf(selectedAmountOfBoxes.getText().toString())) {
            number = amount;
        }

        selectedAmountOfBoxes.setText(number);
        updateTotalWeightAndPrice();
    }

    /**
     * Dispatches by view id; keypad and grid buttons have separate ids, so each case acts only for
     * its own mode's layout.
     */
    @Override
    public void onClick(View v) {
        float lightestWeight;
        switch (v.getId()) {
            case R.id.button_max:
                selectMax();
                break;
            case R.id.button_max_special_lot:
                // Max in grid mode selects every box cell; SELECTOR cells keep their own state, as
                // they are not in specialLotBoxes.
                for (LotBox b : specialLotBoxes) {
                    b.setSelected(true);
                }
                specialLotBoxAdapter.notifyDataSetChanged();
                updateTotalWeightAndPrice();
                break;
            case R.id.button_rest:
                // The rest toggles only when the lot has a rest weight; choosing it by hand ends
                // the max state.
                if (restWeight > 0) {
                    restSelected = !restSelected;
                    restSelectedField.setText(restSelected ? REST_TEXT : "");
                    maxSelected = false;
                    updateTotalWeightAndPrice();
                }
                break;
            case R.id.button_min:
                maxSelected = false;

                // With no full boxes the minimum is the rest alone; otherwise it is minTaking
                // boxes without the rest.
                if (numberOfBoxes == 0 && restWeight > 0) {
                    restSelected = true;
                    restSelectedField.setText(REST_TEXT);
                    buttonRest.setChecked(true);

                } else {
                    // The minimum is written as the typed count, so when sent it passes through
                    // the same minTaking check as a typed number.
                    selectedAmountOfBoxes.setText(String.valueOf(minTaking));
                    restSelected = false;
                    restSelectedField.setText("");
                    buttonRest.setChecked(false);
                }

                updateTotalWeightAndPrice();
                break;
            case R.id.button_min_special_lot:

                // Select the lightest box
                lightestWeight = specialLotBoxes.get(0).getWeight() > 0 ? specialLotBoxes.get(0).getWeight() : specialLotBoxes.get(0).getRestWeight();
                // Finds the lightest cell, using the rest weight for rest cells. Example: cells 9,
                // 9 and a rest of 4 pick index 2. It seeds from index 0, so it relies on grid mode
                // having at least one cell.
                int pos = 0;

                for (int i = 0; i < specialLotBoxes.size(); i++) {
                    if (specialLotBoxes.get(i).getWeight() > 0 && specialLotBoxes.get(i).getWeight() < lightestWeight) {
                        lightestWeight = specialLotBoxes.get(i).getWeight();
                        pos = i;
                    } else if (specialLotBoxes.get(i).getRestWeight() > 0 && specialLotBoxes.get(i).getRestWeight() < lightestWeight) {
                        lightestWeight = specialLotBoxes.get(i).getRestWeight();
                        pos = i;
                    }
                }
                // The lightest cell is added to the current selection; nothing selected earlier is
                // cleared.
                specialLotBoxes.get(pos).setSelected(true);
                specialLotBoxAdapter.notifyDataSetChanged();
                updateTotalWeightAndPrice();
                break;

            case R.id.button_ok:
                // OK sends at once with the current selection, ahead of the countdown.
                sendTransactionRequest();
                break;

            case R.id.button_ok_special_lot:
                sendTransactionRequest();
                break;

            case R.id.button_ce:
                // CE empties the selection; the countdown keeps running.
                clear();
                break;

            case R.id.button_ce_special_lot:
                clear();
                break;

            case R.id.number1:
                addNumberToAmountOfBoxes("1");
                break;

            case R.id.number2:
                addNumberToAmountOfBoxes("2");
                break;

            case R.id.number3:
                addNumberToAmountOfBoxes("3");
                break;

            case R.id.number4:
                addNumberToAmountOfBoxes("4");
                break;

            case R.id.number5:
                addNumberToAmountOfBoxes("5");
                break;

            case R.id.number6:
                addNumberToAmountOfBoxes("6");
                break;

            case R.id.number7:
                addNumberToAmountOfBoxes("7");
                break;

            case R.id.number8:
                addNumberToAmountOfBoxes("8");
                break;

            case R.id.number9:
                addNumberToAmountOfBoxes("9");
                break;

            case R.id.number0:
                addNumberToAmountOfBoxes("0");
                break;
        }
    }

    /**
     * Resets the selection and both totals. In grid mode only box cells are deselected, since
     * SELECTOR and BLANK cells live only in specialLotListItems.
     */
    private void clear() {
        selectedAmountOfBoxes.setText("");
        restSelected = false;
        restSelectedField.setText("");

        totalPriceText.setText("");
        selectedTotalWeight.setText("");

        if (specialLotBoxes.size() > 0) {
            for (LotBox b : specialLotBoxes) {
                b.setSelected(false);
            }
            specialLotBoxAdapter.notifyDataSetChanged();
        } else {
            buttonRest.setChecked(false);
        }
    }

    /**
     * Recomputes the selected weight and its price from whichever mode is active and writes both
     * fields.
     */
    private void updateTotalWeightAndPrice() {

        float total = 0;

        if (specialLotBoxes.size() > 0) {
            for (LotBox b : specialLotBoxes) {
                if (b.isSelected()) {
                    total += b.getWeight() > 0 ? b.getWeight() : b.getRestWeight();
                }

                // restSelectedField follows each cell with a rest weight in turn, so with several
                // rest cells the last one in the list decides what it shows.
                if (b.getRestWeight() > 0) {
                    restSelectedField.setText(b.isSelected() ? "+R" : "");
                }
            }
        } else {
            // Example: 3 boxes of 10.5 plus a selected rest of 2.25 gives 31.5 + 2.25 = 33.75.
            total = selectedAmountOfBoxes.getText().toString().contentEquals("") ? 0 : (Integer.valueOf(selectedAmountOfBoxes.getText().toString()) * weightPerBox);
            if (restSelected && restWeight > 0) {
                total = total + restWeight;
            }
        }

        selectedTotalWeight.setText(String.format("%s %s", Utilities.formatFloat(Utilities.roundDecimals(total, weightDecimals), weightDecimals, true, true), weightUnit));
        // Total price is the preferred-currency unit price times the weight, for example 1.94 x 30
        // = 58.2, rounded to preferredCurrencyDecimals; the label falls back to the clock currency
        // when no preferred currency is set.
        totalPriceText.setText(String.format(Locale.ROOT, "%s %s", Utilities.formatFloat(Utilities.roundDecimals(currentPriceInPreferredCurrency * total, preferredCurrencyDecimals), preferredCurrencyDecimals, true, true),
                auctionSettings.getPreferredCurrency() != null && auctionSettings.getPreferredCurrency().length() > 0 ? auctionSettings.getPreferredCurrency() : currency));
    }

    /**
     * Selects every box and, when the lot has a rest weight, the rest as well; the checkbox is
     * ticked to match.
     */
    private void selectMax() {
        maxSelected = true;
        selectedAmountOfBoxes.setText(String.valueOf(numberOfBoxes));

        if (restWeight > 0) {
            restSelected = true;
            restSelectedField.setText(REST_TEXT);
            buttonRest.setChecked(true);
        }
        updateTotalWeightAndPrice();
    }

    // Buyerlist callback
    @Override
    public void onBuyerClicked(int clock, int buyer) {
        // Request buyerdata from clock to app
        requestBuyerData(buyer);

        // The clock argument is not read. currentBuyer is updated after the request goes out, and
        // onBuyerDataRecieved accepts only a reply for currentBuyer.
        buyerList.setVisibility(View.GONE);
        currentBuyer = buyer;
        buyerNumberText.setText(String.valueOf(buyer));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the register call in onStart, so a restart of the fragment
        // registers again from a clean state.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown belongs to this view; a new view starts its own. Without its listeners
        // the cancelled animator neither clears nor sends.
        if (anim != null) {
            anim.removeAllListeners();
            anim.cancel();
        }
    }

    // Special lot adapter
    private class SpecialLotBoxAdapter extends RecyclerView.Adapter<SpecialLotBoxAdapter.LotBoxViewHolder> {

        /**
         * The adapter keeps its own unit and decimals, passed from onCreateView, for the cell
         * labels.
         */
        private String weightUnit;
        private int weightDecimals;

        public SpecialLotBoxAdapter(String weightUnit, int weightDecimals) {
            this.weightUnit = weightUnit;
            this.weightDecimals = weightDecimals;
        }

        @Override
        public LotBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lot_box, parent, false);
            return new LotBoxViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final LotBoxViewHolder holder, final int position) {
            // Three kinds of cell share one layout and holders are recycled, so each branch resets
            // what a holder may still carry from a cell of another kind.
            final LotBox data = specialLotListItems.get(position);

            if (data.getType() != null && data.getType().contentEquals("SELECTOR")) {

                // A selector shows the row icon with the vessel name as its label.
                holder.icon.setText(getString(R.string.icon_select_row));
                holder.weight.setText(data.getVessel());
                // The position is read at click time through getAdapterPosition, not taken from
                // the bind call.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handle selection of item
                        if (holder.layout.isSelected()) {

                            holder.layout.setSelected(false);
                            specialLotListItems.get(holder.getAdapterPosition()).setSelected(false);

                        } else {

                            holder.layout.setSelected(true);
                            specialLotListItems.get(holder.getAdapterPosition()).setSelected(true);
                        }

                        // Get the next 4 data items and copy the selected state
                        for (int i = holder.getAdapterPosition() + 1; i <= holder.getAdapterPosition() + 4; i++) {
                            // The four following cells are the rest of this row, which the padding
                            // guarantees. BLANK cells get the flag too, but they are not in
                            // specialLotBoxes, so they add nothing to the total or the message.
                            specialLotListItems.get(i).setSelected(holder.layout.isSelected());
                        }

                        // Rebinding those four cells repaints them in the new colours.
                        notifyItemRangeChanged(holder.getAdapterPosition() + 1, 4);
                        updateTotalWeightAndPrice();
                    }
                });

                if (data.isSelected()) {
                    holder.icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    holder.weight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    holder.layout.setSelected(true);
                } else {
                    holder.icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSpecialLotText));
                    holder.weight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSpecialLotText));
                    holder.layout.setSelected(false);
                }

            } else if (data.getType() != null && data.getType().contentEquals("BLANK")) {
                // A BLANK cell drops any text and click listener a recycled holder may still have,
                // so tapping it does nothing.
                holder.layout.setSelected(false);
                holder.layout.removeCallbacks(null);
                holder.layout.setOnClickListener(null);
                holder.weight.setText("");
                holder.icon.setText("");
            } else {

                // The label shows the full-box weight, or the rest weight for a rest cell, rounded
                // to the adapter's decimals.
                holder.weight.setText(String.format("%s %s", Utilities.roundDecimals(data.getWeight() <= 0 ? data.getRestWeight() : data.getWeight(), weightDecimals), weightUnit));
                // Unlike a selector, a box click recolours only its own holder directly, so no
                // notify call is needed before the totals are refreshed.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handle selection of item
                        if (holder.layout.isSelected()) {

                            holder.layout.setSelected(false);
                            specialLotListItems.get(holder.getAdapterPosition()).setSelected(false);
                            holder.icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSpecialLotText));
                            holder.weight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSpecialLotText));
                        } else {
                            holder.layout.setSelected(true);
                            specialLotListItems.get(holder.getAdapterPosition()).setSelected(true);
                            holder.icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                            holder.weight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        }
                        updateTotalWeightAndPrice();
                    }
                });

                if (data.isSelected()) {
                    holder.icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    holder.weight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    holder.layout.setSelected(true);
                } else {
                    holder.icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSpecialLotText));
                    holder.weight.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSpecialLotText));
                    holder.layout.setSelected(false);
                }

                // Complete takes show a pallet icon, rest cells a rest icon and single boxes a box
                // icon.
                if (data.isTakeComplete()) {
                    holder.icon.setText(getString(R.string.icon_special_lot_box_pallet));
                } else if (data.getRestWeight() > 0) {
                    holder.icon.setText(getString(R.string.icon_special_lot_box_rest));
                } else {
                    holder.icon.setText(getString(R.string.icon_special_lot_box));
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count includes SELECTOR and BLANK cells, so it is a multiple of 5.
            return specialLotListItems.size();
        }

        class LotBoxViewHolder extends RecyclerView.ViewHolder {

            private TextView weight;
            private RelativeLayout layout;
            private TextView icon;

            LotBoxViewHolder(View itemView) {
                super(itemView);
                weight = itemView.findViewById(R.id.special_lot_box_text);
                layout = itemView.findViewById(R.id.special_lot_box);
                icon = itemView.findViewById(R.id.special_lot_box_icon);
            }
        }
    }

    /**
     * Lists the allowed buyers, highlights the selected one and reports taps to the
     * OnBuyerClickedListener; the fragment passes itself as that listener.
     */
    private static class BuyerListAdapter extends BaseAdapter {
        private int selectedBuyer;
        private ArrayList<Buyer> buyers = new ArrayList<>();
        private Context context;
        private OnBuyerClickedListener callback;

        public BuyerListAdapter(Context context, ArrayList<Buyer> buyers, int selectedBuyer, OnBuyerClickedListener callback) {
            this.context = context;
            this.selectedBuyer = selectedBuyer;
            this.callback = callback;
            // The list is kept by reference, not copied.
            this.buyers = buyers;
        }

        @Override
        public int getCount() {
            return buyers.size();
        }

        @Override
        public String getItem(int position) {
            // Items are buyer numbers as text; the click handler parses them back with
            // Integer.valueOf.
            return String.valueOf(buyers.get(position).getBuyerNumber());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Rows are reused: a new row gets a ViewHolder stored as its tag, and later calls take
            // it back from the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_buyer_list, null);
                ViewHolder holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();

            final String text = getItem(position);
            holder.text.setText(text);

            // The active buyer gets its own background; each bind recolours the row since rows are
            // reused.
            if (buyers.get(position).getBuyerNumber() == selectedBuyer) {
                holder.text.setBackgroundColor(ContextCompat.getColor(context, R.color.colorActiveBuyerBackground));
            } else {
                holder.text.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBuyerBackground));
            }

            holder.text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The clock is passed as 0. After the callback the highlight moves to the
                    // tapped buyer and the list redraws.
                    callback.onBuyerClicked(0, Integer.valueOf(getItem(position)));
                    selectedBuyer = Integer.valueOf(getItem(position));
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        static class ViewHolder {
            public TextView text;
        }
    }
}
