package nl.ralsavel.pefaclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.ralsavel.pefaclock.controller.activities.LoginActivity;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.standin.StandIn;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the app in Robolectric as a user would, against the stand-in servers on 127.0.0.1:
 * starts activities, lets the main looper run in step with real time (the sockets and HTTP calls
 * answer in real time), and reads what the screen shows.
 */
public final class AppDriver {
    private static final List<ActivityController<?>> controllers = new ArrayList<>();
    /** The controllers of the activities that are resumed, and of those that are only stopped. */
    private static final List<ActivityController<?>> resumed = new ArrayList<>();
    private static final List<ActivityController<?>> stopped = new ArrayList<>();

    static {
        // On a device AppCenter's handler ends the app after a background thread's exception; here
        // that would end the test JVM and every later test with it, so the exception is printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught exception on thread " + thread.getName());
            e.printStackTrace();
        });
    }

    private AppDriver() {
    }

    public static StandIn standIn() {
        return StandIn.start();
    }

    /** Runs the main looper for about ms milliseconds of both real and simulated time. */
    public static void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds; false when it doesn't within timeoutMs. */
    public static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; waited < timeoutMs; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            endFinished();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Starts an activity as Android does: the one on screen pauses, the new one comes up, then the
     * old one stops, and is destroyed if it had finished.
     */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        List<ActivityController<?>> previous = new ArrayList<>(resumed);
        for (ActivityController<?> controller : previous) {
            controller.pause();
        }
        resumed.clear();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        resumed.add(controller);
        for (ActivityController<?> old : previous) {
            old.stop();
            stopped.add(old);
        }
        endFinished();
        return controller.get();
    }

    /** Destroys the activities that have finished, as Android does. */
    private static void endFinished() {
        for (ActivityController<?> controller : new ArrayList<>(controllers)) {
            if (!controller.get().isFinishing() || controller.get().isDestroyed()) {
                continue;
            }
            if (resumed.remove(controller)) {
                controller.pause().stop();
            } else {
                stopped.remove(controller);
            }
            controller.destroy();
        }
    }

    /** Starts the app as the launcher does. */
    public static LoginActivity launch() {
        // frames come at vsync as time goes on, as on a device; by default Robolectric runs each
        // frame at once and moves the clock on, so a 15 s animation would end in one step
        ShadowChoreographer.setPaused(true);
        // spinners report a choice as Android does: once laid out, and not again for the same
        // position, rather than at once on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Android creates the app's content providers at its start; Robolectric leaves that to its host
        Robolectric.setupContentProvider(PicassoProvider.class);
        standIn();
        return start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Waits until the app asks for an activity of the given class, and starts it. */
    public static <T extends Activity> T follow(Class<T> activityClass, long timeoutMs) {
        Intent[] next = new Intent[1];
        boolean started = pumpUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activityClass.getName())) {
                next[0] = intent;
            }
            return next[0] != null;
        }, timeoutMs);
        if (!started) {
            throw new AssertionError("the app started no " + activityClass.getSimpleName() + "\n" + screenOfAll());
        }
        return start(activityClass, next[0]);
    }

    /** From a fresh start in demo mode to MainActivity, then the login form via the top bar. */
    public static MainActivity startDemo() {
        launch();
        MainActivity main = follow(MainActivity.class, 20000);
        pump(300);
        return main;
    }

    /** From a fresh start to the login form as a user gets there: demo, then "Login" in the top bar. */
    public static LoginActivity loginForm() {
        MainActivity demo = startDemo();
        demo.findViewById(R.id.username_text).performClick();
        LoginActivity login = follow(LoginActivity.class, 5000);
        if (!pumpUntil(() -> login.findViewById(R.id.login_container).getVisibility() == View.VISIBLE, 15000)) {
            throw new AssertionError("no login form\n" + screenOfAll());
        }
        return login;
    }

    /** Logs in from a fresh start as a user would, through the login form. */
    public static MainActivity login(String user, String password) {
        LoginActivity login = loginForm();
        ((TextView) login.findViewById(R.id.login_username)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = follow(MainActivity.class, 20000);
        pump(300);
        return main;
    }

    /** Opens Settings with the top bar's button. */
    public static void openSettings(MainActivity main) {
        main.findViewById(R.id.settings_button).performClick();
        if (!pumpUntil(() -> main.findViewById(R.id.logout_button) != null, 2000)) {
            throw new AssertionError("no settings\n" + screenOfAll());
        }
    }

    /** A clock's buy button: the plain layout that holds the price, channel, buyer and amount texts. */
    public static ViewGroup buyButton(ViewGroup clock) {
        for (int i = 0; i < clock.getChildCount(); i++) {
            if (clock.getChildAt(i).getClass() == RelativeLayout.class) {
                return (ViewGroup) clock.getChildAt(i);
            }
        }
        throw new AssertionError("no buy button");
    }

    /** A finger put down on the middle of a clock's buy button. */
    public static void touchBuy(ViewGroup clock) {
        View button = buyButton(clock);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0);
        button.dispatchTouchEvent(down);
        down.recycle();
    }

    /** The visible texts under a view, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            if (s != null && s.toString().trim().length() > 0) {
                text.append(s.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    private static String screenOfAll() {
        StringBuilder text = new StringBuilder();
        for (ActivityController<?> controller : controllers) {
            text.append("-- ").append(controller.get().getClass().getSimpleName()).append('\n')
                    .append(screenText(controller.get()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("-- dialog\n").append(screenText(dialog.getWindow().getDecorView()));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        text.append("-- last log lines\n");
        for (ShadowLog.LogItem item : logs.subList(Math.max(0, logs.size() - 40), logs.size())) {
            text.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Waits for a dialog and returns its texts. */
    public static String awaitDialog(long timeoutMs) {
        if (!pumpUntil(() -> dialog() != null, timeoutMs)) {
            throw new AssertionError("no dialog\n" + screenOfAll());
        }
        return screenText(dialog().getWindow().getDecorView());
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog on screen. */
    public static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        pump(50);
    }

    /** Ends the activities and the connection, as an exit does, so the next test starts afresh. */
    public static void tearDown() {
        for (ActivityController<?> controller : resumed) {
            controller.pause().stop();
        }
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        controllers.clear();
        resumed.clear();
        stopped.clear();
        ConnectionManager.getInstance().sendExitRequest();
        // as the app's exit does, frames still under way are handled before the reset
        pump(400);
        ConnectionManager.getInstance().reset();
        ((PefaApplication) RuntimeEnvironment.getApplication()).reset();
        Session.getInstance().clear();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
