/*
 * Runs the main clock screen. It builds the top bar, a horizontal bar of selectable auctions and
 * one to three ClockFragment instances, then keeps them current from events that the default
 * EventBus delivers on the main thread. Channel, user mode, echo and message events update shared
 * Session data and the views. Taps in the auction bar post ChangedChannel events, and the Routing
 * events that come back remove each channel now shown on a clock from the bar. Overlay fragments
 * are added on top of clock containers and tracked by tag in a private list that drives the back
 * button, and leaving the screen sends an exit request, resets application, connection and session
 * after a short delay and opens LoginActivity.
 */
package nl.ralsavel.pefaclock.controller.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import nl.ralsavel.pefaclock.ConnectionManager;
import nl.ralsavel.pefaclock.Constants;
import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.SecurePreferences;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.controller.MessageListAdapter;
import nl.ralsavel.pefaclock.controller.fragments.AuctionFragment;
import nl.ralsavel.pefaclock.controller.fragments.BuyerListFragment;
import nl.ralsavel.pefaclock.controller.fragments.CalculatorFragment;
import nl.ralsavel.pefaclock.controller.fragments.ClockFragment;
import nl.ralsavel.pefaclock.controller.fragments.ExtranetFragment;
import nl.ralsavel.pefaclock.controller.fragments.OnBuyerClickedListener;
import nl.ralsavel.pefaclock.controller.fragments.SettingsFragment;
import nl.ralsavel.pefaclock.model.entities.AuctionMasterMessage;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.ChangedChannel;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ConnectionEvent;
import nl.ralsavel.pefaclock.model.entities.CurrentLot;
import nl.ralsavel.pefaclock.model.entities.EchoData;
import nl.ralsavel.pefaclock.model.entities.LotBox;
import nl.ralsavel.pefaclock.model.entities.MessageListItem;
import nl.ralsavel.pefaclock.model.entities.Routing;
import nl.ralsavel.pefaclock.model.entities.TransactionDecision;
import nl.ralsavel.pefaclock.model.entities.UserMode;
import nl.ralsavel.pefaclock.view.LedView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen of the application. It manages the top bar buttons, the auction bar and other components.
 * It also contains up to three fragments to show the different clocks.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SettingsFragment.OnSettingsChangedListener,
        OnBuyerClickedListener {
    /**
     * Mode shown by the user mode LED, set only through setUserMode, so after a local toggle in
     * onClick it can differ from the mode the session reports.
     */
    private UserMode.Mode currentUserMode;
    /**
     * After a full onCreate clock one always exists; clocks two and three are created only on a
     * tablet in landscape when the session allows that many clocks and stay null otherwise, which
     * is why most callers check them before use.
     */
    private ClockFragment clockFragment1;
    private ClockFragment clockFragment2;
    private ClockFragment clockFragment3;
    private TextView usernameText;
    /**
     * Non-null exactly while the settings overlay is open: onClick creates it and
     * removeFromBackStack sets it back to null, so it also serves as the open or closed flag for
     * the settings button.
     */
    private SettingsFragment settingsFragment;
    /**
     * Created on first use and then kept after its overlay is removed, so later openings reuse the
     * same instance and onChannelDataEvent keeps passing new lots to it.
     */
    private ExtranetFragment extranetFragment;

    @SuppressWarnings("FieldCanBeLocal")
    private View auctionScrollIndicatorStart;
    @SuppressWarnings("FieldCanBeLocal")
    private View auctionScrollIndicatorEnd;

    // The back stack is represented as an array of strings.
    private ArrayList<String> backStack;

    // Sub views.
    private TextView lastMessageText; // Only used on tablets in landscape mode.
    /**
     * Its text holds the unread message count as a decimal string; onMessageListItemReceived
     * parses and increments it and toggleMessageList resets it to "0".
     */
    private TextView messageIcon;
    private TextView messageIconText;
    private RecyclerView messageList;
    private RelativeLayout messageListContainer;
    private LinearLayout userModeLayout;
    private TextView userModeText;
    private LedView userModeLed;
    private LinearLayout pingLayout;
    private TextView pingText;
    private LedView pingLed;
    private TextView settingsButton;
    private TextView extranetButton;
    private TextView auctionsTransactionsSwitch;
    private RecyclerView auctionBar;
    private RelativeLayout auctionContainer;
    /**
     * Holds the filtered channel list and per-clock routing for the auction bar; created once in
     * onCreate and refreshed through updateAuctions and setSelectedChannel.
     */
    private AuctionAdapter auctionAdapter;
    private MessageListAdapter messageListAdapter;

    /**
     * Builds the screen only when the device already has the orientation that the tablet flag and
     * stored preference require; otherwise it requests that orientation and returns early, so view
     * lookups, fragment creation and event bus registration are all skipped in that pass. The
     * order of the remaining steps matters: the message adapter and the "0" counter must exist
     * before stored messages are replayed, and the user mode is applied only after its views are
     * found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backStack = new ArrayList<>();

        // Handle screen rotation.
        SecurePreferences preferences = new SecurePreferences(getApplicationContext(), "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);
        // Landscape is requested only for a tablet that has an "orientation" preference whose
        // value is not "portrait"; a tablet without that preference takes the portrait branch like
        // every other device.
        if (getResources().getBoolean(R.bool.is_tablet) && preferences.containsKey("orientation") && !preferences.getString("orientation").contentEquals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // Tablets show landscape unless the preference is portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return; // Exit onCreate() right now. This will be handled by the configuration change.
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // All other devices, or portrait preference.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return; // Exit onCreate() right now. This will be handled by the configuration change.
            }
        }

        // Set up the top bar with the different buttons and other components.
        usernameText = findViewById(R.id.username_text);
        usernameText.setOnClickListener(this);

        // Without a username, the username text is shown as a login button.
        if (Session.getInstance().getUsername().trim().length() > 0) {
            usernameText.setText(Session.getInstance().getUsername());
        } else {
            // Label 421 is looked up with "Login" as fallback. New wrap-content RelativeLayout
            // params replace those from the layout, so any positioning rules the layout gave this
            // view no longer apply; onClick sends a tap on it to the login screen.
            usernameText.setText(Session.getInstance().getLabelTranslations().get(421, "Login"));
            usernameText.setBackgroundResource(R.drawable.basic_button_background);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            usernameText.setLayoutParams(params);
        }

        // The session keeps messages that arrived before this activity existed; they are replayed
        // through onMessageListItemReceived, which parses the counter text and adds to the
        // adapter, so both are set up before the loop.
        ArrayList<MessageListItem> currentMessageListitems = Session.getInstance().getMessageListItems();
        messageIcon = findViewById(R.id.message_icon);
        messageIcon.setOnClickListener(this);
        messageIconText = findViewById(R.id.message_icon_text);
        messageIconText.setText("0");
        lastMessageText = findViewById(R.id.last_message_text);
        messageListAdapter = new MessageListAdapter();
        // Place the current messages, received before this activity was shown, in the list.
        for (MessageListItem messageListItem: currentMessageListitems) {
            onMessageListItemReceived(messageListItem);
        }
        messageListContainer = findViewById(R.id.message_list_container);
        messageList = findViewById(R.id.message_list);
        // The true argument reverses the layout, so item 0 sits at the bottom and later items
        // stack above it; toggleMessageList relies on this when it scrolls to the last position to
        // show the newest message.
        messageList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
        messageList.setAdapter(messageListAdapter);
        userModeLayout = findViewById(R.id.user_mode_layout);
        userModeLayout.setOnClickListener(this);
        userModeText = findViewById(R.id.user_mode_text);
        userModeLed = findViewById(R.id.user_mode_led);
        pingLayout = findViewById(R.id.ping_layout);
        pingLayout.setOnClickListener(this);
        pingText = findViewById(R.id.ping_text);
        pingLed = findViewById(R.id.ping_led);
        // With an empty username the settings button is made invisible, keeping its space, and
        // gets no click listener, so it cannot be opened at all.
        settingsButton = findViewById(R.id.settings_button);

        // Without a username, the settings button is hidden.
        if (Session.getInstance().getUsername().length() == 0) {
            settingsButton.setVisibility(View.INVISIBLE);
        } else {
            settingsButton.setOnClickListener(this);
        }

        extranetButton = findViewById(R.id.extranet_button);
        extranetButton.setOnClickListener(this);
        auctionsTransactionsSwitch = findViewById(R.id.toggle_auctions_transactions);
        auctionsTransactionsSwitch.setOnClickListener(this);

        // Set up the RecyclerView that shows the different auctions that can be selected.
        auctionAdapter = new AuctionAdapter(Session.getInstance().getCurrentChannels());
        // At this point the adapter has no clock routing yet, so the filter only drops channels
        // whose master is not connected.
        auctionBar = findViewById(R.id.auction_list);
        auctionBar.setAdapter(auctionAdapter);
        auctionBar.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Both indicators act as buttons that jump to the end or start of the bar;
        // checkForScrollIndicators decides whether they are visible.
        auctionScrollIndicatorEnd = findViewById(R.id.auction_scroll_indicator_end);
        auctionScrollIndicatorEnd.setOnClickListener(this);
        auctionScrollIndicatorStart = findViewById(R.id.auction_scroll_indicator_start);
        auctionScrollIndicatorStart.setOnClickListener(this);
        auctionContainer = findViewById(R.id.auction_list_container);

        // Stay passive if the session is passive, otherwise use the preferred user mode.
        setUserMode(Session.getInstance().getUserMode() == UserMode.Mode.PASSIVE ? UserMode.Mode.PASSIVE : Session.getInstance().getPreferredUserMode());

        // The clock fragments are placed in the fragment containers of the activity_main layout file.
        if (clockFragment1 == null) {
            // Each clock goes in its own transaction; commit schedules the transaction rather than
            // running it at once, so the fragments are not yet attached while onCreate continues.
            clockFragment1 = ClockFragment.newInstance(1);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container1, clockFragment1).commit();

            // Only for tablets in landscape mode: place the second and third clock fragments, if allowed.
            if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // If the orientation of the device is landscape, show the last message inside the toolbar.
                lastMessageText.setOnClickListener(this);
                // Hide the toggle auctions/transaction button. The clocks always show auctions on a tablet if you're in landscape orientation.
                auctionsTransactionsSwitch.setVisibility(View.GONE);

                // Reads the newest entry that the replay loop above put in the adapter's list;
                // with an empty list the view is left untouched.
                if (messageListAdapter.getMessageList().size() > 0) {
                    // Apply a message to the text view, if there is one already.
                    lastMessageText.setText(messageListAdapter.getMessageList().get(messageListAdapter.getMessageList().size()-1));
                }

                // With an allowance of 1 neither extra clock is created, with 2 only clock two,
                // and with 3 or more both.
                if (Session.getInstance().getNumberOfClocksAllowed() >= 2) {
                    clockFragment2 = ClockFragment.newInstance(2);
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2, clockFragment2).commit();
                }
                if (Session.getInstance().getNumberOfClocksAllowed() >= 3) {
                    clockFragment3 = ClockFragment.newInstance(3);
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container3, clockFragment3).commit();
                }
            }
        }

        // Receive various events from the application by registering to the event bus.
        EventBus.getDefault().register(this);

        Log.e("MAIN", "onCreate: MAIN");
    }

    /**
     * Requests a forced echo on every start so the ping text and LED can be refreshed by
     * onEchoEvent.
     */
    @Override
    public void onStart() {
        super.onStart();
        ConnectionManager.getInstance().sendForcedEchoRequest();
    }

    /**
     * Shows the AuctionFragment in the container of the given clock.
     * @param clockFragment     Which ClockFragment clicked the button that showed the AuctionFragment?
     */
    public void startChannelFragment(int clockFragment, int activeChannelNumber) {
        // Adds the AuctionFragment on top of the chosen clock's container under the tag
        // "AuctionFragment" and records that tag in backStack, so onBackPressed or
        // removeFromBackStack can remove it later; a clock number outside 1 to 3 adds nothing.
        switch (clockFragment) {
            case 1:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container1, AuctionFragment.newInstance(clockFragment, activeChannelNumber), "AuctionFragment").commit();
                addToBackStack("AuctionFragment");
                break;
            case 2:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2, AuctionFragment.newInstance(clockFragment, activeChannelNumber), "AuctionFragment").commit();
                addToBackStack("AuctionFragment");
                break;
            case 3:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container3, AuctionFragment.newInstance(clockFragment, activeChannelNumber), "AuctionFragment").commit();
                addToBackStack("AuctionFragment");
                break;
        }
    }

    /**
     * Shows the CalculatorFragment for the given clock.
     * @param clockFragment     Which ClockFragment clicked the button that showed the CalculatorFragment?
     */
    public void startCalculatorFragment(int clockFragment, String currentChannelCode, CurrentLot currentLot, TransactionDecision currentTransaction, int clockRunCounter, int priceDecimals, ArrayList<LotBox> specialLotBoxes) {
        // Unlike the other overlays the calculator gets no tag and no backStack entry, so
        // onBackPressed and removeFromBackStack do not remove it. In portrait, clock one's
        // calculator is added to the root layout instead of the first clock container; clocks two
        // and three always use their own containers.
        switch (clockFragment) {
            case 1:
                getSupportFragmentManager().beginTransaction().add(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.id.main_root_layout : R.id.fragment_container1, CalculatorFragment.newInstance(clockFragment, currentChannelCode, currentLot, currentTransaction, clockRunCounter, priceDecimals, specialLotBoxes)).commit();
                break;
            case 2:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2, CalculatorFragment.newInstance(clockFragment, currentChannelCode, currentLot, currentTransaction, clockRunCounter, priceDecimals, specialLotBoxes)).commit();
                break;
            case 3:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container3, CalculatorFragment.newInstance(clockFragment, currentChannelCode, currentLot, currentTransaction, clockRunCounter, priceDecimals, specialLotBoxes)).commit();
                break;
        }
    }

    /**
     * Shows the BuyerListFragment where you can select a buyer for the given clock.
     * @param clockFragment     Which ClockFragment clicked the button that showed the BuyerListFragment?
     * @param selectedBuyer     The current selected buyer to highlight.
     * @param buyers            The list of buyer numbers as strings.
     */
    public void startBuyerFragment(int clockFragment, int selectedBuyer, String[] buyers) {
        // Adds the buyer list over the chosen clock under the tag "BuyerFragment" and records it
        // in backStack; onBuyerClicked removes it by that tag once a buyer is chosen, and clock
        // numbers outside 1 to 3 add nothing.
        switch (clockFragment) {
            case 1:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container1, BuyerListFragment.newInstance(clockFragment, selectedBuyer, buyers), "BuyerFragment").commit();
                addToBackStack("BuyerFragment");
                break;
            case 2:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2, BuyerListFragment.newInstance(clockFragment, selectedBuyer, buyers), "BuyerFragment").commit();
                addToBackStack("BuyerFragment");
                break;
            case 3:
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container3, BuyerListFragment.newInstance(clockFragment, selectedBuyer, buyers), "BuyerFragment").commit();
                addToBackStack("BuyerFragment");
                break;
        }
    }

    /**
     * Only ACTIVE shows label 843 with a green LED; every other mode, including DISCONNECT and
     * LEFT_APPLICATION, shows label 875 with a red LED. Labels are looked up by number in the
     * session's translations.
     */
    private void setUserMode(UserMode.Mode mode) {
        currentUserMode = mode;
        if (mode == UserMode.Mode.ACTIVE) {
            userModeText.setText(Session.getInstance().getLabelTranslations().get(843));
            userModeLed.setLedType(LedView.Type.GREEN, this);
        } else {
            userModeText.setText(Session.getInstance().getLabelTranslations().get(875));
            userModeLed.setLedType(LedView.Type.RED, this);
        }
    }

    /**
     * Reads the default display's metrics, so width and height are in pixels as the display
     * reports them for the current orientation.
     */
    public Point getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * PASSIVE only adds an informational dialog on top of the indicator update. DISCONNECT and
     * LEFT_APPLICATION first unregister this activity and each existing clock fragment, so no
     * further bus events reach them while the dialog waits, and then show a one-button dialog
     * whose handler dismisses it and calls restartApp; the two differ only in label and button
     * text. Any other mode just updates the indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserModeEvent(UserMode userMode) {
        setUserMode(userMode.getUserMode());

        if (userMode.getUserMode() == UserMode.Mode.PASSIVE) {
            // the user went into passive mode, show a little informational dialog
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(134, "?"), getString(R.string.dialog_ok), "", true, null);
        } else if (userMode.getUserMode() == UserMode.Mode.DISCONNECT) {
            // the user went into disconnect mode, show a warning and restart the application

            // stop receiving events in this activity and the clock fragments
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().unregister(clockFragment1);
            if (clockFragment2 != null) {
                EventBus.getDefault().unregister(clockFragment2);
            }
            if (clockFragment3 != null) {
                EventBus.getDefault().unregister(clockFragment3);
            }

            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(148, "?"),
                getString(R.string.dialog_retry), "", false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restartApp();
                    }
                });
        } else if (userMode.getUserMode() == UserMode.Mode.LEFT_APPLICATION) {
            // The user left the application
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().unregister(clockFragment1);
            if (clockFragment2 != null) {
                EventBus.getDefault().unregister(clockFragment2);
            }
            if (clockFragment3 != null) {
                EventBus.getDefault().unregister(clockFragment3);
            }

            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(933, ""),
                getString(R.string.dialog_ok), "", false,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    restartApp();
                }
            });
        }
    }

    /**
     * Only CONNECTION_ENDED triggers a new echo request; every other status is ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent connectionEventData) {
        // Send a new echo request when the connection has ended.
        if (connectionEventData.getConnectionStatus() == ConnectionEvent.ConnectionStatus.CONNECTION_ENDED) {
            ConnectionManager.getInstance().sendForcedEchoRequest();
        }
    }

    /**
     * A delay strictly below the warning threshold is green, strictly above the error threshold
     * red, and anything between, including both exact thresholds, orange. With warning 100 and
     * error 300: 99 is green, 100 orange, 300 orange and 301 red.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEchoEvent(EchoData echoData) {
        pingText.setText(String.valueOf(echoData.getDelay()));
        if (echoData.getDelay() < echoData.getDelayWarning()) {
            pingLed.setLedType(LedView.Type.GREEN, this); // green: below the warning threshold
        } else if (echoData.getDelay() > echoData.getDelayError()) {
            pingLed.setLedType(LedView.Type.RED, this);
        } else {
            pingLed.setLedType(LedView.Type.ORANGE, this);
        }
    }

    /**
     * Also called straight from onCreate to replay stored items. A type that is null or not
     * MESSAGE is ignored, and a null from fixAndAddMessage also stops before the counter changes;
     * otherwise the counter goes up by one, for example "3" becomes "4", formatted with
     * Locale.ROOT so the next parse sees plain digits. On a tablet in landscape the returned short
     * text also replaces the toolbar's last message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageListItemReceived(MessageListItem messageListItem) {
        // Ignore non-messages.
        if (messageListItem.getType() == null || messageListItem.getType() != AuctionMasterMessage.Type.MESSAGE) {
            return;
        }

        String shortMessage = messageListAdapter.fixAndAddMessage(messageListItem);
        if (shortMessage == null) {
            return;
        }

        int numMessages = Integer.valueOf(messageIconText.getText().toString()) + 1;
        messageIconText.setText(String.format(Locale.ROOT, "%d", numMessages));

        // Show the last message on a tablet when your device is in landscape mode
        if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lastMessageText.setText(shortMessage);
        }
    }

    /**
     * Finds the first channel in the session's list with the same number, edits that object in
     * place according to the event type, then stores the list back and refreshes the bar through
     * applyChangedChannels. A null or empty session list, a channel number not in that list, or an
     * unhandled type returns before anything is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelDataEvent(Channel channelData) {
        if (Session.getInstance().getCurrentChannels() == null || Session.getInstance().getCurrentChannels().size() == 0) {
            return;
        }

        ArrayList<Channel> channels = Session.getInstance().getCurrentChannels();
        Channel currentChannel = null;
        for (int i = 0; i < channels.size(); i++) {
            if (channelData.getChannelNumber() == channels.get(i).getChannelNumber()) {
                currentChannel = channels.get(i);
                break;
            }
        }

        if (currentChannel == null) {
            return; // The channel is not in the current list of channels.
        }

        // Copies the master connection state among other fields; because filterAuctionList keeps
        // only master-connected channels, this event can make a channel appear in or drop out of
        // the bar.
        if (channelData.getCurrentType() == Channel.Type.CHANGED_CHANNEL) {
            currentChannel.setChannelCode(channelData.getChannelCode());
            currentChannel.setChannelName(channelData.getChannelName());
            currentChannel.setMasterConnected(channelData.isMasterConnected());
            currentChannel.setChannelShortName(channelData.getChannelShortName());
            currentChannel.setAllowsMultiTransaction(channelData.isAllowsMultiTransaction());
        } else if (channelData.getCurrentType() == Channel.Type.NEW_LOT) {
            // The extranet fragment is told only when the supply number or supply line number
            // differs from what was stored, so a repeated event for the same lot does not notify
            // it again; the remaining lot fields are copied every time.
            currentChannel.setPriceUnit(channelData.getPriceUnit());
            // If the lot changed, store it and let the extranet fragment know.
            if (currentChannel.getSupplyLineNumber() != channelData.getSupplyLineNumber() || currentChannel.getSupplyNumber() != channelData.getSupplyNumber()) {
                currentChannel.setSupplyNumber(channelData.getSupplyNumber());
                currentChannel.setSupplyLineNumber(channelData.getSupplyLineNumber());
                if (extranetFragment != null) {
                    extranetFragment.onNewLotRecieved(channelData);
                }
            }
            currentChannel.setQuality(channelData.getQuality());
            currentChannel.setSize(channelData.getSize());
            currentChannel.setSpecies(channelData.getSpecies());
            currentChannel.setVessel(channelData.getVessel());
            currentChannel.setWeight(channelData.getWeight());
            currentChannel.setWeightUnit(channelData.getWeightUnit());
            currentChannel.setWeightDecimals(channelData.getWeightDecimals());
            currentChannel.setOverallProgress(channelData.getOverallProgress());
            currentChannel.setSpeciesProgress(channelData.getSpeciesProgress());
            currentChannel.setEmpty(channelData.isEmpty());
            // Records the lot's price unit as the default currency for this channel code in the
            // session's map, replacing any earlier value for that code.
            Session.getInstance().getDefaultAuctionCurrencies().put(currentChannel.getChannelCode(), channelData.getPriceUnit());
        } else if (channelData.getCurrentType() == Channel.Type.STOPPED) {
            // STOPPED stores the final price that the bar shows; RUNNING resets the price to 0,
            // and onBindViewHolder then shows the running text instead of a price.
            currentChannel.setRunning(false);
            currentChannel.setPrice(channelData.getPrice());
            currentChannel.setPriceDecimals(channelData.getPriceDecimals());
        } else if (channelData.getCurrentType() == Channel.Type.RUNNING) {
            currentChannel.setRunning(true);
            currentChannel.setPriceDecimals(channelData.getPriceDecimals());
            currentChannel.setPrice(0f);
        } else {
            // Other types are not handled.
            return;
        }

        applyChangedChannels(channels);
    }

    /**
     * Writes the edited list back to the session and refilters the bar; the bar refresh also
     * re-evaluates the scroll indicators.
     */
    private void applyChangedChannels(ArrayList<Channel> channels) {
        Session.getInstance().setCurrentChannels(channels);
        auctionAdapter.updateAuctions(channels);
    }

    /**
     * Let's the main MainActivity know that a channel was choosen by the ClockFragments.
     * This way, both do not have anything directly to do with eachother.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelSelectedEvent(Routing routing) {
        // Records which channel the routed clock now shows, so the bar drops that channel and
        // shows again the one it replaced.
        auctionAdapter.setSelectedChannel(routing, Session.getInstance().getCurrentChannels());

        // && binds tighter than ||, so overlays are cleared either on a tablet in landscape when a
        // positive channel number goes to clock three, or in portrait when a positive channel
        // number goes to any clock; a routing to clock two on a landscape tablet leaves them open.
        // These match the containers onClick stacks the settings and extranet overlays on.
        if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && routing.getChannelNumber() > 0 && routing.getClockNumber() == 3 ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && routing.getChannelNumber() > 0) {
            // Remove any other fragments, when a channel is set in the bottom fragment. Also remove the Settings fragment.
            if (backStack.indexOf("ExtranetFragment") > -1) {
                removeFromBackStack("ExtranetFragment");
            }
            if (settingsFragment != null) {
                removeFromBackStack("SettingsFragment");
            }
            if (backStack.contains("ImageDisplayFragment")) {
                removeFromBackStack("ImageDisplayFragment");
            }
            removeFromBackStack("AuctionSettingsFragment");
        }

        // Routing changes the bar contents, so the indicators are checked again; any positive
        // error code is then shown as the translated label with that number.
        checkForScrollIndicators();

        // If there was an error code returned, show it to the user in a dialog.
        if (routing.getErrorCode() > 0) {
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(routing.getErrorCode(), ""), getString(R.string.dialog_ok), "", true, null);
        }
    }

    /**
     * Handles every top-bar click by view id; the listeners were set in onCreate, and an id not
     * listed here does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both scroll buttons do nothing on an empty bar; otherwise they smooth-scroll to the
            // last or the first position.
            case R.id.auction_scroll_indicator_end:
                if (auctionAdapter.getItemCount() > 0) {
                    auctionBar.smoothScrollToPosition(auctionAdapter.getItemCount()-1);
                }
                break;
            case R.id.auction_scroll_indicator_start:
                if (auctionAdapter.getItemCount() > 0) {
                    auctionBar.smoothScrollToPosition(0);
                }
                break;
            case R.id.last_message_text:
            case R.id.message_icon:
                toggleMessageList();
                break;
            case R.id.ping_layout:
                ConnectionManager.getInstance().sendForcedEchoRequest();
                break;
            case R.id.settings_button:
                // The settings button toggles on settingsFragment. Opening uses the third
                // container on a landscape tablet and the first otherwise, and asks the covered
                // clock to unsubscribe; clock three may not exist when fewer than three clocks are
                // allowed. A second tap closes settings together with any auction settings
                // overlay.
                if (settingsFragment == null) {
                    settingsButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorItemSelectedBackground));
                    settingsFragment = SettingsFragment.newInstance();

                    // On tablets in landscape, the settings fragment is shown stacked on top of the clock fragment 3.
                    if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container3, settingsFragment, "SettingsFragment").commit();
                        addToBackStack("SettingsFragment");
                        if (clockFragment3 != null) {
                            clockFragment3.unsubscribe(true);
                        }
                    } else {
                        // Otherwise, the settings fragment is shown on top of clock fragment 1.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container1, settingsFragment, "SettingsFragment").commit();
                        addToBackStack("SettingsFragment");
                        clockFragment1.unsubscribe(true);
                    }
                } else {
                    removeFromBackStack("SettingsFragment");
                    removeFromBackStack("AuctionSettingsFragment");
                }
                break;
            case R.id.extranet_button:
                // Whether extranet is open is read from backStack rather than the fragment field,
                // because the field keeps the instance after closing. Closing also removes an
                // image display overlay if one is tracked.
                if (!backStack.contains("ExtranetFragment")) {
                    extranetButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorItemSelectedBackground));
                    if (extranetFragment == null) {
                        extranetFragment = ExtranetFragment.newInstance();
                    }

                    // On tablets in landscape, the extranet fragment is shown stacked on top of the clock fragment 3.
                    if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container3, extranetFragment, "ExtranetFragment").commit();
                        addToBackStack("ExtranetFragment");
                        if (clockFragment3 != null) {
                            clockFragment3.unsubscribe(true);
                        }
                    } else {
                        // Otherwise, the extranet fragment is shown on top of clock fragment 1.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container1, extranetFragment, "ExtranetFragment").commit();
                        addToBackStack("ExtranetFragment");
                        clockFragment1.unsubscribe(true);
                    }
                } else {
                    removeFromBackStack("ExtranetFragment");
                    if (backStack.contains("ImageDisplayFragment")) {
                        removeFromBackStack("ImageDisplayFragment");
                    }
                }
                break;
            case R.id.toggle_auctions_transactions:
                // Only reachable outside tablet landscape, where onCreate hides this button;
                // hiding the auction bar switches clock one to transactions, and showing it
                // switches back.
                if (auctionContainer.getVisibility() == View.VISIBLE) {
                    auctionContainer.setVisibility(View.GONE);
                    clockFragment1.showTransactions(true);
                } else {
                    auctionContainer.setVisibility(View.VISIBLE);
                    clockFragment1.showTransactions(false);
                }
                break;
            case R.id.user_mode_layout:
                // Toggling is possible only while the session's own mode is ACTIVE; the local
                // display flips and the matching message is sent, while the session's mode value
                // is not changed by this code.
                if (Session.getInstance().getUserMode() == UserMode.Mode.ACTIVE) {
                    if (currentUserMode == UserMode.Mode.ACTIVE) {
                        setUserMode(UserMode.Mode.PASSIVE);
                        PefaApplication.sendTcpMessage("{UM|P|}");
                    } else {
                        setUserMode(UserMode.Mode.ACTIVE);
                        PefaApplication.sendTcpMessage("{UM|A|}");
                    }
                }
                break;
            case R.id.username_text:
                // Go to the login screen, unless connected to the live environment.
                if (Session.getInstance().getCurrentSocketEnvironment() != null) {
                    if (Session.getInstance().getCurrentSocketEnvironment().getId() != Session.getInstance().getLiveEnvironmentIndex()) {
                        goToLoginScreen();
                    }
                }
                break;
        }
    }

    /**
     * Toggles the view of the Message list. If visible, it will collapse and vice versa.
     */
    private void toggleMessageList() {
        // Closing resets the unread counter to "0" and clears the icon highlight; opening
        // highlights the icon and, if the list has items, jumps to the last position, which holds
        // the newest message.
        if (messageListContainer.getVisibility() == View.VISIBLE) {
            messageListContainer.setVisibility(View.GONE);
            messageIconText.setText("0");
            messageIcon.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        } else {
            messageListContainer.setVisibility(View.VISIBLE);
            messageIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.colorItemSelectedBackground));
            if (messageListAdapter.getItemCount() > 0) {
                messageList.scrollToPosition(messageListAdapter.getItemCount()-1); // List is inverted.
            }
        }
    }

    /**
     * Returns the mode shown in the top bar, which is not necessarily the session's mode.
     */
    public UserMode.Mode getCurrentUserMode() {
        return currentUserMode;
    }

    /**
     * Clears the application state and takes us back to the login screen.
     */
    private void restartApp() {
        // Sends the exit request at once, then 400 ms later resets the application, the connection
        // manager and the session in that order, finishes this activity and starts LoginActivity
        // without extras. new Handler() binds to the looper of the calling thread, so the delayed
        // work runs on the thread that called this method.
        EventBus.getDefault().unregister(this);
        ConnectionManager.getInstance().sendExitRequest();
        // Delay clearing data and restarting the activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((PefaApplication) getApplication()).reset();
                ConnectionManager.getInstance().reset();
                Session.getInstance().clear();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                finish();
                startActivity(intent);
            }
        }, 400);
    }

    /**
     * Shows or hides the views that indicate whether a RecyclerView can still scroll left or right.
     */
    public void checkForScrollIndicators() {
        // Both indicators are hidden when the bar is empty or every item is fully visible, meaning
        // the last fully visible position is at least the final index and the first fully visible
        // is at most 0; otherwise both are shown together. With four channels, positions 0 to 3
        // all fully visible hides them, while only 0 to 2 visible shows them.
        if (auctionAdapter.getItemCount() == 0 || (((LinearLayoutManager)Objects.requireNonNull(auctionBar.getLayoutManager())).findLastCompletelyVisibleItemPosition() >= auctionAdapter.getItemCount()-1 && ((LinearLayoutManager)auctionBar.getLayoutManager()).findFirstCompletelyVisibleItemPosition() <= 0)) {
            auctionScrollIndicatorEnd.setVisibility(View.GONE);
            auctionScrollIndicatorStart.setVisibility(View.GONE);
        } else {
            auctionScrollIndicatorEnd.setVisibility(View.VISIBLE);
            auctionScrollIndicatorStart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a prompt to the user to exit whatever it is the user is at that moment, to goto the login screen.
     */
    private void goBackToLoginScreenPrompt() {
        // Reached from onBackPressed when no overlay is tracked; the positive button leads to
        // goToLoginScreen and any other button dismisses the dialog and stays here.
        showDialog(Session.getInstance().getLabelTranslation(923, ""), Session.getInstance().getLabelTranslation(924, ""), getString(R.string.dialog_ok), getString(R.string.dialog_cancel), false,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        goToLoginScreen();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
    }

    /**
     * Clears the application state and goes to the login screen without auto login.
     */
    private void goToLoginScreen() {
        // Follows the same shutdown sequence and delay as restartApp, except that the intent
        // carries autoLogin set to false; the two should be kept in step when that sequence
        // changes.
        EventBus.getDefault().unregister(this);
        ConnectionManager.getInstance().sendExitRequest();
        // Delay clearing data and restarting the activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((PefaApplication) getApplication()).reset();
                ConnectionManager.getInstance().reset();
                Session.getInstance().clear();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.putExtra("autoLogin", false); // Don't auto login.
                finish();
                startActivity(intent);
            }
        }, 400);
    }

    /**
     * Part of the settings listener interface; passes the flag to every clock fragment that
     * exists.
     */
    @Override
    public void onTransactionsSwitched(boolean showTransactions) {
        clockFragment1.setShowAllTransactions(showTransactions);
        if (clockFragment2 != null) {
            clockFragment2.setShowAllTransactions(showTransactions);
        }
        if (clockFragment3 != null) {
            clockFragment3.setShowAllTransactions(showTransactions);
        }
    }

    /**
     * Lets the settings fragment trigger the same restart used after a disconnect.
     */
    @Override
    public void onRestartRequested() {
        restartApp();
    }

    /**
     * Appends without checking for duplicates; the FragmentManager's own back stack is not used,
     * so this list alone decides what onBackPressed removes and in which order.
     */
    public void addToBackStack(String tag) {
        backStack.add(tag);
    }

    /**
     * Removes a certain fragment from the backstack and returning to the underlying fragment or main view.
     * @param backstackTag      The fragment to remove from the back stack.
     */
    public void removeFromBackStack(@NonNull String backstackTag) {
        // Drops the first matching entry from the list, then looks up a fragment with that tag and
        // removes it in a new transaction. The lookup runs even when the tag was not in the list,
        // so callers can clear overlays such as "AuctionSettingsFragment" by tag alone. Button
        // backgrounds are reset only when a fragment was found, and only settings also clears its
        // field.
        if (backStack.contains(backstackTag)) {
            backStack.remove(backStack.indexOf(backstackTag));
        }
        Fragment findFragmentInstance = getSupportFragmentManager().findFragmentByTag(backstackTag);
        if (findFragmentInstance != null) {
            getSupportFragmentManager().beginTransaction().remove(findFragmentInstance).commit();
            // If required, set the toggle buttons back to a transparent background.
            if (backstackTag.contentEquals("ExtranetFragment")) {
                extranetButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            } else if (backstackTag.contentEquals("SettingsFragment")) {
                settingsButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
                settingsFragment = null;
            }
        }
    }

    @Override
    public void onBuyerClicked(int clockFragmentNumber, int buyerNumber) {
        // Hands the chosen buyer to the clock that opened the list, then closes the buyer overlay
        // by tag; for a clock number outside 1 to 3 only the overlay is closed.
        switch (clockFragmentNumber) {
            case 1:
                clockFragment1.onBuyerClicked(buyerNumber);
                break;
            case 2:
                clockFragment2.onBuyerClicked(buyerNumber);
                break;
            case 3:
                clockFragment3.onBuyerClicked(buyerNumber);
                break;
        }

        removeFromBackStack("BuyerFragment");
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so back never finishes the activity directly: it removes
        // the most recently added tracked overlay, or, when none is tracked, asks whether to
        // return to the login screen.
        if (backStack.size() > 0) {
            removeFromBackStack(backStack.get(backStack.size()-1));
        } else {
            goBackToLoginScreenPrompt();
        }
    }

    /**
     * Unregisters on destruction so the event bus holds no reference to a finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Feeds the auction bar with a filtered list of channels: only master-connected channels that
     * are not currently on a clock. Each row's choice state lives in its Channel's selected flag,
     * so rebinding a recycled row brings back the right layout.
     */
    private class AuctionAdapter extends RecyclerView.Adapter<AuctionAdapter.AuctionViewHolder> {
        private ArrayList<Channel> auctions;
        /**
         * Indexed by clock number; entries for clocks never routed hold -1, which matches no
         * channel in the filter.
         */
        private ArrayList<Integer> currentShownChannels; // The choosen channel for clock 0, clock 1, ... clock N (possibly -1)

        /**
         * currentShownChannels is created before filterAuctionList runs because the filter reads
         * it.
         */
        AuctionAdapter(ArrayList<Channel> auctions) {
            this.auctions = new ArrayList<>();
            this.currentShownChannels = new ArrayList<>();
            this.auctions = filterAuctionList(auctions);
        }

        @NonNull
        @Override
        public AuctionAdapter.AuctionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_bar, parent, false);
            return new AuctionViewHolder(view);
        }

        /**
         * Each row has three overlapping layouts: normal, clock choice and synchronised clock
         * choice. Exactly one is made visible, chosen from the selected flag and whether the
         * channel has a positive primary synchronised channel number.
         */
        @Override
        public void onBindViewHolder(@NonNull AuctionViewHolder holder, int position) {
            Channel currentAuction = auctions.get(position);

            // check if this channel is currently selected
            if (currentAuction.isSelected()) {
                if (currentAuction.getPrimarySynchronisedChannelNumber() > 0) {
                    // this channel is selected and is part of a synced clock combination. disable normal layout and activate synchronised layout
                    holder.rootLayout.setVisibility(View.INVISIBLE);
                    holder.rootSynchronisedSelectionLayout.setVisibility(View.VISIBLE);
                    holder.rootSelectionLayout.setVisibility(View.INVISIBLE);
                } else {
                    // this channel is selected. disable normal layout and activate selection layout
                    holder.rootLayout.setVisibility(View.INVISIBLE);
                    holder.rootSynchronisedSelectionLayout.setVisibility(View.INVISIBLE);
                    holder.rootSelectionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.rootLayout.setVisibility(View.VISIBLE);
                holder.rootSynchronisedSelectionLayout.setVisibility(View.INVISIBLE);
                holder.rootSelectionLayout.setVisibility(View.INVISIBLE);
            }

            // Progress values become the layout weights of the two bars, with 0 or negative
            // replaced by 1; overall progress 0.25 gives weight 0.25 and progress 0 gives weight
            // 1. The width that results also depends on the sibling weights in the item layout.
            LinearLayout.LayoutParams paramsOverall = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT, currentAuction.getOverallProgress() > 0f ? currentAuction.getOverallProgress() : 1f);
            holder.overallProgressBar.setLayoutParams(paramsOverall);
            LinearLayout.LayoutParams paramsSpecies = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT, currentAuction.getSpeciesProgress() > 0f ? currentAuction.getSpeciesProgress() : 1f);
            holder.speciesProgressBar.setLayoutParams(paramsSpecies);

            // Text is the capitalised species name, the size and the translated quality, or an
            // empty third part when there is no quality; an empty lot or missing species gives
            // blank text.
            if (currentAuction.isEmpty() || currentAuction.getSpecies() == null || currentAuction.getSpecies().length() <= 0) {
                holder.fishInfo.setText("");
            } else {
                holder.fishInfo.setText(String.format("%s %s %s",
                        Utilities.capitalize(Session.getInstance().getSpeciesName(currentAuction.getSpecies())),
                        currentAuction.getSize(),
                        currentAuction.getQuality() != null && currentAuction.getQuality().length() > 0 ? Session.getInstance().getQuality(currentAuction.getQuality()) : ""));
            }

            // Weight is formatted with zero as the decimals argument and followed by its unit; an
            // empty lot or a weight of 0 or less shows nothing.
            if (currentAuction.isEmpty() || currentAuction.getWeight() <= 0) {
                holder.weight.setText("");
            } else {
                holder.weight.setText(String.format("%s %s", Utilities.formatFloat(currentAuction.getWeight(), 0, false, false), currentAuction.getWeightUnit()));
            }

            if (currentAuction.getChannelShortName() == null || currentAuction.getChannelShortName().length() <= 0) {
                holder.code.setText("");
            } else {
                holder.code.setText(currentAuction.getChannelShortName());
            }

            if (currentAuction.isEmpty() || currentAuction.getVessel() == null || currentAuction.getVessel().length() <= 0) {
                holder.vessel.setText("");
            } else {
                holder.vessel.setText(currentAuction.getVessel());
            }

            // A price is shown only for a non-empty, stopped channel with a price above 0; a
            // running non-empty channel shows the running text, and every other case is blank.
            if (!currentAuction.isEmpty() && !currentAuction.isRunning() && currentAuction.getPrice() > 0) {
                // show the last price including the channel uplift, in the preferred currency if that applies

                AuctionSettings auctionSettings = Session.getInstance().getAuctionSettings(currentAuction.getChannelCode());
                String preferredCurrency = auctionSettings.getPreferredCurrency();

                // Without a price unit, without a preferred currency, or when the session does not
                // use own currency on the small clock, the price stays in the received unit:
                // price, plus price times the percentage over 100 when that percentage is
                // positive, plus the per-weight-unit uplift, rounded to the channel's decimals.
                // With price 2.00, percentage 0, uplift 0.05 and 2 decimals this gives 2.05.
                if (currentAuction.getPriceUnit() == null || currentAuction.getPriceUnit().contentEquals("") ||
                    preferredCurrency == null || preferredCurrency.contentEquals("") ||
                    !Session.getInstance().isSmallClockOwnCurrency()) {
                    // no price unit, no preferred currency or own currency not used on the small clock: show the price in the received unit
                    float currentPrice = Utilities.roundDecimals(currentAuction.getPrice()
                        + (auctionSettings.getChannelUpliftPercentage() > 0 ? (currentAuction.getPrice() * (auctionSettings.getChannelUpliftPercentage() / 100)) : 0)
                        + (auctionSettings.getChannelUpliftPerWeightUnit()), currentAuction.getPriceDecimals());
                    holder.price.setText(String.format("%s %s", Utilities.formatFloat(currentPrice, currentAuction.getPriceDecimals(), false, false), currentAuction.getPriceUnit() != null ? currentAuction.getPriceUnit() : ""));
                } else {
                    // convert the received price to the preferred currency
                    float exchangeRate = (float) Session.getInstance().getConversionRate(preferredCurrency, currentAuction.getPriceUnit());
                    // The rate comes from the session for the preferred currency and the received
                    // unit, and the same uplift formula runs on the converted price; the
                    // per-weight-unit uplift is added as is, not multiplied by the rate. With
                    // price 2.00, rate 1.10, no percentage and uplift 0.05: 2.20 plus 0.05 gives
                    // 2.25, labelled with the preferred currency.
                    float currentPrice = Utilities.roundDecimals(((currentAuction.getPrice() * exchangeRate))
                            + (auctionSettings.getChannelUpliftPercentage() > 0 ? ((currentAuction.getPrice() * exchangeRate) * (auctionSettings.getChannelUpliftPercentage() / 100)) : 0)
                            + (auctionSettings.getChannelUpliftPerWeightUnit()), currentAuction.getPriceDecimals());
                    holder.price.setText(String.format("%s %s", Utilities.formatFloat(currentPrice, currentAuction.getPriceDecimals(), false, false), preferredCurrency));
                }
            } else if (!currentAuction.isEmpty() && currentAuction.isRunning()) {
                holder.price.setText(getString(R.string.auction_running));
            } else {
                holder.price.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return auctions.size();
        }

        @SuppressWarnings("unused")
        public ArrayList<Channel> getAuctions() {
            return auctions;
        }

        /**
         * A channel whose number equals its own primary synchronised number is the primary: it
         * goes to primaryClock and the partner found by its secondary number goes to
         * secondaryClock; otherwise the tapped channel goes to secondaryClock and its primary to
         * primaryClock. For a pair 5 and 6 chosen for clocks 2 and 3, tapping 6 sends 6 to clock 3
         * and 5 to clock 2. The partner is searched in the session's full list, so it is found
         * even if filtered out of the bar; with several matches the last one wins, and with none
         * only one event is posted.
         */
        private void synchronisedChannelSelected(int position, int primaryClock, int secondaryClock) {
            ChangedChannel changedChannel = null;
            ChangedChannel changedChannel2 = null;

            Channel ca = auctions.get(position);
            if (ca.getChannelNumber() == ca.getPrimarySynchronisedChannelNumber()) {
                changedChannel = new ChangedChannel(ca, new Routing(ca.getChannelNumber(), primaryClock));
                for (Channel c : Session.getInstance().getCurrentChannels()) {
                    if (c.getChannelNumber() == ca.getSecondarySynchronisedChannelNumber()) {
                        changedChannel2 = new ChangedChannel(c, new Routing(c.getChannelNumber(), secondaryClock));
                    }
                }
            } else {
                // this is the secondary channel: show it on the secondary clock and its primary channel on the primary clock
                changedChannel = new ChangedChannel(ca, new Routing(ca.getChannelNumber(), secondaryClock));
                for (Channel c : Session.getInstance().getCurrentChannels()) {
                    if (c.getChannelNumber() == ca.getPrimarySynchronisedChannelNumber()) {
                        changedChannel2 = new ChangedChannel(c, new Routing(c.getChannelNumber(), primaryClock));
                    }
                }
            }

            EventBus.getDefault().post(changedChannel);
            if (changedChannel2 != null) {
                EventBus.getDefault().post(changedChannel2);
            }
        }

        /**
         * Updates the current list of auctions.
         * @param auctions      The new list of auctions array.
         */
        public void updateAuctions(ArrayList<Channel> auctions) {
            // Refilters the given list against the current clock routing, redraws every row and
            // then rechecks the scroll indicators.
            this.auctions = filterAuctionList(auctions);
            notifyDataSetChanged();
            checkForScrollIndicators();
        }

        /**
         * Called with each Routing event. For clock 2 on an empty list, -1 is added three times
         * (indexes 0 to 2) and index 2 is set to the routed channel number, replacing any earlier
         * channel for that clock, which can then return to the bar.
         */
        public void setSelectedChannel(Routing routing, ArrayList<Channel> auctions) {
            // If it's the first time for a certain clock, expand the currentShownChannels array.
            if (currentShownChannels.size() <= routing.getClockNumber()) {
                // This loop expands the currentShownChannels array until the new selected channel (based on the clock number) has a position in the array.
                while (currentShownChannels.size() <= routing.getClockNumber()) {
                    currentShownChannels.add(-1);
                }
            }
            currentShownChannels.set(routing.getClockNumber(), routing.getChannelNumber());
            // Update the auction bar view with the current (remaining) auctions.
            updateAuctions(auctions);
        }

        /**
         * Filters the list of auctions: only connected auctions that are not shown on a clock remain.
         * @param auctions      The (unfiltered) list of auctions.
         * @return              A list of filtered auctions.
         */
        private ArrayList<Channel> filterAuctionList(ArrayList<Channel> auctions) {
            // A null list is treated as empty. Connected channels are kept, then any channel whose
            // number appears in currentShownChannels is removed; for channels 1, 2 and 3, all
            // connected, and currentShownChannels [-1, 2], channels 1 and 3 remain.
            if (auctions == null) {
                auctions = new ArrayList<>();
            }

            ArrayList<Channel> filtered = new ArrayList<>();

            for (int i = 0; i < auctions.size(); i++) {
                // Only keep connected auctions.
                if (auctions.get(i).isMasterConnected()) {
                    filtered.add(auctions.get(i));
                }
            }
            for (int i = 0; i < currentShownChannels.size(); i++) {
                for (int j = 0; j < filtered.size(); j++) {
                    if (filtered.get(j).getChannelNumber() == currentShownChannels.get(i)) {
                        filtered.remove(j);
                    }
                }
            }

            return filtered;
        }

        /**
         * Listeners are bound once when the holder is created and read getAdapterPosition at click
         * time, so they act on the row's current channel; taps while the position is NO_POSITION
         * during an update are ignored.
         */
        class AuctionViewHolder extends RecyclerView.ViewHolder {
            TextView fishInfo;
            TextView weight;
            TextView code;
            TextView vessel;
            TextView price;
            TextView clock1;
            TextView clock2;
            TextView clock3;
            TextView clock1And2;
            TextView clock2And3;
            TextView synchronisedCancel;
            TextView cancel;
            View overallProgressBar;
            View speciesProgressBar;
            RelativeLayout rootLayout;
            LinearLayout rootSelectionLayout;
            LinearLayout rootSynchronisedSelectionLayout;

            AuctionViewHolder(@NonNull View itemView) {
                super(itemView);
                this.fishInfo = itemView.findViewById(R.id.auction_fish_info);
                this.weight = itemView.findViewById(R.id.auction_weight);
                this.code = itemView.findViewById(R.id.auction_code);
                this.vessel = itemView.findViewById(R.id.auction_vessel);
                this.price = itemView.findViewById(R.id.auction_price);
                this.clock1 = itemView.findViewById(R.id.select_clock_1);
                this.clock2 = itemView.findViewById(R.id.select_clock_2);
                this.clock3 = itemView.findViewById(R.id.select_clock_3);
                this.cancel = itemView.findViewById(R.id.select_clock_cancel);
                this.clock1And2 = itemView.findViewById(R.id.select_clock_1_2);
                this.clock2And3 = itemView.findViewById(R.id.select_clock_2_3);
                this.overallProgressBar = itemView.findViewById(R.id.auction_progress_overall);
                this.speciesProgressBar = itemView.findViewById(R.id.auction_progress_species);
                this.synchronisedCancel = itemView.findViewById(R.id.select_synchronised_clock_cancel);

                // Set the root layout, so the item can be clicked by the user.
                this.rootLayout = itemView.findViewById(R.id.auction_container);
                this.rootSynchronisedSelectionLayout = itemView.findViewById(R.id.auction_synchronised_clock_select_container);
                this.rootSelectionLayout = itemView.findViewById(R.id.auction_clock_select_container);
                this.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            // A synchronised channel with at least two clocks allowed opens the
                            // pair choice, any other channel with at least two clocks opens the
                            // single clock choice, and with one clock allowed the channel goes
                            // straight to clock one without any choice layout.
                            if (auctions.get(currentPosition).getPrimarySynchronisedChannelNumber() > 0 && Session.getInstance().getNumberOfClocksAllowed() >= 2) {
                                // This channel is available to two synchronised clocks. Enable the synchronised-selection layout.
                                rootLayout.setVisibility(View.INVISIBLE);
                                rootSynchronisedSelectionLayout.setVisibility(View.VISIBLE);
                                auctions.get(currentPosition).setSelected(true);
                            } else if (Session.getInstance().getNumberOfClocksAllowed() >= 2) {
                                // More than one clock is allowed. Enable the selection layout.
                                rootLayout.setVisibility(View.INVISIBLE);
                                rootSelectionLayout.setVisibility(View.VISIBLE);
                                auctions.get(currentPosition).setSelected(true);
                            } else {
                                // Only one clock is allowed. Show the channel on clock 1.
                                ChangedChannel changedChannel = new ChangedChannel(auctions.get(currentPosition), new Routing(auctions.get(currentPosition).getChannelNumber(), 1));
                                EventBus.getDefault().post(changedChannel);
                            }
                        }
                    }
                });
                // Clock one always exists, so unlike the other buttons this one does not check the
                // allowed clock count; after posting, the row returns to its normal layout and its
                // selected flag is cleared.
                this.clock1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            ChangedChannel changedChannel = new ChangedChannel(auctions.get(currentPosition), new Routing(auctions.get(currentPosition).getChannelNumber(), 1));
                            EventBus.getDefault().post(changedChannel);

                            rootLayout.setVisibility(View.VISIBLE);
                            rootSelectionLayout.setVisibility(View.GONE);
                            auctions.get(currentPosition).setSelected(false);
                        }
                    }
                });
                this.clock2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        // Posts only when at least two clocks are allowed; otherwise the tap
                        // leaves the choice layout open.
                        if (Session.getInstance().getNumberOfClocksAllowed() >= 2 && currentPosition != RecyclerView.NO_POSITION) {
                            ChangedChannel changedChannel = new ChangedChannel(auctions.get(currentPosition), new Routing(auctions.get(currentPosition).getChannelNumber(), 2));
                            EventBus.getDefault().post(changedChannel);

                            rootLayout.setVisibility(View.VISIBLE);
                            rootSelectionLayout.setVisibility(View.GONE);
                            auctions.get(currentPosition).setSelected(false);
                        }
                    }
                });
                this.clock3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        // Posts only when at least three clocks are allowed; otherwise the tap
                        // leaves the choice layout open.
                        if (Session.getInstance().getNumberOfClocksAllowed() >= 3 && currentPosition != RecyclerView.NO_POSITION) {
                            ChangedChannel changedChannel = new ChangedChannel(auctions.get(currentPosition), new Routing(auctions.get(currentPosition).getChannelNumber(), 3));
                            EventBus.getDefault().post(changedChannel);

                            rootLayout.setVisibility(View.VISIBLE);
                            rootSelectionLayout.setVisibility(View.GONE);
                            auctions.get(currentPosition).setSelected(false);
                        }
                    }
                });
                // Closes the clock choice without posting anything and clears the selected flag so
                // rebinding shows the normal layout.
                this.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            rootLayout.setVisibility(View.VISIBLE);
                            rootSelectionLayout.setVisibility(View.GONE);
                            auctions.get(currentPosition).setSelected(false);
                        }
                    }
                });
                // Clock one receives the primary channel of the pair and clock two the secondary,
                // whichever of the two was tapped.
                this.clock1And2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            synchronisedChannelSelected(currentPosition, 1, 2);

                            rootLayout.setVisibility(View.VISIBLE);
                            rootSynchronisedSelectionLayout.setVisibility(View.GONE);
                            auctions.get(currentPosition).setSelected(false);
                        }
                    }
                });
                // Evaluated once per holder at creation, so a holder created while fewer than
                // three clocks were allowed keeps this button hidden and has no listener on it.
                if (Session.getInstance().getNumberOfClocksAllowed() < 3) {
                    // If less than 3 clocks are allowed, hide the clock 2 and 3 pair. You can only pair 1 and 2.
                    this.clock2And3.setVisibility(View.GONE);
                } else {
                    this.clock2And3.setVisibility(View.VISIBLE);
                    this.clock2And3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int currentPosition = getAdapterPosition();
                            if (currentPosition != RecyclerView.NO_POSITION) {
                                synchronisedChannelSelected(currentPosition, 2, 3);

                                rootLayout.setVisibility(View.VISIBLE);
                                rootSynchronisedSelectionLayout.setVisibility(View.GONE);
                                auctions.get(currentPosition).setSelected(false);
                            }
                        }
                    });
                }
                // Closes the synchronised choice without posting and clears the selected flag, the
                // same as cancel for the single clock choice.
                this.synchronisedCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            rootLayout.setVisibility(View.VISIBLE);
                            rootSynchronisedSelectionLayout.setVisibility(View.GONE);
                            auctions.get(currentPosition).setSelected(false);
                        }
                    }
                });
            }
        }
    }
}
