package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;


import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import nl.ralsavel.pefaclock.controller.activities.LoginActivity;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.requests.CreateUserPasswordResetRequest;
import nl.ralsavel.pefaclock.standin.ClockServer;
import nl.ralsavel.pefaclock.standin.State;
import nl.ralsavel.pefaclock.view.Clock;
import nl.ralsavel.pefaclock.view.LedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The jobs of the login screen and the connection, driven through the views against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private State state;

    @Before
    public void setUp() {
        state = AppDriver.standIn().state();
    }

    @After
    public void tearDown() {
        // Restored before AppDriver.tearDown so the next test's echoes are answered again at once,
        // even after a test failed midway.
        state.answerEchoes = true;
        state.echoDelayMs = 0;
        AppDriver.tearDown();
    }

    @Test
    public void demoStartShowsClocksWithLoginAndNoSettings() {
        // Demo start: no user name, so the name field shows "Login" and settings are hidden.
        MainActivity main = AppDriver.startDemo();
        assertEquals("Login", text(main, R.id.username_text));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.settings_button).getVisibility());
        // Clock 1 loads asynchronously, so the test waits for the "Demo" environment name and the
        // Alpha channel.
        assertTrue(AppDriver.pumpUntil(() -> text(main, R.id.environment_name).equals("Demo")
                && AppDriver.screenText(main.findViewById(R.id.fragment_container1)).contains("Alpha"), 10000));
    }

    @Test
    public void startWhileTheWebServiceDoesNotAnswerOffersARetryWithinSeconds() throws IOException {
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 picks a free local port; the OS accepts the connection into the backlog, but
            // nothing ever reads or answers it.
            Session.getInstance().setClockURL("http://127.0.0.1:" + silent.getLocalPort() + "/webservices/clock.asmx/");
            AppDriver.launch();
            // The Retry dialog must appear within 10 seconds; the socket closes when the try block
            // ends.
            assertTrue(AppDriver.awaitDialog(10000).contains("Retry"));
        }
    }

    @Test
    public void loginOpensTheClocksWithTheUserName() {
        MainActivity main = AppDriver.login("jan", "visser123");
        assertEquals("jan", text(main, R.id.username_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_button).getVisibility());
        assertTrue(client("jan").loggedIn);
        // jan's own default channel (1, Alpha) is on clock 1, and the live environment shows no name
        assertTrue(AppDriver.pumpUntil(() -> AppDriver.screenText(main.findViewById(R.id.fragment_container1)).contains("Alpha"), 10000));
        // The live environment leaves the environment name empty.
        assertEquals("", text(main, R.id.environment_name));
    }

    @Test
    public void quotesInLoginNameAndPasswordReachTheServerAsTyped() {
        MainActivity main = AppDriver.login("o'neill", "zee'vis");
        assertEquals("o'neill", text(main, R.id.username_text));
        // the user's own default channel (2, Beta) comes with the user parameters
        assertTrue(AppDriver.pumpUntil(() -> AppDriver.screenText(main.findViewById(R.id.fragment_container1)).contains("Beta"), 10000));
        AppDriver.openSettings(main);
        assertTrue(AppDriver.pumpUntil(() -> text(main, R.id.contact_text).endsWith("\nAnna de Boer"), 5000));
    }

    @Test
    public void emptyFieldDoesNotLogInAndWrongPasswordGivesItsMessage() {
        LoginActivity login = AppDriver.loginForm();
        // An empty password must neither show a dialog nor hide the form.
        type(login, "jan", "");
        login.findViewById(R.id.login_button).performClick();
        AppDriver.pump(500);
        assertNull(AppDriver.dialog());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());

        type(login, "jan", "wrong");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(AppDriver.awaitDialog(10000).contains("Wrong username or password"));
        // After confirming the message, the form is shown again for another try.
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());
    }

    @Test
    public void unknownDeviceNeedsTheSmsCodeAndAWrongCodeGoesBackToTheForm() {
        LoginActivity login = AppDriver.loginForm();
        requestSmsCode(login);
        ((TextView) login.findViewById(R.id.verify_sms_code)).setText("wrong");
        login.findViewById(R.id.verify_sms_button).performClick();
        assertTrue(AppDriver.awaitDialog(10000).contains("Wrong code"));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A wrong code leads back to the login form, so the SMS step has to be started again from
        // the beginning.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());

        requestSmsCode(login);
        ((TextView) login.findViewById(R.id.verify_sms_code)).setText(state.pendingSms.get("piet")[0]);
        login.findViewById(R.id.verify_sms_button).performClick();
        MainActivity main = AppDriver.follow(MainActivity.class, 20000);
        assertEquals("piet", text(main, R.id.username_text));
    }

    @Test
    public void autoLoginStartsWithTheStoredUserWithoutTheForm() {
        loginWithAutoLogin();
        restart();
        LoginActivity login = AppDriver.launch();
        MainActivity main = AppDriver.follow(MainActivity.class, 20000);
        // The form never became visible, since the stored credentials logged in straight away.
        assertEquals(View.GONE, login.findViewById(R.id.login_container).getVisibility());
        assertEquals("jan", text(main, R.id.username_text));
        assertTrue(client("jan").loggedIn);
    }

    @Test
    public void environmentChosenInSettingsIsUsedByTheNextLogin() {
        MainActivity main = loginWithAutoLogin();
        AppDriver.openSettings(main);
        // Five taps on the contact text and a tap on the supervisor header make the environment
        // list usable; the test relies on this order.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.contact_text).performClick();
        }
        main.findViewById(R.id.header_supervisor).performClick();
        ((Spinner) main.findViewById(R.id.environment_list)).setSelection(1);
        // Choosing an environment returns the app to login, and the stored auto login opens the
        // clocks again.
        AppDriver.follow(LoginActivity.class, 5000);
        MainActivity next = AppDriver.follow(MainActivity.class, 20000);
        assertEquals("jan", text(next, R.id.username_text));
        assertTrue(AppDriver.pumpUntil(() -> text(next, R.id.environment_name).equals("Demo"), 5000));
    }

    @Test
    public void tappingLoginOffLiveSendsExitAndShowsTheForm() {
        MainActivity demo = AppDriver.startDemo();
        // The demo session's connection has the login " ".
        ClockServer.Client demoClient = client(" ");
        demo.findViewById(R.id.username_text).performClick();
        LoginActivity login = AppDriver.follow(LoginActivity.class, 5000);
        assertTrue(AppDriver.pumpUntil(() -> login.findViewById(R.id.login_container).getVisibility() == View.VISIBLE, 15000));
        // The demo connection has been closed by the time the form shows.
        assertFalse(state.clients.contains(demoClient));
    }

    @Test
    public void logoutSendsExitForgetsTheLoginAndGoesToDemo() {
        MainActivity main = loginWithAutoLogin();
        ClockServer.Client jan = client("jan");
        AppDriver.openSettings(main);
        main.findViewById(R.id.logout_button).performClick();
        AppDriver.follow(LoginActivity.class, 5000);
        // Opens the stored preferences under the literal name "pefa-preferences" to check that the
        // password key is gone.
        SecurePreferences preferences = new SecurePreferences(RuntimeEnvironment.getApplication(), "pefa-preferences",
                Constants.PEFA_PREFERENCES_KEY, true);
        assertFalse(preferences.containsKey("password"));
        assertFalse(state.clients.contains(jan));
        // The connection must have received the exit message before it was dropped.
        assertTrue("the app left without EX", jan.exit != null);
        // After logout the app continues in demo, so the name field shows "Login" again.
        MainActivity demo = AppDriver.follow(MainActivity.class, 20000);
        assertEquals("Login", text(demo, R.id.username_text));
    }

    @Test
    public void backPopsTheTopFragmentThenAsksToGoToLoginAndOnLoginAsksToClose() {
        MainActivity main = AppDriver.login("jan", "visser123");
        AppDriver.openSettings(main);
        main.onBackPressed();
        AppDriver.pump(200);
        // The first back press removes the settings fragment, so its logout button is gone.
        assertNull(main.findViewById(R.id.logout_button));
        main.onBackPressed();
        assertTrue(AppDriver.awaitDialog(2000).contains("Go to login?"));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = AppDriver.follow(LoginActivity.class, 5000);
        assertTrue(AppDriver.pumpUntil(() -> login.findViewById(R.id.login_container).getVisibility() == View.VISIBLE, 15000));
        login.onBackPressed();
        assertTrue(AppDriver.awaitDialog(2000).contains("Close the app?"));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Time for the close request to finish the activity.
        AppDriver.pump(500);
        assertTrue(login.isFinishing());
    }

    @Test
    public void pingShowsTheDelayAndUserModeSwitchesActiveAndPassive() {
        MainActivity main = AppDriver.login("jan", "visser123");
        TextView ping = main.findViewById(R.id.ping_text);
        // The ping field fills with digits once the first echo has been answered.
        assertTrue(AppDriver.pumpUntil(() -> ping.getText().toString().matches("\\d+"), 5000));
        assertEquals(LedView.Type.GREEN, ((LedView) main.findViewById(R.id.ping_led)).getCurrentType());
        // Cleared so the wait after the tap sees a fresh value rather than the old one.
        ping.setText("");
        main.findViewById(R.id.ping_layout).performClick();
        assertTrue(AppDriver.pumpUntil(() -> ping.getText().toString().matches("\\d+"), 3000));
        // an answer later than the stand-in's warning delay (1000 ms) but within its error delay (3000 ms)
        state.echoDelayMs = 1500;
        ping.setText("");
        main.findViewById(R.id.ping_layout).performClick();
        assertTrue(AppDriver.pumpUntil(() -> ping.getText().toString().matches("\\d+"), 5000));
        state.echoDelayMs = 0;
        // Checked after the delay is reset; the LED keeps the orange of the slow answer.
        assertEquals(LedView.Type.ORANGE, ((LedView) main.findViewById(R.id.ping_led)).getCurrentType());

        ClockServer.Client jan = client("jan");
        LedView led = main.findViewById(R.id.user_mode_led);
        main.findViewById(R.id.user_mode_layout).performClick();
        // The mode text and LED change at once, and the server learns the mode shortly after.
        assertEquals("Passive", text(main, R.id.user_mode_text));
        assertEquals(LedView.Type.RED, led.getCurrentType());
        assertTrue(AppDriver.pumpUntil(() -> jan.mode.equals("P"), 3000));
        // a tap on the running clock while passive does not buy
        Clock clock = main.findViewById(R.id.clock_circle_container);
        // the stand-in's next run: a run forced now could meet one it starts itself, and a second CR stops the clock
        assertTrue(AppDriver.pumpUntil(clock::isRunning, 10000));
        // Count before the tap, so a buy made while passive would show up as a new transaction.
        int transactions = state.transactions.size();
        AppDriver.touchBuy(clock);
        // The clock shows "Passive" instead of buying.
        assertTrue(AppDriver.screenText(main.findViewById(R.id.fragment_container1)).contains("Passive"));
        assertEquals(transactions, state.transactions.size());

        // A second tap switches back to active with a green LED, and the server sees mode "A".
        main.findViewById(R.id.user_mode_layout).performClick();
        assertEquals("Active", text(main, R.id.user_mode_text));
        assertEquals(LedView.Type.GREEN, led.getCurrentType());
        assertTrue(AppDriver.pumpUntil(() -> jan.mode.equals("A"), 3000));
    }

    @Test
    public void unansweredEchoLeadsToTheDisconnectDialogAndRestart() {
        MainActivity main = AppDriver.login("jan", "visser123");
        // Lets the fresh session settle before echoes stop being answered.
        AppDriver.pump(1000);
        state.answerEchoes = false;
        main.findViewById(R.id.ping_layout).performClick();
        assertTrue(AppDriver.awaitDialog(6000).contains("Connection lost"));
        state.answerEchoes = true;
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.follow(LoginActivity.class, 5000);
    }

    @Test
    public void thirtySecondsInTheBackgroundLeadToLeftApplication() {
        MainActivity main = AppDriver.login("jan", "visser123");
        ClockServer.Client jan = client("jan");
        // Sends the activity to the background by calling the lifecycle callbacks in Android's
        // order.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Moves the main looper's clock 31 seconds ahead, past the 30 seconds in the test name,
        // running any timers due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(AppDriver.awaitDialog(2000).contains("You left the app"));
        assertTrue(AppDriver.pumpUntil(() -> !state.clients.contains(jan), 3000));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.follow(LoginActivity.class, 5000);
    }

    @Test
    public void passwordResetAnswersForAKnownNumberAndFailsForAnUnknownOne() {
        AtomicReference<String> known = new AtomicReference<>(), unknown = new AtomicReference<>();
        new CreateUserPasswordResetRequest().createUserPasswordReset(listener(known), "+31612345678", "", "x");
        new CreateUserPasswordResetRequest().createUserPasswordReset(listener(unknown), "nobody@example.org", "", "x");
        assertTrue(AppDriver.pumpUntil(() -> known.get() != null && unknown.get() != null, 5000));
        assertEquals("ok", known.get());
        // Failures are recorded with the "failed" prefix by the listener helper.
        assertTrue(unknown.get().startsWith("failed"));
        assertTrue(state.passwordResets.contains("+31612345678"));
    }

    // ---- helpers ----

    private static CreateUserPasswordResetRequest.CreateUserPasswordResetRequestListener listener(AtomicReference<String> answer) {
        // Both outcomes go into one reference, with the prefix telling a failure from an answer.
        return new CreateUserPasswordResetRequest.CreateUserPasswordResetRequestListener() {
            @Override
            public void onCreateUserPasswordResetFinished(String response) {
                answer.set(response);
            }

            @Override
            public void onCreateUserPasswordResetFailed(String error) {
                answer.set("failed " + error);
            }
        };
    }

    private static String text(android.app.Activity activity, int id) {
        // Trimmed so that padding around the text does not fail exact comparisons.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** The stand-in's connection of the given login that is still open. */
    private ClockServer.Client client(String login) {
        // Waits up to 3 seconds and then returns null if the login has no open connection.
        AppDriver.pumpUntil(() -> find(login) != null, 3000);
        return find(login);
    }

    private ClockServer.Client find(String login) {
        // Returns the first connection in State whose login equals the given one.
        for (ClockServer.Client c : state.clients) {
            if (login.equals(c.login)) {
                return c;
            }
        }
        return null;
    }

    private static void type(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.login_username)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
    }

    /** piet on this (new) device: CheckLogin asks for the SMS check; the code is requested. */
    private static void requestSmsCode(LoginActivity login) {
        type(login, "piet", "pieter123");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(AppDriver.awaitDialog(10000).contains("Unknown device"));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog switches the screen to the SMS request step.
        assertEquals(View.VISIBLE, login.findViewById(R.id.request_sms_container).getVisibility());
        login.findViewById(R.id.request_sms_button).performClick();
        assertTrue(AppDriver.pumpUntil(() -> login.findViewById(R.id.verify_sms_container).getVisibility() == View.VISIBLE, 10000));
        assertTrue(text(login, R.id.verify_sms_description).contains("*******4050"));
    }

    private static MainActivity loginWithAutoLogin() {
        LoginActivity login = AppDriver.loginForm();
        type(login, "jan", "visser123");
        ((Switch) login.findViewById(R.id.login_auto_switch)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = AppDriver.follow(MainActivity.class, 20000);
        // A short pump lets the clock screen settle before the caller uses it.
        AppDriver.pump(300);
        return main;
    }

    /** Ends the app as a restart does; the stored preferences stay. */
    private static void restart() {
        // Ends the app without clearing the stored preferences, which
        // autoLoginStartsWithTheStoredUserWithoutTheForm relies on.
        AppDriver.tearDown();
        AppDriver.pump(300);
    }
}
