package nl.ralsavel.pefaclock.controller.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ConnectCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import nl.ralsavel.pefaclock.ConnectionManager;
import nl.ralsavel.pefaclock.Constants;
import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.SecurePreferences;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ClockParameter;
import nl.ralsavel.pefaclock.model.entities.ClockParameterData;
import nl.ralsavel.pefaclock.model.entities.ConnectionEvent;
import nl.ralsavel.pefaclock.model.entities.DynamicTranslationParameterData;
import nl.ralsavel.pefaclock.model.entities.ExchangeRateParameterData;
import nl.ralsavel.pefaclock.model.entities.GetHashRequestResponse;
import nl.ralsavel.pefaclock.model.entities.Language;
import nl.ralsavel.pefaclock.model.entities.LoginAnswer;
import nl.ralsavel.pefaclock.model.entities.MessageListItem;
import nl.ralsavel.pefaclock.model.entities.ReceivedChannels;
import nl.ralsavel.pefaclock.model.entities.ResponseCode;
import nl.ralsavel.pefaclock.model.entities.Size;
import nl.ralsavel.pefaclock.model.entities.SmsRequestResponse;
import nl.ralsavel.pefaclock.model.entities.SocketEnvironment;
import nl.ralsavel.pefaclock.model.entities.StaticNameParameterData;
import nl.ralsavel.pefaclock.model.entities.StaticTranslationsParameterData;
import nl.ralsavel.pefaclock.model.entities.UserMode;
import nl.ralsavel.pefaclock.model.entities.UserParameterData;
import nl.ralsavel.pefaclock.model.requests.CheckLoginRequest;
import nl.ralsavel.pefaclock.model.requests.GetClockParametersRequest;
import nl.ralsavel.pefaclock.model.requests.GetExchangeRateParametersRequest;
import nl.ralsavel.pefaclock.model.requests.GetHashRequest;
import nl.ralsavel.pefaclock.model.requests.GetStaticNameParametersRequest;
import nl.ralsavel.pefaclock.model.requests.GetUserParametersRequest;
import nl.ralsavel.pefaclock.model.requests.SmsCodeRequest;
import nl.ralsavel.pefaclock.model.requests.VerifySmsCodeRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ConnectCallback so the TCP client that getClockParameters sets up reports its connect
 * result here. Implements OnClickListener so a single onClick serves every button of the login,
 * request-SMS and verify-SMS panes.
 */
public class LoginActivity extends BaseActivity implements ConnectCallback, View.OnClickListener{

    //<editor-fold desc="static fields">
    private static final String TAG = "LoginActivity";
    /**
     * Preference keys for the cached JSON of each parameter set. onCreate names the first two by
     * the same literal strings when it clears them, so renaming a key means changing those
     * literals too.
     */
    private static final String USER_PARAMETERS = "userParameters";
    private static final String GLOBAL_CLOCK_PARAMETERS = "globalClockParameters";
    private static final String STATIC_NAME_PARAMETERS = "staticNameParameters";
    private static final String EXCHANGE_RATE_PARAMETERS = "exchangeRateParameters";
    //</editor-fold>

    //<editor-fold desc="fields">

    private ArrayList<Channel> auctionOrder;

    /**
     * Preference store shared by all steps. It holds the username, the hashed password, the
     * usesPasswordHash flag, previousLanguage, a one-shot environment override and the cached
     * parameter JSON.
     */
    private SecurePreferences preferences;
    /**
     * Credentials for the TCP login. The username comes from preferences on auto-login or from
     * checkLogin's SMS branch. An empty value makes performLogin and onLoginAnswerEvent use the
     * typed username field instead.
     */
    private String savedUsername = "";
    /**
     * Filled from preferences on auto-login or from the hash returned by getHash. performLogin
     * sends it as the password, and onLoginAnswerEvent copies it into Session and into
     * preferences.
     */
    private String savedHashedPassword = "";

    /**
     * True until the first StaticTranslationsParameterData event with data is handled. It tells
     * that handler whether to start the clock-parameter stage or, on the later round that
     * getUserParameters triggers, the static-name stage.
     */
    private boolean initialTranslationRequest = true;
    /**
     * Set by getUserParameters when the server's LANGUAGE differs from the stored
     * previousLanguage, then passed to each translation request. It is still false for the first
     * request in onCreate.
     */
    private boolean languageChanged;

    /**
     * Environment the socket connects to. Once getClockParameters sets it, later calls on this
     * instance keep it. onLoginAnswerEvent compares its id with the demo index.
     */
    private SocketEnvironment socketEnvironment;
    /**
     * Accepted login answer, kept so onChannelsReceivedEvent can read its synchronised channels.
     * It stays null until a login is accepted.
     */
    private LoginAnswer loginAnswer;

    /**
     * Four panes share the screen: progress, the login form, SMS verification and SMS request.
     * Every step switches between them only by changing visibility.
     */
    private LinearLayout progressLayout;

    private LinearLayout loginLayout;
    private EditText usernameField, passwordField;
    private TextView loginDescription;
    private Switch autoLoginSwitch;
    private Button loginButton, loginCancelButton;

    private LinearLayout verifySmsLayout;
    private EditText verifySmsCode;
    private TextView verifySmsDescription;
    private Button verifySmsButton, verifySmsCancelButton;

    private LinearLayout requestSmsLayout;
    private TextView requestSmsDescription;
    private Button requestSmsButton, requestSmsCancelButton;

    //</editor-fold>

    //<editor-fold desc="Activity lifecycle methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        preferences = new SecurePreferences(this.getApplicationContext(), "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);
        // On a tablet, a stored orientation value other than portrait requests landscape, and a
        // missing value requests portrait. Phones request portrait.
        if (getResources().getBoolean(R.bool.is_tablet)){
            if (preferences.containsKey("orientation") && !preferences.getString("orientation").contentEquals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Here and in the two branches below, setup stops when the device is in the other
                // orientation. No views are bound and nothing is registered with EventBus, so the
                // work is left to the instance Android creates after the orientation change.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    return;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return;
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return;
        }

        progressLayout = findViewById(R.id.login_progress_container);

        loginLayout = findViewById(R.id.login_container);
        verifySmsLayout = findViewById(R.id.verify_sms_container);
        requestSmsLayout = findViewById(R.id.request_sms_container);

        usernameField = findViewById(R.id.login_username);
        passwordField = findViewById(R.id.login_password);
        // The default typeface is set before the transformation method, so the field shows masked
        // characters in the default face.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        autoLoginSwitch = findViewById(R.id.login_auto_switch);
        loginDescription = findViewById(R.id.login_description);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        loginCancelButton = findViewById(R.id.login_cancel_button);
        loginCancelButton.setOnClickListener(this);

        requestSmsLayout = findViewById(R.id.request_sms_container);
        verifySmsCode = findViewById(R.id.verify_sms_code);
        requestSmsDescription = findViewById(R.id.request_sms_description);
        requestSmsButton = findViewById(R.id.request_sms_button);
        requestSmsButton.setOnClickListener(this);
        requestSmsCancelButton = findViewById(R.id.request_sms_cancel_button);
        requestSmsCancelButton.setOnClickListener(this);

        verifySmsDescription = findViewById(R.id.verify_sms_description);
        verifySmsCancelButton = findViewById(R.id.verify_sms_cancel_button);
        verifySmsCancelButton.setOnClickListener(this);
        verifySmsButton = findViewById(R.id.verify_sms_button);
        verifySmsButton.setOnClickListener(this);

        preferences = new SecurePreferences(this.getApplicationContext(), "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);
        // Session gets the last saved username before any login answer arrives.
        if (preferences.containsKey("username"))
            Session.getInstance().setUsername(preferences.getString("username"));

        //remove password and cached parameters from preferences if autoLogin is off
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("autoLogin") && !getIntent().getExtras().getBoolean("autoLogin")) {
            if (preferences.containsKey("password"))
                preferences.removeValue("password");
            if (preferences.containsKey("staticTranslationParameters"))
                preferences.removeValue("staticTranslationParameters");
            if (preferences.containsKey("dynamicTranslationParameters"))
                preferences.removeValue("dynamicTranslationParameters");
            if (preferences.containsKey("userParameters"))
                preferences.removeValue("userParameters");
            if (preferences.containsKey("globalClockParameters"))
                preferences.removeValue("globalClockParameters");
        }

        // Registration comes before the translation request so the StaticTranslationsParameterData
        // event that starts the chain reaches onStaticTranslationsReceivedEvent. languageChanged
        // is still false at this point.
        EventBus.getDefault().register(this);
        Session.getInstance().getStaticTranslationParameters(this, languageChanged);
        Log.e(TAG, "onCreate: ");
    }


