/*
 * Builds the settings screen and keeps it in step with the session and the server. onCreateView
 * reads current values from the Session singleton into spinners and switches, and each listener
 * writes a change back to Session or preferences and sends it through updateClockParameter. The
 * channel spinners for up to three clocks share one list whose first entry is blank, and
 * setLinkedChannel and checkForIllegalLinkedChannels keep synchronised channel pairs on
 * neighbouring clocks. Labels come from numbered translations in translateTextFields, which runs
 * again when static translations or the administrator name arrive. EventBus registration and the
 * isActive flag follow onStart and onStop, and goToLoginActivity tears the session down before it
 * reopens login.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ralsavel.pefaclock.ConnectionManager;
import nl.ralsavel.pefaclock.Constants;
import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.SecurePreferences;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.controller.activities.BaseActivity;
import nl.ralsavel.pefaclock.controller.activities.LoginActivity;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.DynamicTranslationParameterData;
import nl.ralsavel.pefaclock.model.entities.GetAdministratorResponse;
import nl.ralsavel.pefaclock.model.entities.Language;
import nl.ralsavel.pefaclock.model.entities.SocketEnvironment;
import nl.ralsavel.pefaclock.model.entities.StaticTranslationsParameterData;
import nl.ralsavel.pefaclock.model.entities.Theme;
import nl.ralsavel.pefaclock.model.entities.UpdateClockParameterResponse;
import nl.ralsavel.pefaclock.model.entities.UserMode;
import nl.ralsavel.pefaclock.model.requests.GetAdministratorRequest;
import nl.ralsavel.pefaclock.model.requests.SendLogsRequest;
import nl.ralsavel.pefaclock.model.requests.UpdateUserParametersRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for editing app settings from the mobile app.
 * Once an option in the settings has been changed it is sent to the server.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag used for every log line written by this fragment.
     */
    public static final String TAG = "SettingsFragment";
    /**
     * Host activity, cast in onAttach; it receives restart requests and the all-transactions
     * toggle. It stays null if the host does not implement OnSettingsChangedListener.
     */
    private OnSettingsChangedListener callback;
    private TextView languageDescription, themeDescription, userId, supervisorText, advancedHeaderIcon,
            advancedHeaderTitle, contactHeaderIcon, contactHeaderTitle, supervisorHeaderIcon, supervisorHeaderTitle,
            generalHeaderTitle, generalHeaderIcon, auctionsHeaderIcon, auctionsHeaderTitle;
    private Spinner languageList, themeList, clock1Channels, clock2Channels, clock3Channels, environmentList;
    private Button logoutButton;
    private Switch tabletOrientationSwitch, showAllTransactionsSwitch, userModeSwitch, trendSwitch,
            smallClockCurrencySwitch, showQualityTrendSwitch;
    /**
     * Display names for the theme spinner. Index 0 maps to the session theme "Default" and index 1
     * maps to "DFA".
     */
    private String[] themes = {"Default", "DFA/SFA"};
    /**
     * Index into themes of the theme in use. onItemSelected compares against it, so the spinner
     * reporting the same position again sends nothing.
     */
    private int selectedTheme;
    /**
     * True between onStart and onStop; the administrator response is applied only while it is set.
     */
    private boolean isActive;
    /**
     * Spinner positions of the channel each clock shows: 0 is the blank entry and n means
     * currentChannels index n-1. They are kept equal to the spinner selection, so programmatic
     * selections do not send a second update.
     */
    private int clock1ChannelIndex;
    private int clock2ChannelIndex;
    private int clock3ChannelIndex;
    /**
     * Position of the current socket environment in socketEnvironments; it is set once in
     * onCreateView.
     */
    private int environmentIndex;
    /**
     * Session list backing the language spinner; spinner positions are direct indexes into it.
     */
    private ArrayList<Language> languages;
    private ArrayList<SocketEnvironment> socketEnvironments;
    /**
     * Created in onCreateView; holds the saved credentials and the previousLanguage, environment
     * and orientation keys.
     */
    private SecurePreferences preferences;
    private LinearLayout generalSection, supervisorSection, advancedSection, contactSection, auctionsSection;
    private RelativeLayout generalHeader, advancedHeader, contactHeader, supervisorHeader, auctionsHeader;
    private View teamviewerIcon;
    /**
     * Administrator name from GetAdministratorRequest; it is null until the response arrives and
     * is shown as "?" until then.
     */
    private String administrator;
    /**
     * Counts taps on the contact text; reaching five reveals the supervisor header. It is never
     * reset while the fragment lives.
     */
    private int contactTextClickCounter;
    private TextView contactText;

    /**
     * Creates new instance of the settings fragment.
     * @return Returns a {@link SettingsFragment} object.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, and newInstance
     * wraps it.
     */
    public SettingsFragment() {
        contactTextClickCounter = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        languages = Session.getInstance().getLanguages();
        String[] languagesArray = new String[languages.size()];
        // Falls back to position 0 when no language code matches the session language; if several
        // codes match, the last one wins.
        int selectedLanguage = 0;
        for (int i = 0; i < languages.size(); i++) {
            languagesArray[i] = languages.get(i).getName();
            if (languages.get(i).getCode().contentEquals(Session.getInstance().getCurrentLanguage())){
                selectedLanguage = i;
            }
        }

        teamviewerIcon = v.findViewById(R.id.teamviewer_icon);
        teamviewerIcon.setOnClickListener(this);

        userModeSwitch = v.findViewById(R.id.user_mode_switch);
        // Checked means ACTIVE is the preferred user mode; any other mode shows as unchecked.
        userModeSwitch.setChecked(Session.getInstance().getPreferredUserMode() == UserMode.Mode.ACTIVE);
        // The listener is attached after setChecked, so the initial state does not fire
        // onCheckedChanged and resend the value to the server. The other switches follow the same
        // order.
        userModeSwitch.setOnCheckedChangeListener(this);

        showAllTransactionsSwitch = v.findViewById(R.id.show_all_transactions_switch);
        showAllTransactionsSwitch.setChecked(Session.getInstance().isShowAllTransactions());
        showAllTransactionsSwitch.setOnCheckedChangeListener(this);

        showQualityTrendSwitch = v.findViewById(R.id.show_quality_trend_switch);
        showQualityTrendSwitch.setChecked(Session.getInstance().isShowQualityTrend());
        showQualityTrendSwitch.setOnCheckedChangeListener(this);

        ArrayList<Channel> auctions = Session.getInstance().getCurrentChannels();
        // The entries are one longer than the channel list: entry 0 is blank for "no channel" and
        // entry i+1 is the auction name of channel i. Example: channels #5 and #7 with clock 1
        // defaulting to 7 give ["", name5, name7] and clock1ChannelIndex 2.
        String[] channels = new String[auctions.size() + 1];
        channels[0] = "";
        for (int i = 0; i < auctions.size(); i++) {
            channels[i + 1] = Session.getInstance().getAuctionName(auctions.get(i).getChannelCode());
            // Each channel can claim only one clock, tested in the order 1, 2, 3. A clock whose
            // default matches no channel keeps index 0.
            if (auctions.get(i).getChannelNumber() == Session.getInstance().getClock1DefaultChannel()) {
                this.clock1ChannelIndex = i + 1;
            } else if (auctions.get(i).getChannelNumber() == Session.getInstance().getClock2DefaultChannel()) {
                this.clock2ChannelIndex = i + 1;
            } else if (auctions.get(i).getChannelNumber() == Session.getInstance().getClock3DefaultChannel()) {
                this.clock3ChannelIndex = i + 1;
            }
        }

        supervisorHeader = v.findViewById(R.id.header_supervisor);
        supervisorSection = v.findViewById(R.id.section_supervisor);
        supervisorHeader.setOnClickListener(this);
        supervisorHeaderIcon = v.findViewById(R.id.header_icon_supervisor);
        supervisorHeaderTitle = v.findViewById(R.id.header_title_supervisor);
        supervisorText = v.findViewById(R.id.supervisor_text);
        environmentList = v.findViewById(R.id.environment_list);
        socketEnvironments = Session.getInstance().getSocketEnvironments();
        // environmentIndex stays 0 if no id matches the current environment.
        String[] environmentsArray = new String[socketEnvironments.size()];
        for (int i = 0; i < socketEnvironments.size(); i++) {
            environmentsArray[i] = socketEnvironments.get(i).getName();
            if (Session.getInstance().getCurrentSocketEnvironment().getId() == socketEnvironments.get(i).getId()) {
                environmentIndex = i;
            }
        }
        // onItemSelected acts on this spinner only when the position differs from
        // environmentIndex, so the callback the spinner raises for its initial selection changes
        // nothing.
        ArrayAdapter<String> environmentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, environmentsArray);
        environmentList.setAdapter(environmentAdapter);
        environmentList.setSelection(environmentIndex);
        environmentList.setOnItemSelectedListener(this);

        // Must exist before translateTextFields runs at the end of this method, because that
        // method writes previousLanguage into it.
        preferences = new SecurePreferences(getActivity().getApplicationContext(), "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);

        // tabletOrientationSwitch is looked up only on tablet layouts, and translateTextFields
        // makes the same check before it uses the switch.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            tabletOrientationSwitch = v.findViewById(R.id.tablet_orientation_switch);
            // Reflects the current configuration, not the saved orientation preference. It is set
            // before the listener, so it sends nothing.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tabletOrientationSwitch.setChecked(true);
            }
            tabletOrientationSwitch.setVisibility(View.VISIBLE);
            tabletOrientationSwitch.setOnCheckedChangeListener(this);
        }

        generalHeader = v.findViewById(R.id.header_general);
        generalSection = v.findViewById(R.id.section_general);
        generalHeader.setOnClickListener(this);
        generalHeaderIcon = v.findViewById(R.id.header_icon_general);
        generalHeaderTitle = v.findViewById(R.id.header_title_general);
        languageDescription = v.findViewById(R.id.language_text);
        themeDescription = v.findViewById(R.id.theme_text);
        userId = v.findViewById(R.id.logout_text);
        userId.setText(Session.getInstance().getUsername());
        logoutButton = v.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, languagesArray);
        languageList = v.findViewById(R.id.language_list);
        languageList.setAdapter(languageAdapter);
        languageList.setSelection(selectedLanguage);
        languageList.setOnItemSelectedListener(this);
        // Any session theme other than "DFA" shows as "Default".
        if (Session.getInstance().getCurrentTheme().contentEquals("DFA")) {
            selectedTheme = 1;
        } else {
            selectedTheme = 0;
        }
        ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, themes);
        themeList = v.findViewById(R.id.theme_list);
        themeList.setAdapter(themeAdapter);
        themeList.setSelection(selectedTheme);
        themeList.setOnItemSelectedListener(this);

        ArrayAdapter<String> clock1Adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, channels);
        clock1Channels = v.findViewById(R.id.clock1_channels);
        clock1Channels.setAdapter(clock1Adapter);
        // Position 0 is already the spinner default, so a selection is set only when a channel was
        // found.
        if (clock1ChannelIndex > 0) {
            clock1Channels.setSelection(clock1ChannelIndex);
        }
        clock1Channels.setOnItemSelectedListener(this);
        clock2Channels = v.findViewById(R.id.clock2_channels);
        clock3Channels = v.findViewById(R.id.clock3_channels);
        // Phones show only clock 1. There the clock 2 and clock 3 spinners are still looked up,
        // but they get no adapter or listener and their containers are hidden.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            ArrayAdapter<String> clock2Adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, channels);
            clock2Channels.setAdapter(clock2Adapter);
            if (clock2ChannelIndex > 0) {
                clock2Channels.setSelection(clock2ChannelIndex);
            }
            clock2Channels.setOnItemSelectedListener(this);

            ArrayAdapter<String> clock3Adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, channels);
            clock3Channels.setAdapter(clock3Adapter);
            if (clock3ChannelIndex > 0) {
                clock3Channels.setSelection(clock3ChannelIndex);
            }
            clock3Channels.setOnItemSelectedListener(this);
        } else {
            LinearLayout clock2Container = v.findViewById(R.id.clock2_container);
            clock2Container.setVisibility(View.GONE);

            LinearLayout clock3Container = v.findViewById(R.id.clock3_container);
            clock3Container.setVisibility(View.GONE);
        }

        auctionsSection = v.findViewById(R.id.section_auctions);
        // Adds one row per distinct channel code that has a non-blank name. The map serves only as
        // a set of codes already added, so later channels sharing a code are skipped.
        Map<String, String> addedAuctionCodes = new HashMap<>();
        for (final Channel auction : Session.getInstance().getCurrentChannels()) {
            if (auction.getChannelName().trim().length() > 0 && !addedAuctionCodes.containsKey(auction.getChannelCode())) {
                addedAuctionCodes.put(auction.getChannelCode(), auction.getChannelCode());
                View itemSettingsView = LayoutInflater.from(getActivity()).inflate(R.layout.item_settings_auction, null);
                itemSettingsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the device uses a tablet UI and the device is in landscape mode.
                        if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // On a tablet in landscape the auction settings are added to the third
                            // container, otherwise to container1. In both cases the host must be a
                            // MainActivity, which records the tag for back navigation.
                            getFragmentManager().beginTransaction().add(R.id.fragment_container3, AuctionSettingsFragment.newInstance(auction.getChannelCode()), "AuctionSettingsFragment").commit();
                            ((MainActivity) getActivity()).addToBackStack("AuctionSettingsFragment");
                        } else {
                            getFragmentManager().beginTransaction().add(R.id.fragment_container1, AuctionSettingsFragment.newInstance(auction.getChannelCode()), "AuctionSettingsFragment").commit();
                            ((MainActivity) getActivity()).addToBackStack("AuctionSettingsFragment");
                        }
                    }
                });
                TextView itemSettingsTitle = itemSettingsView.findViewById(R.id.item_settings_auction_title);
                itemSettingsTitle.setText(Session.getInstance().getAuctionName(auction.getChannelCode()));
                auctionsSection.addView(itemSettingsView);
            }
        }

        auctionsHeader = v.findViewById(R.id.header_auctions);
        auctionsHeader.setOnClickListener(this);

        auctionsHeaderTitle = v.findViewById(R.id.header_title_auctions);
        auctionsHeaderIcon = v.findViewById(R.id.header_icon_auctions);

        advancedHeader = v.findViewById(R.id.header_advanced);
        advancedSection = v.findViewById(R.id.section_advanced);
        advancedHeader.setOnClickListener(this);
        advancedHeaderIcon = v.findViewById(R.id.header_icon_advanced);
        advancedHeaderTitle = v.findViewById(R.id.header_title_advanced);

        trendSwitch = v.findViewById(R.id.trend_switch);
        // Checked means the trend is shown instead of the last price, which is the inverse of the
        // session flag. onCheckedChanged inverts it again when it sends SHOW_LASTPRICE.
        trendSwitch.setChecked(!Session.getInstance().isShowLastPrice());
        trendSwitch.setOnCheckedChangeListener(this);

        smallClockCurrencySwitch = v.findViewById(R.id.small_clock_currency_switch);
        smallClockCurrencySwitch.setChecked(Session.getInstance().isSmallClockOwnCurrency());
        smallClockCurrencySwitch.setOnCheckedChangeListener(this);

        contactHeader = v.findViewById(R.id.header_contact);
        contactSection = v.findViewById(R.id.section_contact);
        contactHeader.setOnClickListener(this);
        contactHeaderIcon = v.findViewById(R.id.header_icon_contact);
        contactHeaderTitle = v.findViewById(R.id.header_title_contact);
        contactText = v.findViewById(R.id.contact_text);
        contactText.setOnClickListener(this);
        // A long press uploads the logs; returning false reports the long press as not consumed.
        contactText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                sendLogs();
                return false;
            }
        });

        // Runs once with the translations already held in Session, and again later when the
        // administrator name or new static translations arrive.
        translateTextFields();
        getAdministrator();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so events posted while the fragment is stopped are
        // not delivered here.
        EventBus.getDefault().register(this);
        isActive = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On these older platform versions this overload also assigns the callback. Both overloads
        // catch a host that does not implement the interface, log it and leave callback unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                this.callback = (OnSettingsChangedListener) activity;
            } catch (ClassCastException e) {
                Log.e(TAG, "onAttach: error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.callback = (OnSettingsChangedListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: error: " + e.getMessage());
        }
    }

    private void getAdministrator() {
        // Asynchronous lookup by username. A failure is ignored and the contact text keeps showing
        // "?".
        new GetAdministratorRequest().getAdministrator(new GetAdministratorRequest.GetAdministratorRequestListener() {
            @Override
            public void onGetAdministratorFinished(GetAdministratorResponse response) {
                // Responses that arrive after onStop are dropped and leave the fields unchanged.
                if (isActive) {
                    administrator = response.getAdmin();
                    translateTextFields();
                }
            }

            @Override
            public void onGetAdministratorFailed(String msg) {
            }
        }, Session.getInstance().getUsername());
    }

    /**
     * On event method which triggers on a {@link DynamicTranslationParameterData} event.
     * @param dynamicTranslationParameterData An object which holds the dynamic language translations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicTranslationsReceivedEvent(DynamicTranslationParameterData dynamicTranslationParameterData) {
        // A missing date time marks a failed load and shows an error toast; a successful load
        // needs no work in this handler.
        if (dynamicTranslationParameterData.getDateTime() == null) {
            Toast.makeText(getActivity(), getString(R.string.error_translation), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On event method which triggers on a {@link StaticTranslationsParameterData} event.
     * @param staticTranslationsParameterData An object which holds the static language translations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaticTranslationsReceivedEvent(StaticTranslationsParameterData staticTranslationsParameterData) {
        // Only a successful static translation load relabels the screen; a failed one shows an
        // error toast instead.
        if (staticTranslationsParameterData.getDateTime() != null) {
            translateTextFields();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_translation), Toast.LENGTH_LONG).show();
        }
    }

    private void translateTextFields() {
        // Records the language being displayed. onItemSelected compares language picks with this
        // value, so the spinner's initial callback and reselecting the current language send
        // nothing.
        preferences.put("previousLanguage", Session.getInstance().getCurrentLanguage());

        // Labels are looked up by numeric key and fall back to an empty string when a key is
        // missing, so an incomplete translation set leaves text blank instead of failing.
        SparseArray<String> labelTranslations = Session.getInstance().getLabelTranslations();
        if (getResources().getBoolean(R.bool.is_tablet)) {
            tabletOrientationSwitch.setText(labelTranslations.get(930, ""));
        }
        supervisorHeaderTitle.setText(labelTranslations.get(897, ""));
        supervisorText.setText(labelTranslations.get(837, ""));
        generalHeaderTitle.setText(labelTranslations.get(841, ""));
        languageDescription.setText(labelTranslations.get(833, ""));
        themeDescription.setText(labelTranslations.get(840, ""));
        logoutButton.setText(labelTranslations.get(869, ""));
        userModeSwitch.setText(labelTranslations.get(876, ""));
        showAllTransactionsSwitch.setText(labelTranslations.get(901, ""));
        showQualityTrendSwitch.setText(labelTranslations.get(917, ""));
        auctionsHeaderTitle.setText(labelTranslations.get(41, ""));
        advancedHeaderTitle.setText(labelTranslations.get(842, ""));
        contactHeaderTitle.setText(labelTranslations.get(856, ""));
        trendSwitch.setText(labelTranslations.get(831, ""));
        smallClockCurrencySwitch.setText(labelTranslations.get(827, ""));
        // Twelve placeholders: nine translated lines, the app version prefixed with "MO", one more
        // translated label, and the administrator name or "?" until getAdministrator answers.
        contactText.setText(String.format("%s\n\n%s\n\n%s\n%s\n%s\n\n%s\n\n%s\n%s\n\n%s\n\n%s\n\n%s\n%s",
                labelTranslations.get(846, ""),
                labelTranslations.get(847, ""),
                labelTranslations.get(848, ""),
                labelTranslations.get(850, ""),
                labelTranslations.get(851, ""),
                labelTranslations.get(852, ""),
                labelTranslations.get(853, ""),
                labelTranslations.get(854, ""),
                labelTranslations.get(855, ""),
                "MO" + Constants.APP_VERSION,
                labelTranslations.get(899, ""),
                administrator != null ? administrator : "?"
        ));
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Each header click toggles its section between VISIBLE and GONE
        // and swaps the header icon to match.
        switch (view.getId()) {
            case R.id.teamviewer_icon:
                // Opens an external support page in whichever app handles the view intent.
                Intent teamviewer = new Intent(Intent.ACTION_VIEW);
                teamviewer.setData(Uri.parse("https://get.teamviewer.com/pefaservicedesk"));
                startActivity(teamviewer);
                break;
            case R.id.header_general:
                // Only VISIBLE counts as open, so a section that is GONE or INVISIBLE becomes
                // VISIBLE on the next click.
                if (generalSection.getVisibility() == View.VISIBLE) {
                    generalSection.setVisibility(View.GONE);
                    generalHeaderIcon.setText(getString(R.string.icon_expand));
                } else {
                    generalSection.setVisibility(View.VISIBLE);
                    generalHeaderIcon.setText(getString(R.string.icon_collapse));
                }
                break;
            case R.id.header_auctions:
                if (auctionsSection.getVisibility() == View.VISIBLE) {
                    auctionsSection.setVisibility(View.GONE);
                    auctionsHeaderIcon.setText(getString(R.string.icon_expand));
                } else {
                    auctionsSection.setVisibility(View.VISIBLE);
                    auctionsHeaderIcon.setText(getString(R.string.icon_collapse));
                }
                break;
            case R.id.header_advanced:
                if (advancedSection.getVisibility() == View.VISIBLE) {
                    advancedSection.setVisibility(View.GONE);
                    advancedHeaderIcon.setText(getString(R.string.icon_expand));
                } else {
                    advancedSection.setVisibility(View.VISIBLE);
                    advancedHeaderIcon.setText(getString(R.string.icon_collapse));
                }
                break;
            case R.id.header_contact:
                if (contactSection.getVisibility() == View.VISIBLE) {
                    contactSection.setVisibility(View.GONE);
                    contactHeaderIcon.setText(getString(R.string.icon_expand));
                } else {
                    contactSection.setVisibility(View.VISIBLE);
                    contactHeaderIcon.setText(getString(R.string.icon_collapse));
                }
                break;
            case R.id.header_supervisor:
                if (supervisorSection.getVisibility() == View.VISIBLE) {
                    supervisorSection.setVisibility(View.GONE);
                    supervisorHeaderIcon.setText(getString(R.string.icon_expand));
                } else {
                    supervisorSection.setVisibility(View.VISIBLE);
                    supervisorHeaderIcon.setText(getString(R.string.icon_collapse));
                }
                break;
            case R.id.logout_button:
                // Remove saved login credentials.
                preferences.removeValue("username");
                // Only the username and password are removed; the environment, language and
                // orientation preferences survive the logout.
                preferences.removeValue("password");

                goToLoginActivity();
                break;
            case R.id.contact_text:
                // Taps after the fifth just keep the header visible.
                contactTextClickCounter++;
                if (contactTextClickCounter >= 5) {
                    supervisorHeader.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Runs for user picks and for selections the spinners raise themselves, including the
        // first one after layout. Each branch does nothing when the position matches the stored
        // state, and that check keeps those callbacks silent.
        if (parent.getId() == R.id.language_list) {
            // Compares with the language last rendered, not with the spinner's previous position.
            if (!languages.get(position).getCode().contentEquals(preferences.getString("previousLanguage"))) {
                languageList.setSelection(position);
                Session.getInstance().setCurrentLanguage(languages.get(position).getCode());
                // Both translation sets are requested again for the new language, and their events
                // later refresh the labels.
                Session.getInstance().getDynamicTranslationParameters(getActivity(), true);
                Session.getInstance().getStaticTranslationParameters(getActivity(), true);
                updateClockParameter("PREFERENCE", "LANGUAGE", languages.get(position).getCode(), "", "", "", "");
            }
        } else if (parent.getId() == R.id.clock1_channels) {
            if (position != clock1ChannelIndex) {
                clock1ChannelIndex = position;
                // Position 0 is the blank entry. It leaves selectedChannel null, and that clears
                // the clock's default to 0.
                Channel selectedChannel = null;
                if (position > 0) {
                    selectedChannel = Session.getInstance().getCurrentChannels().get(position - 1);
                }
                // Must run before the clock's default is overwritten. It looks up the partner of
                // the channel being replaced and clears another clock that still shows that
                // partner.
                checkForIllegalLinkedChannels(Session.getInstance().getClock1DefaultChannel(), 1);
                Session.getInstance().setClock1DefaultChannel(position <= 0 ? 0 : selectedChannel.getChannelNumber());
                // Only a channel with a primary synchronised number is paired with a partner on
                // another clock.
                if (selectedChannel != null && selectedChannel.getPrimarySynchronisedChannelNumber() > 0) {
                    setLinkedChannel(selectedChannel, 1);
                }
                // All three clock defaults are sent together, because setLinkedChannel and
                // checkForIllegalLinkedChannels may have changed the other clocks as well.
                updateClockParameter("PREFERENCE", "CHANNEL",
                        String.valueOf(Session.getInstance().getClock1DefaultChannel()),
                        String.valueOf(Session.getInstance().getClock2DefaultChannel()),
                        String.valueOf(Session.getInstance().getClock3DefaultChannel()),
                        "",
                        "");
            }
        } else if (parent.getId() == R.id.clock2_channels) {
            // Same steps as clock 1. A linked partner picked here goes to clock 3, and clock 1 is
            // then checked.
            if (position != clock2ChannelIndex) {
                clock2ChannelIndex = position;
                Channel selectedChannel = null;
                if (position > 0) {
                    selectedChannel = Session.getInstance().getCurrentChannels().get(position - 1);
                }
                checkForIllegalLinkedChannels(Session.getInstance().getClock2DefaultChannel(), 2);
                Session.getInstance().setClock2DefaultChannel(position <= 0 ? 0 : selectedChannel.getChannelNumber());
                if (selectedChannel != null && selectedChannel.getPrimarySynchronisedChannelNumber() > 0) {
                    setLinkedChannel(selectedChannel, 2);
                }
                updateClockParameter("PREFERENCE", "CHANNEL",
                        String.valueOf(Session.getInstance().getClock1DefaultChannel()),
                        String.valueOf(Session.getInstance().getClock2DefaultChannel()),
                        String.valueOf(Session.getInstance().getClock3DefaultChannel()),
                        "",
                        "");
            }
        } else if (parent.getId() == R.id.clock3_channels) {
            // Same steps as clock 1. A linked partner picked here goes to clock 2, and clock 1 is
            // then checked.
            if (position != clock3ChannelIndex) {
                clock3ChannelIndex = position;
                Channel selectedChannel = null;
                if (position > 0) {
                    selectedChannel = Session.getInstance().getCurrentChannels().get(position - 1);
                }
                checkForIllegalLinkedChannels(Session.getInstance().getClock3DefaultChannel(), 3);
                Session.getInstance().setClock3DefaultChannel(position <= 0 ? 0 : selectedChannel.getChannelNumber());
                if (selectedChannel != null && selectedChannel.getPrimarySynchronisedChannelNumber() > 0) {
                    setLinkedChannel(selectedChannel, 3);
                }
                updateClockParameter("PREFERENCE", "CHANNEL",
                        String.valueOf(Session.getInstance().getClock1DefaultChannel()),
                        String.valueOf(Session.getInstance().getClock2DefaultChannel()),
                        String.valueOf(Session.getInstance().getClock3DefaultChannel()),
                        "",
                        "");
            }
        } else if (parent.getId() == R.id.environment_list) {
            if (position != environmentIndex) {
                // Stores the chosen environment's id as a string and returns to login, which
                // resets Session and the connection.
                preferences.put("environment", String.valueOf(socketEnvironments.get(position).getId()));
                goToLoginActivity();
            }
        } else if (parent.getId() == R.id.theme_list) {
            if (position != selectedTheme) {
                selectedTheme = position;
                // The spinner label "DFA/SFA" maps to the theme name "DFA". A Theme event is
                // posted on EventBus for other subscribers before the change is sent as
                // LAYOUT/THEME.
                if (themes[position].contentEquals("DFA/SFA")) {
                    Session.getInstance().setCurrentTheme("DFA");
                    EventBus.getDefault().post(new Theme("DFA"));
                    updateClockParameter("LAYOUT", "THEME", "DFA", "", "", "", "");
                } else {
                    Session.getInstance().setCurrentTheme("Default");
                    EventBus.getDefault().post(new Theme("Default"));
                    updateClockParameter("LAYOUT", "THEME", "Default", "", "", "", "");
                }
            }
        }
    }

    private void goToLoginActivity() {
        // Unregisters first, so no events reach this fragment during teardown, then asks
        // ConnectionManager to send its exit request.
        EventBus.getDefault().unregister(this);
        ConnectionManager.getInstance().sendExitRequest();

        // Reset the app state and open the login screen after a short delay.
        Handler handler = new Handler();
        // The Handler is created on the calling thread, the main thread for these UI callbacks, so
        // the runnable runs there 400 ms later. It uses getActivity, so it needs the fragment
        // still attached at that point.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ((PefaApplication) getActivity().getApplication()).reset();
                ConnectionManager.getInstance().reset();
                Session.getInstance().clear();
                // Application, connection and session state are all reset before this activity
                // finishes and LoginActivity starts.
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                getActivity().finish();
                startActivity(loginIntent);
            }
        };
        handler.postDelayed(r, 400L);
    }

    private void setLinkedChannel(Channel selectedChannel, int selectedChannelClock) {
        // Here we have to check if the linked channel exists in the Channels list.
        ArrayList<Channel> channels = Session.getInstance().getCurrentChannels();
        Channel linkedChannel = null;
        // The partner is whichever synchronised number is not the selected channel. Example:
        // selected #7 with primary 7 and secondary 9 gives 9, while selected #9 with primary 7
        // gives 7.
        int linkedChannelNumber = selectedChannel.getPrimarySynchronisedChannelNumber() == selectedChannel.getChannelNumber() ? selectedChannel.getSecondarySynchronisedChannelNumber() : selectedChannel.getPrimarySynchronisedChannelNumber();
        // Index into currentChannels; the spinner position is this value plus one because of the
        // blank entry.
        int linkedChannelIndex = 0;
        for (int j = 0; j < channels.size(); j++) {
            if (channels.get(j).getChannelNumber() == linkedChannelNumber) {
                linkedChannel = channels.get(j);
                linkedChannelIndex = j;
                break;
            }
        }
        // If the partner is not in the current channel list, no clock changes.
        if (linkedChannel != null) {
            // Put the linked channel on a neighbouring clock and remember which remaining clock to check.
            int linkedClock = 0;
            // Clock 1 puts the partner on clock 2 and checks clock 3. Clock 2 puts it on clock 3
            // and checks clock 1. Clock 3 puts it on clock 2 and checks clock 1.
            switch (selectedChannelClock) {
                case 1:
                    linkedClock = 3;
                    Session.getInstance().setClock2DefaultChannel(linkedChannel.getChannelNumber());
                    clock2ChannelIndex = linkedChannelIndex + 1;
                    // The index field is updated alongside setSelection, so the callback the
                    // spinner raises for this change matches clock2ChannelIndex and does nothing
                    // more.
                    clock2Channels.setSelection(clock2ChannelIndex, false);
                    break;
                case 2:
                    linkedClock = 1;
                    Session.getInstance().setClock3DefaultChannel(linkedChannel.getChannelNumber());
                    clock3ChannelIndex = linkedChannelIndex + 1;
                    clock3Channels.setSelection(clock3ChannelIndex, false);
                    break;
                case 3:
                    Session.getInstance().setClock2DefaultChannel(linkedChannel.getChannelNumber());
                    clock2ChannelIndex = linkedChannelIndex + 1;
                    clock2Channels.setSelection(clock2ChannelIndex, false);
                    linkedClock = 1;
                    break;
            }
            // Clear the remaining clock if it shows one of the two linked channels.
            switch (linkedClock) {
                case 1:
                    // Clock 1 is cleared when it already shows either channel of the pair, so each
                    // channel of the pair appears on only one clock.
                    if (Session.getInstance().getClock1DefaultChannel() == selectedChannel.getChannelNumber() || Session.getInstance().getClock1DefaultChannel() == linkedChannel.getChannelNumber()) {
                        Session.getInstance().setClock1DefaultChannel(0);
                        clock1Channels.setSelection(0, false);
                        clock1ChannelIndex = 0;
                    }
                    break;
                case 3:
                    // Example: clock 1 picks #7 paired with #9, so #9 goes to clock 2. If clock 3
                    // showed #7 or #9, it is cleared to 0.
                    if (Session.getInstance().getClock3DefaultChannel() == selectedChannel.getChannelNumber() || Session.getInstance().getClock3DefaultChannel() == linkedChannel.getChannelNumber()) {
                        Session.getInstance().setClock3DefaultChannel(0);
                        clock3Channels.setSelection(0, false);
                        clock3ChannelIndex = 0;
                    }
                    break;
            }
        }
    }

    // Clears another clock that still shows the channel linked to the previously selected channel.
    private void checkForIllegalLinkedChannels(int previousChannel, int selectedChannelClock) {
        // Example: clock 2 held #9 paired with #7, and clock 1 shows #7. When clock 2 switches to
        // another channel, the partner 7 is found and clock 1 is cleared.
        ArrayList<Channel> channels = Session.getInstance().getCurrentChannels();
        int oldLinkedChannel = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getChannelNumber() == previousChannel) {
                // Only a channel with a primary synchronised number has a partner. Otherwise, or
                // when previousChannel is not in the list (such as 0 for the blank entry),
                // oldLinkedChannel stays 0 and nothing is cleared.
                if (channels.get(i).getPrimarySynchronisedChannelNumber() > 0) {
                    if (channels.get(i).getPrimarySynchronisedChannelNumber() == previousChannel) {
                        oldLinkedChannel = channels.get(i).getSecondarySynchronisedChannelNumber();
                    } else {
                        oldLinkedChannel = channels.get(i).getPrimarySynchronisedChannelNumber();
                    }
                }
                break;
            }
        }
        if (oldLinkedChannel != 0) {
            // For each clock the other two are tested in a fixed order, and only the first one
            // that shows the old partner is cleared.
            switch (selectedChannelClock) {
                case 1:
                    if (Session.getInstance().getClock2DefaultChannel() == oldLinkedChannel) {
                        Session.getInstance().setClock2DefaultChannel(0);
                        clock2Channels.setSelection(0, false);
                        clock2ChannelIndex = 0;
                    } else if (Session.getInstance().getClock3DefaultChannel() == oldLinkedChannel) {
                        Session.getInstance().setClock3DefaultChannel(0);
                        clock3Channels.setSelection(0, false);
                        clock3ChannelIndex = 0;
                    }
                    break;
                case 2:
                    if (Session.getInstance().getClock1DefaultChannel() == oldLinkedChannel) {
                        Session.getInstance().setClock1DefaultChannel(0);
                        clock1Channels.setSelection(0, false);
                        clock1ChannelIndex = 0;
                    } else if (Session.getInstance().getClock3DefaultChannel() == oldLinkedChannel) {
                        Session.getInstance().setClock3DefaultChannel(0);
                        clock3Channels.setSelection(0, false);
                        clock3ChannelIndex = 0;
                    }
                    break;
                case 3:
                    if (Session.getInstance().getClock2DefaultChannel() == oldLinkedChannel) {
                        Session.getInstance().setClock2DefaultChannel(0);
                        clock2Channels.setSelection(0, false);
                        clock2ChannelIndex = 0;
                    } else if (Session.getInstance().getClock1DefaultChannel() == oldLinkedChannel) {
                        Session.getInstance().setClock1DefaultChannel(0);
                        clock1Channels.setSelection(0, false);
                        clock1ChannelIndex = 0;
                    }
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sends one parameter change for the logged-in user, with up to five values and an empty
     * trailing argument. The result is only logged: Session and UI changes already made are kept
     * whether the server accepts the change or the call fails.
     */
    private void updateClockParameter(String section, String parameter, String value1, String value2, String value3, String value4, String value5) {
        new UpdateUserParametersRequest().updateUserParameterData(new UpdateUserParametersRequest.UpdateUserParameterDataRequestListener() {
            @Override
            public void onUpdateUserParameterDataFinished(UpdateClockParameterResponse updateClockParameterResponse) {
                // isData tells whether the server accepted the change; both outcomes are only
                // logged.
                if (updateClockParameterResponse.isData()) {
                    Log.e(TAG, "onUpdateUserParameterDataFinished: success!");
                } else {
                    Log.e(TAG, "onUpdateUserParameterDataFinished: error!");
                }
            }

            @Override
            public void onUpdateUserParameterDataFailed(String msg) {
                Log.e(TAG, "onUpdateUserParameterDataFailed: " + msg);
            }
        }, Session.getInstance().getUsername(), section, parameter, value1, value2, value3, value4, value5, "");
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Switch states are set before their listeners are attached in onCreateView, so this
        // handler does not run for the initial states.
        switch (compoundButton.getId()) {
            case R.id.tablet_orientation_switch:
                if (checked) {
                    // Saves the requested orientation immediately. It is applied only if the user
                    // confirms the dialog and the host restarts.
                    preferences.put("orientation", "landscape");
                } else {
                    preferences.put("orientation", "portrait");
                }
                ((BaseActivity) getActivity()).showDialog(getString(R.string.dialog_title_orientation_switch), getString(R.string.dialog_message_orientation_switch), getString(R.string.dialog_ok), getString(R.string.dialog_cancel), true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            // Only the positive button asks the host to restart, and the saved
                            // preference stays either way. This call needs callback to be set.
                            callback.onRestartRequested();
                        }
                    }
                });
                break;
            case R.id.show_all_transactions_switch:
                // Notifies the host immediately, then stores the choice on the server.
                callback.onTransactionsSwitched(checked);
                updateClockParameter("PREFERENCE", "ALLTRANS", checked ? "YES" : "NO", "", "", "", "");
                break;
            case R.id.user_mode_switch:
                // Checked means active mode, so the passive-mode flag is sent inverted: checked
                // sends "NO".
                updateClockParameter("PREFERENCE", "MODE_PASSIVE", !checked ? "YES" : "NO", "", "", "", "");
                break;
            case R.id.show_quality_trend_switch:
                updateClockParameter("PREFERENCE", "QUALITYTREND", checked ? "YES" : "NO", "", "", "", "");
                break;
            case R.id.trend_switch:
                // Inverted because checked means the trend is shown instead of the last price:
                // checked sends "NO".
                updateClockParameter("LAYOUT", "SHOW_LASTPRICE", checked ? "NO" : "YES", "", "", "", "");
                break;
            case R.id.small_clock_currency_switch:
                // Of all the switches, only this one also updates Session locally.
                Session.getInstance().setSmallClockOwnCurrency(checked);
                updateClockParameter("PREFERENCE", "BOTTOMCLOCKUSERCUR", checked ? "YES" : "NO", "", "", "", "");
                break;
            default:
                break;
        }
    }

    /**
     * Sends the app logs to the server.
     */
    public void sendLogs() {
        // Builds one URL-encoded body: the encoded log file first, then each Session log line
        // preceded by "%0A", the encoded form of a newline.
        StringBuilder requestString = new StringBuilder();
        try {
            requestString.append(URLEncoder.encode(((PefaApplication) getActivity().getApplication()).readLogFile(), "UTF-8"));
            for (String log : Session.getInstance().getLogs()) {
                requestString.append("%0A");
                requestString.append(URLEncoder.encode(log, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Writes the whole body to logcat at error level before it is sent.
        Log.e(TAG, "sendLogs: " + requestString.toString());

        new SendLogsRequest().sendLogs(new SendLogsRequest.SendLogsRequestListener() {
            @Override
            public void onSendLogsFinished(UpdateClockParameterResponse response) {
                // Any response counts as success here; the response content is not checked.
                Toast.makeText(getActivity(), "Logs sent.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSendLogsFailed(String msg) {
                Toast.makeText(getActivity(), "Sending logs failed.", Toast.LENGTH_LONG).show();
            }
        }, Session.getInstance().getUsername(), requestString.toString());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Clearing isActive makes a late administrator response leave the fields alone.
        isActive = false;
    }

    /**
     * Interface for communication with the hosting activity.
     */
    public interface OnSettingsChangedListener {
        /**
         * Called after the user confirms the orientation dialog.
         */
        public void onRestartRequested();
        /**
         * Called with the new state each time the show-all-transactions switch is toggled.
         */
        public void onTransactionsSwitched(boolean showAllTransactions);
    }
}