    /**
     * Fetches the clock-wide parameters and rebuilds in Session the auction order, extranet page
     * count, clock and photo URLs, socket environments and languages. It then picks an environment
     * and opens the TCP socket. The username is sent with the request and decides between live and
     * demo.
     */
    private void getClockParameters(final String username) {
        Log.e(TAG, "getClockParameters: ");
        loginLayout.setVisibility(View.GONE);
        requestSmsLayout.setVisibility(View.GONE);
        verifySmsLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // The cached copy, if any, supplies the dateTime sent with the request and the fallback
        // data. Without a cache an empty ClockParameterData is used, and a null dateTime is sent
        // as an empty string.
        String preference = preferences.getString(GLOBAL_CLOCK_PARAMETERS);
        ClockParameterData localClockParameterData;
        if (preference != null) {
            localClockParameterData = new Gson().fromJson(preference, ClockParameterData.class);
        } else {
            localClockParameterData = new ClockParameterData();
        }

        GetClockParametersRequest getClockParametersRequest = new GetClockParametersRequest();
        getClockParametersRequest.getClockParameterData(new GetClockParametersRequest.GetClockParameterDataRequestListener() {
            @Override
            public void onGetClockParameterDataFinished(ClockParameterData clockParameterData) {
                Log.e(TAG, "onGetClockParameterDataFinished: clockParameterData datetime:" + clockParameterData.getDateTime());
                //dateTime not null, so response found
                if (clockParameterData.getDateTime() != null) {
                    //parameters retrieved, save json file
                    Log.e(TAG, "onGetClockParameterDataFinished: response found, saving json file");
                    preferences.put(GLOBAL_CLOCK_PARAMETERS, new Gson().toJson(clockParameterData));

                } else {
                    //parameters not retrieved, use local json file
                    Log.e(TAG, "onGetClockParameterDataFinished: response NOT found, retrieving local json file");
                    clockParameterData = localClockParameterData;
                }

                //set auction order
                auctionOrder = new ArrayList<>();
                for (ClockParameter clockParameter : clockParameterData.getAuctionParameters()) {
                    // Each auction parameter maps a channel code (its name) to a display order
                    // (value1 parsed as an integer). onChannelsReceivedEvent later sorts channels
                    // by this order. A non-numeric value1 throws NumberFormatException here.
                    auctionOrder.add(new Channel(clockParameter.getClockParameter(), Integer.valueOf(clockParameter.getClockParameterValue1())));
                }

                for (ClockParameter clockParameter : clockParameterData.getSystemParameters()) {
                    if (clockParameter.getClockParameter().contentEquals("EXTRANETPAGES")) {
                        // Only the first EXTRANETPAGES entry counts; the loop stops there.
                        Session.getInstance().setNumberOfExtranetPages(Integer.valueOf(clockParameter.getClockParameterValue1()));
                        break;
                    }
                }

                for (ClockParameter clockParameter : clockParameterData.getAsmxParameters()) {
                    if (clockParameter.getClockParameter().contentEquals("URL")) {
                        String clockUrl = clockParameter.getClockParameterValue1().trim();
                        String photoUrl = clockParameter.getClockParameterValue2().trim();
                        // Both URLs are trimmed, their last path segment is moved under /2/5/, and
                        // a trailing slash is added when stored. For example 'a/b/svc' becomes
                        // 'a/b/2/5/svc' and is stored as 'a/b/2/5/svc/'. replace() swaps every
                        // occurrence of that segment text.
                        clockUrl = clockUrl.replace(clockUrl.substring(clockUrl.lastIndexOf('/')), String.format("/2/5/%s", clockUrl.substring(clockUrl.lastIndexOf('/') + 1)));
                        photoUrl = photoUrl.replace(photoUrl.substring(photoUrl.lastIndexOf('/')), String.format("/2/5/%s", photoUrl.substring(photoUrl.lastIndexOf('/') + 1)));
                        Session.getInstance().setClockURL(clockUrl.concat("/"));
                        Session.getInstance().setAppBrowseURL(photoUrl.concat("/"));
                        break;
                    }
                }

                // LIVE and DEMO give the environment indexes. Names containing NAMEB, PEERB or
                // PORTB carry a two-digit id in their last two characters; 'NAMEB03' gives id 3,
                // and that id ties a name, an address and a port to one SocketEnvironment. The
                // tests run in order, so a name that matches an earlier test never reaches a later
                // one.
                for (ClockParameter clockParameter : clockParameterData.getConcentratorParameters()) {
                    if (clockParameter.getClockParameter().contentEquals("LIVE")) {
                        Session.getInstance().setLiveEnvironmentIndex(Integer.valueOf(clockParameter.getClockParameterValue1().trim()));
                    } else if (clockParameter.getClockParameter().contentEquals("DEMO")) {
                        Session.getInstance().setDemoEnvironmentIndex(Integer.valueOf(clockParameter.getClockParameterValue1().trim()));
                    } else if (clockParameter.getClockParameter().contains("NAMEB")) {
                        int id = Integer.valueOf(clockParameter.getClockParameter().substring(clockParameter.getClockParameter().length() - 2));
                        SocketEnvironment socketEnvironment = new SocketEnvironment(id, clockParameter.getClockParameterValue1());
                        Session.getInstance().addSocketEnvironment(socketEnvironment, id);
                    } else if (clockParameter.getClockParameter().contains("PEERB")) {
                        int id = Integer.valueOf(clockParameter.getClockParameter().substring(clockParameter.getClockParameter().length() - 2));
                        Session.getInstance().setSocketEnvironmentAddress(id, clockParameter.getClockParameterValue1());
                    } else if (clockParameter.getClockParameter().contains("PORTB")) {
                        int id = Integer.valueOf(clockParameter.getClockParameter().substring(clockParameter.getClockParameter().length() - 2));
                        Session.getInstance().setSocketEnvironmentPort(id, Integer.valueOf(clockParameter.getClockParameterValue1()));
                    }
                }

                // Each language parameter becomes a Language, and the list replaces the languages
                // held in Session.
                ArrayList<Language> languages = new ArrayList<>();
                for (ClockParameter clockParameter : clockParameterData.getLanguageParameters()) {
                    languages.add(new Language(clockParameter));
                }
                Session.getInstance().setLanguages(languages);

                // A stored environment id overrides the choice once. The matching
                // SocketEnvironment is taken and the key is removed, so the next start falls back
                // to live or demo. An id with no match leaves socketEnvironment unchanged, and a
                // non-numeric value throws NumberFormatException in the comparison.
                if (preferences.getString("environment") != null && preferences.getString("environment").length() > 0) {
                    for (SocketEnvironment environment : Session.getInstance().getSocketEnvironments()) {
                        if (environment.getId() == Integer.valueOf(preferences.getString("environment"))) {
                            socketEnvironment = environment;
                            break;
                        }
                    }
                    Log.e(TAG, "onGetClockParameterDataFinished: Custom: " + preferences.getString("environment"));
                    preferences.removeValue("environment");
                }
                //connect to server
                if (socketEnvironment == null) {
                    // With no environment chosen yet, a non-blank username selects the live index.
                    // A blank one, as sent by the cancel button or a start without credentials,
                    // selects the demo index.
                    if (username.trim().length() > 0) {
                        //connect to live when there is a username
                        socketEnvironment = Session.getInstance().getSocketEnvironment(Session.getInstance().getLiveEnvironmentIndex());
                        Log.e(TAG, "onGetClockParameterDataFinished: Live");
                    } else {
                        //no username, connect to DEMO
                        socketEnvironment = Session.getInstance().getSocketEnvironment(Session.getInstance().getDemoEnvironmentIndex());
                        Log.e(TAG, "onGetClockParameterDataFinished: Demo");
                    }
                }
                // The chosen environment is recorded in Session and passed, with this activity as
                // ConnectCallback, to the application's TCP client. The connect result comes back
                // in onConnectCompleted.
                Session.getInstance().setCurrentSocketEnvironment(socketEnvironment);

                ((PefaApplication) getApplicationContext()).setUpTCPSocketClient(LoginActivity.this, socketEnvironment);
            }

            @Override
            public void onGetClockParameterDataFailed(String exception) {
                // A failed clock-parameter fetch offers only a retry, and the retry calls
                // exit(true). That resets connection and session state and recreates the activity,
                // so the whole chain restarts from the translation step.
                showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        exit(true);
                    }
                });
            }
        }, username, "W", "*", localClockParameterData.getDateTime() != null ? localClockParameterData.getDateTime() : "");
    }

    /**
     * Sends the TCP login line, either after the connection reports ACTIVE user mode or after the
     * user accepts PASSIVE mode. The reply arrives as a LoginAnswer event.
     */
    private void performLogin() {
        Log.e(TAG, "performLogin: ");
        progressLayout.setVisibility(View.VISIBLE);
        String username, password;

        //typed login values or values from preferences
        if (savedUsername.trim().length() > 0) {
            // Saved credentials take priority over the typed username. The typed path still sends
            // savedHashedPassword, which getHash fills before the connection opens. With neither,
            // a single space is sent for both, and getSecurityCode then returns its fallback
            // because a one-character password is too short.
            username = savedUsername;
            password = savedHashedPassword;
        } else if (usernameField.getText().toString().trim().length() > 0) {
            username = usernameField.getText().toString().trim();
            password = savedHashedPassword;
        } else {
            username = " ";
            password = " ";
        }

        //clock type
        int clockType;
        // A tablet in landscape logs in as clock type 3; every other case uses type 1.
        if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            clockType = 3;
        else
            clockType = 1;

        //send login request
        String currentDelay = String.format("%s;%s;%s;",
                ConnectionManager.getInstance().getLowestEchoDelay(),
                ConnectionManager.getInstance().getLast5Average(),
                ConnectionManager.getInstance().getHighestEchoDelay());

        // Combines Session's client id with the password being sent. On a first login the client
        // id is whatever Session holds before onLoginAnswerEvent sets it.
        String securityCode = getSecurityCode(Session.getInstance().getClientId(), password);

        // The fields, in order, are: username, password, clock type, device MAC, the literal
        // AR-ID, the three echo delays as 'lowest;average;highest;', MO plus the app version, the
        // security code, then MB and #00#. Locale.ENGLISH keeps %d in ASCII digits whatever the
        // device locale.
        PefaApplication.sendTcpMessage(String.format(Locale.ENGLISH, "{AR|%s|%s|%d|%s|%s|%s|MO%s|%s|MB|#00#}", username, password, clockType, Utilities.getMacAddress(this), "AR-ID", currentDelay, Constants.APP_VERSION, securityCode));
    }

    /**
     * Builds a four-letter code from the last eight characters of the client id and the first
     * eight characters of the password.
     */
    private String getSecurityCode(String clientId, String password) {

        String secCode1 = "";
        String secCode2 = "";
        String secCodeAsString1;
        String secCodeAsString2;
        String secCodeXor;

        int[] secCodeXorValue = new int[12];

        // Eight leading spaces guarantee at least eight characters to read from the end. For
        // example, client id '123' becomes '        123'.
        clientId = String.format("        %s", clientId);
        try {

            // Client-id characters are read right to left. A padding space trims to empty and is
            // replaced by the loop index digit, so '123' gives '32134567'. Password characters are
            // read left to right, and charAt throws for a password shorter than eight characters,
            // which ends in the catch below.
            for (int i = 0; i < 8; i++) {

                //get clientId
                secCodeAsString1 = String.valueOf(clientId.charAt(clientId.length() - (i + 1))).trim();
                if (secCodeAsString1.contentEquals("")) {
                    secCodeAsString1 = String.valueOf(i % 10);
                }
                secCode1 = secCode1.concat(secCodeAsString1);

                //get password
                secCodeAsString2 = String.valueOf(password.charAt(i));
                if (secCodeAsString2.contentEquals("")) {
                    secCodeAsString2 = String.valueOf(i % 10);
                }
                secCode2 = secCode2.concat(secCodeAsString2);
            }

            //execute xor
            for (int i = 0; i < 8; i++) {
                // XOR of the two eight-character strings, position by position. With '32134567'
                // and the password 'abcdefgh' the values are 82, 80, 82, 87, 81, 83, 81, 95.
                int secCode1AsInt = secCode1.charAt(i);
                int secCode2AsInt = secCode2.charAt(i);
                secCodeXorValue[i] = secCode1AsInt ^ secCode2AsInt;
            }
            secCodeXor = "";
            // Adds value i to value i+4, takes the sum modulo 26 and adds 65 to get a letter A–Z.
            // For the example: 82+81=163 gives 7, 'H'; 80+83 gives 'H'; 82+81 gives 'H'; 87+95=182
            // gives 0, 'A'. The result is 'HHHA'.
            for (int i = 0; i < 4; i++) {
                int secCodeXorValue1 = secCodeXorValue[i];
                int secCodeXorValue2 = secCodeXorValue[i + 4];
                int secCodeXorValueSum = (secCodeXorValue1 + secCodeXorValue2) % 26;
                secCodeXor = secCodeXor.concat(String.valueOf((char) (secCodeXorValueSum + 65)));
            }

            return secCodeXor;
        } catch (Exception e) {
            // A short or null password, or any other exception, returns this fixed code instead.
            return "KV04";
        }
    }

    /**
     * Ends the server session and clears the application, ConnectionManager and Session state.
     * With restart set, the activity is then recreated so login starts over from onCreate.
     */
    private void exit(final boolean restart) {
        Log.e(TAG, "exit     restart: " + restart);
        ConnectionManager.getInstance().sendExitRequest();
        // The exit request goes out first, while the connection is still up. The resets run 400 ms
        // later through a Handler on the calling thread, which is the main thread in every dialog
        // that calls exit.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((PefaApplication) getApplication()).reset();
                ConnectionManager.getInstance().reset();
                Session.getInstance().clear();
                // exit(false) only resets; the caller, onBackPressed, closes the screen itself.
                if (restart) {
                    LoginActivity.this.recreate();
                }
            }
        }, 400);
    }

    /**
     * Delivered on the main thread. Only CONNECTION_ENDED is handled: it hides the login form and
     * offers a retry that restarts through exit(true).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(final ConnectionEvent connectionEvent) {
        Log.e(TAG, "onConnectionEvent: ");
        if (connectionEvent.getConnectionStatus() == ConnectionEvent.ConnectionStatus.CONNECTION_ENDED) {
            loginLayout.setVisibility(View.INVISIBLE);
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    exit(true);
                }
            });
        }
    }

    @Override
    public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {
        // The connect callback can arrive off the main thread, so the dialog and the
        // ConnectionManager start are both posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ex != null) {
                    Log.e(TAG, "onConnectCompleted: error");
                    ex.printStackTrace();
                    showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            exit(true);
                        }
                    });
                } else {
                    Log.e(TAG, "onConnectCompleted");
                    // ConnectionManager is reset before it starts on the new socket, so counters
                    // and state from an earlier connection do not carry over.
                    ConnectionManager.getInstance().reset();
                    ConnectionManager.getInstance().start(socket);
                }
            }
        });
    }

    /**
     * Handles the user mode reported after connecting, and hides progress first for every mode.
     * ACTIVE logs in at once. PASSIVE asks first, logs in on the positive button and shows the
     * login form otherwise. DISCONNECT and LEFT_APPLICATION only offer a restart through
     * exit(true).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserModeEvent(final UserMode userMode) {
        Log.e(TAG, "onUserModeEvent: ");
        progressLayout.setVisibility(View.GONE);

        if (userMode.getUserMode() == UserMode.Mode.ACTIVE) {
            performLogin();
        } else if (userMode.getUserMode() == UserMode.Mode.PASSIVE) {
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(140, "?"), getString(R.string.dialog_ok), getString(R.string.dialog_cancel), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        performLogin();
                    } else {
                        loginLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (userMode.getUserMode() == UserMode.Mode.DISCONNECT) {
            Log.e(TAG, "onUserModeEvent: DISCONNECT");
            loginLayout.setVisibility(View.GONE);
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(148, "?"), getString(R.string.dialog_restart), "", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    exit(true);
                }
            });
        } else if (userMode.getUserMode() == UserMode.Mode.LEFT_APPLICATION) {
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(933, ""), getString(R.string.dialog_ok), "", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    exit(true);
                }
            });
        }
    }

    /**
     * Delivered on the main thread with the server's answer to performLogin's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginAnswerEvent(LoginAnswer loginAnswer) {
        Log.e(TAG, "onLoginAnswerEvent: ");
        // A login is accepted when the result is 0 for a client with at least one clock allowed,
        // or whenever the connected environment is the demo one, whatever the answer says.
        // socketEnvironment must already have been set by getClockParameters.
        if ((loginAnswer.getResult() == 0 && loginAnswer.isClient() && loginAnswer.getNumberOfClocksAllowed() > 0) || (socketEnvironment.getId() == Session.getInstance().getDemoEnvironmentIndex())) {
            // Stores the answer for onChannelsReceivedEvent and copies its client id, buyers,
            // channel rights, clock count and user mode into Session before the follow-up message.
            this.loginAnswer = loginAnswer;
            if (!savedUsername.contentEquals(""))
                Session.getInstance().setUsername(savedUsername);
            else
                Session.getInstance().setUsername(usernameField.getText().toString().trim());
            Session.getInstance().setPassword(savedHashedPassword);
            Session.getInstance().setClientId(loginAnswer.getClientId());
            Session.getInstance().setBuyers(loginAnswer.getBuyers());
            Session.getInstance().setMultiTransactionClient(loginAnswer.isMultiTransactionClient());
            Session.getInstance().setNumberOfClocksAllowed(loginAnswer.getNumberOfClocksAllowed());
            Session.getInstance().setClientType(loginAnswer.getClientType());
            Session.getInstance().setAllowedChannels(loginAnswer.getAllowedChannels());
            Session.getInstance().setBlockedChannels(loginAnswer.getBlockedChannels());
            Session.getInstance().setUserMode(loginAnswer.getUserMode());

            //save username in preferences
            preferences.put("username", usernameField.getText().toString().trim().length() > 0 ? usernameField.getText().toString().trim() : savedUsername);
            //save password in preferences
            if (passwordField.getText().toString().trim().length() > 0 && autoLoginSwitch.isChecked()) {
                // The username saved just above prefers the typed field over savedUsername. The
                // password is stored only when something was typed and the auto-login switch is
                // on, so an auto-login run leaves the stored hash as it is.
                preferences.put("password", savedHashedPassword.trim());
            }

            // Fixed follow-up TCP message sent only after an accepted login.
            PefaApplication.sendTcpMessage("{XL|1|#00#}");
        } else if (loginAnswer.getResult() == 1 || loginAnswer.getResult() == 2) {
            // Results 1 and 2 map the error code to a label id. Codes 001, 004, 005, 006 and 999
            // share label 146, and unknown codes use label 85. Every path goes through
            // showLoginErrorMessage, which returns to the login form.
            if (loginAnswer.getErrorCode().contentEquals("001"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(146, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("002"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(145, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("003"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(152, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("004"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(146, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("005"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(146, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("006"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(146, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("007"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(935, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("008"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(953, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("999"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(146, "?"));
            else if (loginAnswer.getErrorCode().contentEquals("927"))
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(927, "?"));
            else
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"));
        } else {
            // Any other refused answer shows label 141 when the user is not a client, or label 870
            // when no clocks are allowed. A refused answer that matches neither shows no message
            // and leaves the progress pane visible.
            if (!loginAnswer.isClient())
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(141, "?"));
            else if (loginAnswer.getNumberOfClocksAllowed() <= 0)
                showLoginErrorMessage(getString(R.string.app_name), Session.getInstance().getLabelTranslation(870, "?"));
        }

    }

    /**
     * Fetches per-user parameters and applies them to Session, then requests static translations
     * again; onStaticTranslationsReceivedEvent continues from there to static names. It must run
     * after onChannelsReceivedEvent has set Session's current channels, because auction settings
     * are matched against them.
     */
    private void getUserParameters() {
        Log.e(TAG, "getUserParameters: ");

        String preference = preferences.getString(USER_PARAMETERS);
        UserParameterData localUserParameterData;
        if (preference != null) {
            localUserParameterData = new Gson().fromJson(preference, UserParameterData.class);
        } else {
            localUserParameterData = new UserParameterData();
        }

        GetUserParametersRequest getUserParametersRequest = new GetUserParametersRequest();
        getUserParametersRequest.getUserParameterData(new GetUserParametersRequest.GetUserParameterDataRequestListener() {
            @Override
            public void onGetUserParameterDataFinished(UserParameterData userParameterData) {
                //dateTime not null, so response found
                if (userParameterData.getDateTime() != null) {
                    //parameters retrieved, save json file
                    Log.e(TAG, "onGetUserParameterDataFinished: response found, saving json file");
                    preferences.put(USER_PARAMETERS, new Gson().toJson(userParameterData));
                } else {
                    //parameters not retrieved, use local json file
                    Log.e(TAG, "onGetUserParameterDataFinished: response NOT found, retrieving local json file");
                    userParameterData = localUserParameterData;
                }

                // An auction parameter is kept only when its trimmed value1 equals a current
                // channel code, and its settings are keyed by the parameter name. Blank values 3–5
                // become 0; otherwise they must parse as float, float and int. Values
                // 'A1','EUR','2.5','','7' give code A1, currency EUR, uplift percentage 2.5,
                // per-weight uplift 0 and buyer 7.
                ArrayList<Channel> allChannels = Session.getInstance().getCurrentChannels();
                Map<String, AuctionSettings> auctionSettingsMap = new Hashtable<>();
                for (ClockParameter clockParameter : userParameterData.getAuctionParameters()) {
                    for (int i = 0; i < allChannels.size(); i++) {
                        if (clockParameter.getClockParameterValue1().trim().contentEquals(allChannels.get(i).getChannelCode())) {
                            AuctionSettings auctionSettings = new AuctionSettings();
                            auctionSettings.setAuctionCode(clockParameter.getClockParameterValue1().trim());
                            auctionSettings.setPreferredCurrency(clockParameter.getClockParameterValue2().trim());
                            auctionSettings.setChannelUpliftPercentage(clockParameter.getClockParameterValue3().trim().contentEquals("") ? 0 : Float.valueOf(clockParameter.getClockParameterValue3().trim()));
                            auctionSettings.setChannelUpliftPerWeightUnit(clockParameter.getClockParameterValue4().trim().contentEquals("") ? 0 : Float.valueOf(clockParameter.getClockParameterValue4().trim()));
                            auctionSettings.setPreferredBuyerNumber(clockParameter.getClockParameterValue5().trim().contentEquals("") ? 0 : Integer.valueOf(clockParameter.getClockParameterValue5().trim()));
                            auctionSettingsMap.put(clockParameter.getClockParameter(), auctionSettings);
                            break;
                        }
                    }
                }
                Session.getInstance().setAuctionSettings(auctionSettingsMap);

                // SHOW_LASTPRICE turns last price on only for YES. THEME is passed to Session as
                // given.
                for (ClockParameter clockParameter : userParameterData.getLayoutParameters()) {
                    if (clockParameter.getClockParameter().contentEquals("SHOW_LASTPRICE")) {
                        Session.getInstance().setShowLastPrice(clockParameter.getClockParameterValue1().contentEquals("YES"));
                    } else if (clockParameter.getClockParameter().contentEquals("THEME")) {
                        Session.getInstance().setCurrentTheme(clockParameter.getClockParameterValue1());
                    }
                }

                for (ClockParameter clockParameter : userParameterData.getPhotoParameters()) {
                    if (clockParameter.getClockParameter().contentEquals("CONTAINER")) {
                        Session.getInstance().setPhotoContainer(clockParameter.getClockParameterValue1());
                    } else if (clockParameter.getClockParameter().contentEquals("ENDPOINT")) {
                        // ENDPOINT holds 'key=value' pairs separated by ';'. For example 'a=1;b=2'
                        // gives {a:1, b:2}. Only the first '=' splits, so a value may contain
                        // more. A pair without '=', or an empty value1, makes substring throw.
                        String[] endpointsParameters = clockParameter.getClockParameterValue1().split(";");
                        Map<String, String> endpointsMap = new HashMap<>();
                        for (String s : endpointsParameters) {
                            endpointsMap.put(s.substring(0, s.indexOf("=")), s.substring(s.indexOf("=") + 1));
                        }
                        Session.getInstance().setPhotoEndpointParams(endpointsMap);
                    } else if (clockParameter.getClockParameter().contentEquals("URI")) {
                        Session.getInstance().setPhotoUri(clockParameter.getClockParameterValue1());

                    }
                }

                for (ClockParameter clockParameter : userParameterData.getPreferenceParameters()) {

                    //language
                    if (clockParameter.getClockParameter().contentEquals("LANGUAGE")) {
                        // The language is compared with the stored previousLanguage. A different
                        // or first-time value sets languageChanged and stores the trimmed
                        // language. The translation requests that follow receive the flag.
                        Session.getInstance().setCurrentLanguage(clockParameter.getClockParameterValue1());
                        if (preferences.getString("previousLanguage") != null && preferences.getString("previousLanguage").contentEquals(clockParameter.getClockParameterValue1())) {
                            languageChanged = false;
                        } else {
                            languageChanged = true;
                            preferences.put("previousLanguage", clockParameter.getClockParameterValue1().trim());
                        }
                    }
                    //show all transaction
                    else if (clockParameter.getClockParameter().contentEquals("ALLTRANS")) {
                        // ALLTRANS, CHANNEL and BOTTOMCLOCKUSERCUR values are applied only when
                        // non-empty, so a blank value keeps Session's current setting. For
                        // CHANNEL, values 1–3 are the default channel numbers of clocks 1–3.
                        if (!clockParameter.getClockParameterValue1().trim().contentEquals(""))
                            Session.getInstance().setShowAllTransactions(clockParameter.getClockParameterValue1().contentEquals("YES"));
                    }
                    //default channels
                    else if (clockParameter.getClockParameter().contentEquals("CHANNEL")) {
                        if (!clockParameter.getClockParameterValue1().trim().contentEquals(""))
                            Session.getInstance().setClock1DefaultChannel(Integer.valueOf(clockParameter.getClockParameterValue1()));
                        if (!clockParameter.getClockParameterValue2().trim().contentEquals(""))
                            Session.getInstance().setClock2DefaultChannel(Integer.valueOf(clockParameter.getClockParameterValue2()));
                        if (!clockParameter.getClockParameterValue3().trim().contentEquals(""))
                            Session.getInstance().setClock3DefaultChannel(Integer.valueOf(clockParameter.getClockParameterValue3()));
                    }
                    //small clock in own currency
                    else if (clockParameter.getClockParameter().contentEquals("BOTTOMCLOCKUSERCUR")) {
                        if (!clockParameter.getClockParameterValue1().contentEquals(""))
                            Session.getInstance().setSmallClockOwnCurrency(clockParameter.getClockParameterValue1().contentEquals("YES"));
                    }
                    //start mode
                    else if (clockParameter.getClockParameter().contentEquals("MODE_PASSIVE")) {
                        // MODE_PASSIVE can only set PASSIVE; any other value leaves the preferred
                        // mode unchanged.
                        if (clockParameter.getClockParameterValue1().trim().contentEquals("YES")) {
                            Session.getInstance().setPreferredUserMode(UserMode.Mode.PASSIVE);
                        }

                    }
                    //show quality trend
                    else if (clockParameter.getClockParameter().contentEquals("QUALITYTREND")) {
                        Session.getInstance().setShowQualityTrend(clockParameter.getClockParameterValue1().trim().contentEquals("YES"));
                    }
                    //show supply pictures
                    else if (clockParameter.getClockParameter().contentEquals("SHOW_SUPPLYPICTURES")) {
                        Session.getInstance().showPictures(clockParameter.getClockParameterValue1().trim().contentEquals("YES"));
                    }
                }

                Log.e(TAG, "onGetUserParameterDataFinished: current language" + Session.getInstance().getCurrentLanguage());
                // The answer comes back as a second StaticTranslationsParameterData event, now
                // with initialTranslationRequest false.
                Session.getInstance().getStaticTranslationParameters(LoginActivity.this, languageChanged);
            }

            @Override
            public void onGetUserParameterDataFailed(String exception) {
                // A failed user-parameter fetch retries only this request, as do the static-name
                // and exchange-rate fetches, instead of restarting the activity.
                showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getUserParameters();
                    }
                });
            }
        }, Session.getInstance().getUsername(), "M", "*", localUserParameterData.getDateTime() != null ? localUserParameterData.getDateTime() : "");
    }

    /**
     * Handles both rounds of static translations. When data arrived, labels are refreshed first.
     * The first round then decides how login starts, and the later round continues to static
     * names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaticTranslationsReceivedEvent(StaticTranslationsParameterData staticTranslationsParameterData) {
        Log.e(TAG, "onStaticTranslationsReceivedEvent: ");
        //if data is received start the next request
        if (staticTranslationsParameterData.getDateTime() != null) {
            //translate labels
            translateLabels();

            //start with either getting clock parameters or static name parameters
            if (initialTranslationRequest) {
                // Cleared before branching so any later event with data takes the static-name
                // path.
                initialTranslationRequest = false;
                //if the saved password is not hashed, show the input
                if (preferences.containsKey("password") && !preferences.containsKey("usesPasswordHash")) {
                    loginLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
                //if auto login is off, show the input
                else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("autoLogin") && !getIntent().getExtras().getBoolean("autoLogin")) {
                    loginLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                } else if ((preferences.containsKey("username")) && preferences.containsKey("password")) {
                    // The stored password here is the hash that onLoginAnswerEvent wrote.
                    savedUsername = preferences.getString("username");
                    savedHashedPassword = preferences.getString("password");
                    getClockParameters(savedUsername);
                }
                //no autologin, get parameters without username
                else {
                    // savedUsername is still empty here, so getClockParameters picks the demo
                    // environment unless a stored environment override exists.
                    getClockParameters(savedUsername);
                }
            } else {
                getStaticNameParameters();
            }
        } else {
            // Missing translations offer a retry of the same request. initialTranslationRequest is
            // untouched, so the retried answer takes the same branch as before.
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, getString(R.string.dialog_error_connecting)), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Session.getInstance().getStaticTranslationParameters(LoginActivity.this, languageChanged);
                }
            });
        }
    }

    /**
     * Fetches static names and fills Session's auction, collect-centre and size lookups. It then
     * requests dynamic translations, whose event continues the chain.
     */
    private void getStaticNameParameters() {
        Log.e(TAG, "getStaticNameParameters: ");

        String preference = preferences.getString(STATIC_NAME_PARAMETERS);
        StaticNameParameterData localStaticNameParameterData;
        if (preference != null) {
            localStaticNameParameterData = new Gson().fromJson(preference, StaticNameParameterData.class);
        } else {
            localStaticNameParameterData = new StaticNameParameterData();
        }

        GetStaticNameParametersRequest getStaticNameParametersRequest = new GetStaticNameParametersRequest();
        getStaticNameParametersRequest.getStaticNameParameterData(new GetStaticNameParametersRequest.GetStaticNameParameterDataRequestListener() {
            @Override
            public void onGetStaticNameParameterDataFinished(StaticNameParameterData staticNameParameterData) {
                //dateTime not null, so response found
                if (staticNameParameterData.getDateTime() != null) {
                    //parameters retrieved, save json file
                    Log.e(TAG, "onGetStaticNameParameterDataFinished: response found, saving json file");
                    preferences.put(STATIC_NAME_PARAMETERS, new Gson().toJson(staticNameParameterData));
                } else {
                    //parameters not retrieved, use local json file
                    Log.e(TAG, "onGetStaticNameParameterDataFinished: response NOT found, retrieving local json file");
                    staticNameParameterData = localStaticNameParameterData;
                }

                // Auctions and collect centres map the trimmed parameter name to a pair of its
                // first two trimmed values. Sizes map the name to a Size built from values 1–3. A
                // repeated name keeps the last entry.
                Map<String, Pair<String, String>> auctions = new Hashtable<>();
                for (ClockParameter clockParameter : staticNameParameterData.getAuctionParameters()) {
                    auctions.put(clockParameter.getClockParameter().trim(), new Pair<>(clockParameter.getClockParameterValue1().trim(), clockParameter.getClockParameterValue2().trim()));
                }
                Session.getInstance().setAuctions(auctions);

                Map<String, Pair<String, String>> collectCentres = new Hashtable<>();
                for (ClockParameter clockParameter : staticNameParameterData.getCollectCentreParameters()) {
                    collectCentres.put(clockParameter.getClockParameter().trim(), new Pair<>(clockParameter.getClockParameterValue1().trim(), clockParameter.getClockParameterValue2().trim()));
                }
                Session.getInstance().setCollectCentres(collectCentres);

                Map<String, Size> sizes = new Hashtable<>();
                for (ClockParameter clockParameter : staticNameParameterData.getSizeParameters()) {
                    Size size = new Size(clockParameter.getClockParameterValue1().trim(),
                            clockParameter.getClockParameterValue2().trim(),
                            clockParameter.getClockParameterValue3().trim());
                    sizes.put(clockParameter.getClockParameter().trim(), size);
                }
                Session.getInstance().setSizes(sizes);

                Session.getInstance().getDynamicTranslationParameters(LoginActivity.this, languageChanged);
            }

            @Override
            public void onGetStaticNameParameterDataFailed(String exception) {
                showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getStaticNameParameters();
                    }
                });
            }
        }, Session.getInstance().getUsername(), "T", "*", localStaticNameParameterData.getDateTime() != null ? localStaticNameParameterData.getDateTime() : "");
    }

    /**
     * Dynamic translations only gate the next step. With data, the exchange rates are fetched;
     * without, the same request can be retried from the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicTranslationsReceivedEvent(DynamicTranslationParameterData dynamicTranslationParameterData) {
        Log.e(TAG, "onDynamicTranslationsReceivedEvent: ");
        //if data is received start the next request
        if (dynamicTranslationParameterData.getDateTime() != null) {
            getExchangeRateParameters();
        } else {
            showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Session.getInstance().getDynamicTranslationParameters(LoginActivity.this, languageChanged);
                }
            });
        }
    }


    /**
     * Last fetch in the chain. After the rates are stored, MainActivity opens.
     */
    private void getExchangeRateParameters() {
        Log.e(TAG, "getExchangeRateParameters: ");

        String preference = preferences.getString(EXCHANGE_RATE_PARAMETERS);
        ExchangeRateParameterData localExchangeRateParameterData;
        if (preference != null) {
            localExchangeRateParameterData = new Gson().fromJson(preference, ExchangeRateParameterData.class);
        } else {
            localExchangeRateParameterData = new ExchangeRateParameterData();
        }

        GetExchangeRateParametersRequest getExchangeRateParametersRequest = new GetExchangeRateParametersRequest();
        getExchangeRateParametersRequest.getExchangeRateParameterData(new GetExchangeRateParametersRequest.GetExchangeRateParameterDataRequestListener() {
            @Override
            public void onGetExchangeRateParameterDataFinished(ExchangeRateParameterData exchangeRateParameterData) {
                //dateTime not null, so response found
                if (exchangeRateParameterData.getDateTime() != null) {
                    //parameters retrieved, save json file
                    Log.e(TAG, "onGetExchangeRateParameterDataFinished: response found, saving json file");
                    preferences.put(EXCHANGE_RATE_PARAMETERS, new Gson().toJson(exchangeRateParameterData));
                } else {
                    //parameters not retrieved, use local json file
                    Log.e(TAG, "onGetExchangeRateParameterDataFinished: response NOT found, retrieving local json file");
                    exchangeRateParameterData = localExchangeRateParameterData;
                }

                // Maps each rate name to value1 parsed as a Double. A non-numeric value throws
                // NumberFormatException.
                Map<String, Double> rates = new Hashtable<>();
                for (ClockParameter clockParameter : exchangeRateParameterData.getRates()) {
                    rates.put(clockParameter.getClockParameter(), Double.valueOf(clockParameter.getClockParameterValue1()));
                }
                Session.getInstance().setRates(rates);

                //show main activity
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // finish() removes the login screen from the back stack, so leaving MainActivity
                // does not come back here.
                startActivity(intent);
                finish();
            }

            @Override
            public void onGetExchangeRateParameterDataFailed(String exception) {
                showDialog(getString(R.string.app_name), Session.getInstance().getLabelTranslation(85, "?"), getString(R.string.dialog_retry), "", false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getExchangeRateParameters();
                    }
                });
            }
        }, Session.getInstance().getUsername(), "C", "*", localExchangeRateParameterData.getDateTime() != null ? localExchangeRateParameterData.getDateTime() : "");
    }

    /**
     * Returns to the login form and shows a cancelable message with no action on dismiss.
     */
    private void showLoginErrorMessage(String title, String message) {
        progressLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        showDialog(title, message, getString(R.string.dialog_ok), "", true, null);
    }

    /**
     * Prepares the received channels before they become Session's current channels: synchronised
     * pairs, buyer rights, display order, then sorting. It reads loginAnswer and auctionOrder, so
     * it relies on an accepted login and an earlier getClockParameters. It ends by starting the
     * user-parameter fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsReceivedEvent(ReceivedChannels receivedChannels) {
        Log.e(TAG, "onChannelsReceivedEvent: ");
        ArrayList<Channel> channels = receivedChannels.getChannels();

        //set synchronised channels
        for (Channel loginChannel : loginAnswer.getSynchronisedChannels()) {
            // Both channels of a synchronised pair get the pair's numbers. A login channel with
            // primary 4 and secondary 7 marks received channels 4 and 7 alike.
            for (int i = 0; i < channels.size(); i++) {
                if (loginChannel.getPrimarySynchronisedChannelNumber() == channels.get(i).getChannelNumber()
                        || loginChannel.getSecondarySynchronisedChannelNumber() == channels.get(i).getChannelNumber()) {
                    channels.get(i).setPrimarySynchronisedChannelNumber(loginChannel.getPrimarySynchronisedChannelNumber());
                    channels.get(i).setSecondarySynchronisedChannelNumber(loginChannel.getSecondarySynchronisedChannelNumber());
                }
            }
        }

        //set allowed buyers and order for each channel
        for (int i = 0; i < channels.size(); i++) {
            //set the correct name (IJmuiden instead of Ijmuiden)
            if (channels.get(i).getChannelName().contains("Ijmuiden")) {
                channels.get(i).setChannelName(channels.get(i).getChannelName().replace("Ijmuiden", "IJmuiden"));
            }

            // A buyer with an allowed-channel list qualifies only if the list holds this channel's
            // code. A buyer without a list qualifies only when all channels are allowed for it.
            ArrayList<Buyer> buyers = new ArrayList<>();
            for (Buyer buyerCode : Session.getInstance().getBuyers()) {
                if (buyerCode.getAllowedChannels() != null) {
                    for (String allowedChannel : buyerCode.getAllowedChannels()) {
                        if (allowedChannel.contentEquals(channels.get(i).getChannelCode())) {
                            buyers.add(buyerCode);
                            break;
                        }
                    }
                } else if (buyerCode.isAllChannelsAllowed()) {
                    buyers.add(buyerCode);
                }
            }
            channels.get(i).setAllowedBuyers(buyers);

            // The order comes from auctionOrder by channel code. With several matches the last one
            // wins, and a channel without a match keeps its current order.
            for (Channel orderChannel : auctionOrder) {
                if (channels.get(i).getChannelCode().contentEquals(orderChannel.getChannelCode())) {
                    channels.get(i).setChannelOrder(orderChannel.getChannelOrder());
                }
            }
        }

        //sort channels
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel channel1, Channel channel2) {
                // Ascending by order. Collections.sort is stable, so channels with equal order
                // keep their received sequence.
                return channel1.getChannelOrder() - channel2.getChannelOrder();
            }
        });

        // Current channels must be set before getUserParameters, which matches auction settings
        // against them.
        Session.getInstance().setCurrentChannelsFromAvailableChannels(channels);
        getUserParameters();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageListItemReceived(MessageListItem messageListItem) {
        // Message list items that arrive while the login screen is open are stored in Session.
        Session.getInstance().addMessageListItem(messageListItem);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. OK calls exit(false), whose resets run 400 ms later, and
        // then lets the default back handling close the activity; any other button just dismisses.
        showDialog(Session.getInstance().getLabelTranslation(921, ""), Session.getInstance().getLabelTranslation(922, ""), getString(R.string.dialog_ok), getString(R.string.dialog_cancel), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    exit(false);
                    LoginActivity.super.onBackPressed();
                } else {
                    dialogInterface.dismiss();
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                // Login needs a non-blank username and password, otherwise the tap does nothing.
                // Both are trimmed before checkLogin.
                if (usernameField.getText().toString().trim().length() > 0 && passwordField.getText().toString().trim().length() > 0) {
                    checkLogin(usernameField.getText().toString().trim(), passwordField.getText().toString().trim());
                }
                break;
            case R.id.login_cancel_button:
                // Cancel skips credentials and fetches parameters with an empty username. That
                // selects the demo environment unless one is already chosen or stored.
                getClockParameters("");
                break;
            case R.id.request_sms_button:
                requestSmsCode();
                break;
            case R.id.request_sms_cancel_button:
                // Both SMS cancel buttons only swap back to the login form.
                requestSmsLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.verify_sms_button:
                if (verifySmsCode.getText().toString().trim().length() > 0) {
                    verifySmsCode(verifySmsCode.getText().toString().trim());
                }
                break;
            case R.id.verify_sms_cancel_button:
                verifySmsLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks the typed credentials with a request that also sends the device MAC, model, an empty
     * field, the literal AND, brand and SDK level. Code 0 continues to getHash and code 2 switches
     * to the SMS request form. The other codes show a message and return to the login form once it
     * is dismissed.
     */
    private void checkLogin(final String username, final String password) {
        Log.e(TAG, "checkLogin: ");
        loginLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        CheckLoginRequest checkLoginRequest = new CheckLoginRequest();
        checkLoginRequest.checkLogin(new CheckLoginRequest.CheckLoginRequestListener() {
            @Override
            public void onCheckLoginFinished(ResponseCode responseCode) {
                switch (responseCode.getResponseCode()) {
                    case 0:
                        getHash(username, password);
                        break;
                    case 1:
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(146, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loginLayout.setVisibility(View.VISIBLE);
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                });
                        Log.e(TAG, "onCheckLoginFinished: FAILED TO LOG IN");
                        break;
                    case 2:
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(861, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        // The plain password is kept in Session and the username in savedUsername,
                        // because requestSmsCode and verifySmsCode use them later. Unlike the
                        // other codes, the form switches without waiting for the dialog.
                        Session.getInstance().setPassword(password);
                        savedUsername = username;
                        requestSmsLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(927, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loginLayout.setVisibility(View.VISIBLE);
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                });
                        break;
                    case 4:
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(935, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loginLayout.setVisibility(View.VISIBLE);
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                });
                        break;
                    default:
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(85, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loginLayout.setVisibility(View.VISIBLE);
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                });
                        Log.e(TAG, "onCheckLoginFinished: ERROR");
                        break;
                }
            }

            @Override
            public void onCheckLoginFailed(String exception) {
                // A failed request returns to the login form once dismissed, just as codes 1, 3, 4
                // and unknown codes do.
                showDialog(getString(R.string.app_name),
                        Session.getInstance().getLabelTranslation(85, "?"),
                        getString(R.string.dialog_ok), "", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                loginLayout.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.GONE);
                            }
                        });
                Log.e(TAG, "onCheckLoginFailed: " + exception);
            }
        }, username, password, Utilities.getMacAddress(this), Build.MODEL, "", "AND", Build.BRAND, String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Trades the username and plain password for a hash and keeps it in savedHashedPassword for
     * performLogin and onLoginAnswerEvent. The usesPasswordHash flag marks a stored password as a
     * hash, which onStaticTranslationsReceivedEvent checks on the next start. After code 0
     * savedUsername stays empty, so performLogin uses the typed username.
     */
    private void getHash(final String username, String password) {
        GetHashRequest getHashRequest = new GetHashRequest();
        getHashRequest.getHashData(new GetHashRequest.GetHashDataRequestListener() {
            @Override
            public void onGetHashDataFinished(GetHashRequestResponse getHashRequestResponse) {
                savedHashedPassword = getHashRequestResponse.getHash();
                preferences.put("usesPasswordHash", "true");
                // A non-blank username here leads getClockParameters to the live environment
                // unless one is already chosen or stored.
                getClockParameters(username);
            }

            @Override
            public void onGetHashDataFailed(String exception) {
                showDialog(getString(R.string.app_name),
                        Session.getInstance().getLabelTranslation(85, "?"),
                        getString(R.string.dialog_ok), "", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                loginLayout.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.GONE);
                            }
                        });
                Log.e(TAG, "onGetHashDataFailed: " + exception);
            }
        }, username, password, Utilities.getMacAddress(this));
    }

    /**
     * Requests an SMS code for savedUsername, which checkLogin's code 2 sets, in Session's current
     * language.
     */
    private void requestSmsCode() {
        requestSmsLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        SmsCodeRequest smsCodeRequest = new SmsCodeRequest();
        smsCodeRequest.getSmsCode(new SmsCodeRequest.GetSmsCodeRequestListener() {
            @Override
            public void onGetSmsCodeFinished(SmsRequestResponse smsRequestResponse) {
                progressLayout.setVisibility(View.GONE);
                // A coordinator longer than two characters after trimming counts as success, and
                // its untrimmed value replaces {0} in label 932. '1' and '2' show labels 863 and
                // 864. Anything else, for example 'ab', shows label 85. Every path except success
                // returns to the request form.
                if (smsRequestResponse.getCoordinator().trim().length() > 2) {
                    verifySmsDescription.setText(Session.getInstance().getLabelTranslation(932, "?").replace("{0}", smsRequestResponse.getCoordinator()));
                    verifySmsLayout.setVisibility(View.VISIBLE);
                    verifySmsCode.requestFocus();
                } else if (smsRequestResponse.getCoordinator().trim().contentEquals("1")) {
                    showDialog(getString(R.string.app_name),
                            Session.getInstance().getLabelTranslation(863, "?"),
                            getString(R.string.dialog_ok), "", false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    requestSmsLayout.setVisibility(View.VISIBLE);
                } else if (smsRequestResponse.getCoordinator().trim().contentEquals("2")) {
                    showDialog(getString(R.string.app_name),
                            Session.getInstance().getLabelTranslation(864, "?"),
                            getString(R.string.dialog_ok), "", false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    requestSmsLayout.setVisibility(View.VISIBLE);
                } else {
                    requestSmsLayout.setVisibility(View.VISIBLE);
                    showDialog(getString(R.string.app_name),
                            Session.getInstance().getLabelTranslation(85, "?"),
                            getString(R.string.dialog_ok), "", false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    Log.e(TAG, "onGetSmsCodeFinished: ERROR");
                }
            }

            @Override
            public void onGetSmsCodeFailed(String exception) {
                progressLayout.setVisibility(View.GONE);
                requestSmsLayout.setVisibility(View.VISIBLE);
                showDialog(getString(R.string.app_name),
                        Session.getInstance().getLabelTranslation(85, "?"),
                        getString(R.string.dialog_ok), "", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                Log.e(TAG, "onGetSmsCodeFailed: " + exception);
            }
        }, savedUsername, Utilities.getMacAddress(this), Session.getInstance().getCurrentLanguage());
    }

    /**
     * Clears the code field before sending, so a retry starts empty.
     */
    private void verifySmsCode(String smsCode) {
        progressLayout.setVisibility(View.VISIBLE);
        verifySmsLayout.setVisibility(View.GONE);
        verifySmsCode.setText("");

        VerifySmsCodeRequest verifySmsCodeRequest = new VerifySmsCodeRequest();
        verifySmsCodeRequest.verifySmsCode(new VerifySmsCodeRequest.VerifySmsCodeRequestListener() {
            @Override
            public void onVerifySmsCodeFinished(ResponseCode responseCode) {
                switch (responseCode.getResponseCode()) {
                    case 0:
                        // Success continues with getHash, using savedUsername and the plain
                        // password that checkLogin kept in Session.
                        getHash(savedUsername, Session.getInstance().getPassword());
                        break;
                    case 1:
                        // A rejected code (1) or an unknown code goes back to the login form, not
                        // to the SMS form.
                        progressLayout.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.VISIBLE);
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(868, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        break;
                    default:
                        progressLayout.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.VISIBLE);
                        showDialog(getString(R.string.app_name),
                                Session.getInstance().getLabelTranslation(85, "?"),
                                getString(R.string.dialog_ok), "", false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        Log.e(TAG, "onVerifySmsCodeFinished: ERROR");
                        break;
                }
            }

            @Override
            public void onVerifySmsCodeFailed(String exception) {
                // A failed request returns to the verify form so the user can send the code again.
                verifySmsLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                showDialog(getString(R.string.app_name),
                        Session.getInstance().getLabelTranslation(85, "?"),
                        getString(R.string.dialog_ok), "", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                Log.e(TAG, "onVerifySmsCodeFailed: " + exception);
            }
        }, savedUsername, Utilities.getMacAddress(this), Build.PRODUCT, smsCode, Build.MANUFACTURER, Build.VERSION.RELEASE);
    }

    /**
     * SparseArray.get returns '?' for any label id missing from the static translations. Label 261
     * is shared by the three cancel buttons. This runs for each round of static translations with
     * data, so the texts follow a language change.
     */
    private void translateLabels() {
        SparseArray<String> staticLabels = Session.getInstance().getLabelTranslations();
        loginDescription.setText(staticLabels.get(860, "?"));
        usernameField.setHint(staticLabels.get(857, "?"));
        passwordField.setHint(staticLabels.get(858, "?"));
        autoLoginSwitch.setText(staticLabels.get(859, "?"));
        loginButton.setText(staticLabels.get(836, "?"));
        loginCancelButton.setText(staticLabels.get(261, "?"));

        verifySmsDescription.setText(staticLabels.get(865, "?"));
        verifySmsCode.setHint(staticLabels.get(866, "?"));
        verifySmsButton.setText(staticLabels.get(867, "?"));
        verifySmsCancelButton.setText(staticLabels.get(261, "?"));

        requestSmsDescription.setText(staticLabels.get(861, "?"));
        requestSmsButton.setText(staticLabels.get(862, "?"));
        requestSmsCancelButton.setText(staticLabels.get(261, "?"));
    }
    //</editor-fold>

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so events stop being delivered to this activity
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

}
