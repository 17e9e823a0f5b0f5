/*
 * Keeps a TCP session alive with echo requests and grades the link by their round-trip delay.
 * start stores the socket and sends the first echo, and each echo arms a timeout that ends the
 * session unless receivedEchoAnswer cancels it. The first twenty echoes go out back to back, each
 * sent as soon as the previous answer arrives; their average delay picks ACTIVE, PASSIVE or
 * DISCONNECT, and later echoes run every thirty seconds. The first answer supplies the delay and
 * streak thresholds that every later answer is measured against. All counters live in the one
 * shared instance and reset clears them, so the next start begins a fresh test.
 */
package nl.ralsavel.pefaclock;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import nl.ralsavel.pefaclock.model.entities.ConnectionEvent;
import nl.ralsavel.pefaclock.model.entities.EchoAnswer;
import nl.ralsavel.pefaclock.model.entities.EchoData;
import nl.ralsavel.pefaclock.model.entities.UserMode;

import org.greenrobot.eventbus.EventBus;

/**
 * Single shared instance, reached through getInstance; all echo state is per process, not per
 * connection.
 */
public class ConnectionManager {

    /**
     * Static, so SendTCPMessageTask can read it when it is given no socket of its own.
     */
    private static AsyncSocket socket;

    private static final String TAG = "ConnectionManager";
    private static final int ECHO_INTERVAL = 30000;
    /**
     * Milliseconds to wait for an answer before the session is ended.
     */
    private static final int ECHO_TIMEOUT = 3000;
    private static final int NUMBER_OF_TCP_PERFORMANCE_TESTS = 20;
    /**
     * Slot i first holds the send time of request i and is overwritten with that request's
     * round-trip time once answer i arrives.
     */
    private Long[] tcpPerformanceTests = new Long[NUMBER_OF_TCP_PERFORMANCE_TESTS];
    private Runnable echoTimeoutRunnable;
    private Handler echoHandler = new Handler();
    /**
     * Rolling window of the latest delays, trimmed to at most five entries before each add.
     */
    private Queue<Integer> last5EchoDelaysQueue = new LinkedList<>();
    private int echoRequestsSent = 0;
    private int echoAnswersReceived = 0;

    /**
     * Thresholds taken from the first echo answer; delays are compared in milliseconds and counts
     * act as streak limits.
     */
    private int echoDelayWarning = 0;
    private int echoDelayError = 0;
    private int echoCountWarning = 0;
    private int echoCountError = 0;
    /**
     * Consecutive warning and error answers, only counted after the performance test; a success
     * resets both.
     */
    private int echoWarningStreak = 0;
    private int echoErrorStreak = 0;

    private int performanceTestAverageDelay = 0;

    private int highestEchoDelay = 0;
    private int lowestEchoDelay = 0;
    private int echoErrorCount = 0;
    private int echoWarningCount = 0;
    private int echoSuccessCount = 0;
    private int last5Average = 0;
    private int last5EchoMinimum = 0;
    private int last5EchoMaximum = 0;

    /**
     * Send time of the latest request, used to work out the delay of any answer.
     */
    private long lastEchoSentTime = 0;

    private boolean firstRequestAnswered = false;
    private Handler disconnectTimerHandler;

    public static ConnectionManager getInstance() {
        return ConnectionManager.Holder.INSTANCE;
    }

    /**
     * The timeout runnable is built here and reset sets it to null, so start must run again after
     * every reset before echoes are sent.
     */
    public void start(AsyncSocket socket) {
        ConnectionManager.socket = socket;
        this.echoTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onEchoTimeout();
            }
        };
        Log.e(TAG, "SENDECHO start: ");
        sendEchoRequest();
    }

    /**
     * Clears all echo statistics, pending echoes and timeouts, so a later start behaves like the
     * first.
     */
    public void reset() {
        Log.e(TAG, "RESET reset: ");
        socket = null;
        tcpPerformanceTests = new Long[NUMBER_OF_TCP_PERFORMANCE_TESTS];

        echoHandler.removeCallbacksAndMessages(null);
        echoHandler.removeCallbacks(echoTimeoutRunnable);
        echoHandler = new Handler();
        echoTimeoutRunnable = null;
        last5EchoDelaysQueue = new LinkedList<>();

        echoRequestsSent = 0;
        echoAnswersReceived = 0;

        echoDelayWarning = 0;
        echoDelayError = 0;
        echoCountWarning = 0;
        echoCountError = 0;
        echoWarningStreak = 0;
        echoErrorStreak = 0;

        performanceTestAverageDelay = 0;

        highestEchoDelay = 0;
        lowestEchoDelay = 0;
        echoErrorCount = 0;
        echoWarningCount = 0;
        echoSuccessCount = 0;
        last5Average = 0;
        last5EchoMinimum = 0;
        last5EchoMaximum = 0;
        lastEchoSentTime = 0;
        firstRequestAnswered = false;

        // Cancelled before the handler is dropped, otherwise a pending LEFT_APPLICATION change
        // would still fire after the reset.
        stopDisconnectionTimer();
        disconnectTimerHandler = null;
    }

    public void sendExitRequest() {
        if (socket != null && socket.isOpen()) {
            // Packs the statistics as fixed-width digits: five six-digit delays then three
            // four-digit counts, so lowestEchoDelay 12 becomes 000012; %06d only sets a minimum
            // width, so a larger value widens its field.
            String echodIntegerAsString = String.format(
                    Locale.ROOT,
                    "%06d%06d%06d%06d%06d%04d%04d%04d",
                    lowestEchoDelay,
                    last5EchoMinimum,
                    (last5Average),
                    last5EchoMaximum,
                    highestEchoDelay,
                    echoSuccessCount,
                    echoWarningCount,
                    echoErrorCount);

            String message = String.format("{EX|%s|?|#00#}", echodIntegerAsString);
            // the socket is closed by the task once the message is written
            new SendTCPMessageTask(socket).execute(message);
        }
    }

    public void sendForcedEchoRequest() {
        Log.e(TAG, "SENDECHO sendForcedEchoRequest: ");
        // Clears the scheduled echo and any pending timeout first, so only one echo cycle stays
        // running.
        echoHandler.removeCallbacksAndMessages(null);
        sendEchoRequest();
    }

    /**
     * The instance is created when getInstance first loads this class.
     */
    private static class Holder {
        static final ConnectionManager INSTANCE = new ConnectionManager();
    }

    /**
     * Writes one message to a socket; run either through the AsyncTask executor or called directly
     * on the socket's thread.
     */
    private static class SendTCPMessageTask extends AsyncTask<String, Void, Void> {
        /** The socket to write to and close after the write, or null to write to the current socket. */
        private final AsyncSocket closingSocket;

        SendTCPMessageTask(AsyncSocket closingSocket) {
            this.closingSocket = closingSocket;
        }

        @Override
        protected Void doInBackground(final String... params) {
            // read once: reset() may clear the field on the main thread meanwhile
            final AsyncSocket target = closingSocket != null ? closingSocket : socket;
            // With no socket or no message nothing is written and nothing is logged.
            if (target == null || params == null || params.length == 0) {
                return null;
            }
            final String message = params[0];
            // The callback runs once the write finishes or fails, and only then is the socket
            // closed.
            Util.writeAll(target, message.getBytes(), e -> {
                if (e != null) {
                    e.printStackTrace();
                    // the message may hold the password, so it is not written to logcat
                    Log.i(TAG, "Failed to write echo message");
                    Session.getInstance().addLog("Failed to Send Message: " + maskPassword(message));
                } else {
                    Log.i(TAG, "Wrote echo message");
                    Session.getInstance().addLog("Sent Message: " + maskPassword(message));
                }
                if (closingSocket != null) {
                    closingSocket.close();
                }
            });
            return null;
        }
    }

    /**
     * Replaces every occurrence of the session password with ****; null or empty passwords leave
     * the message as is, since replacing an empty string would insert **** between every
     * character.
     */
    private static String maskPassword(String message) {
        String password = Session.getInstance().getPassword();
        if (password == null) {
            return message;
        }
        if (password.isEmpty()) {
            return message;
        }
        return message.replace(password, "****");
    }

    private void sendMessage(final String message) {
        // On the socket's own thread (an echo answer sends the next request) the message is written
        // at once: a write handed to another thread waits for this thread's selector, and
        // AndroidAsync can lose the wake-up that comes just after a read, leaving the echo unsent.
        if (AsyncServer.getDefault().isAffinityThread()) {
            // Called directly, so the write starts before this method returns.
            new SendTCPMessageTask(null).doInBackground(message);
        } else {
            new SendTCPMessageTask(null).execute(message);
        }
    }

    /**
     * Records the send time, builds the echo with the statistics gathered so far, and arms the
     * timeout before sending.
     */
    private void sendEchoRequest() {
        // Only the first twenty requests get a slot; later delays are measured from
        // lastEchoSentTime alone.
        if (echoRequestsSent < NUMBER_OF_TCP_PERFORMANCE_TESTS) {
            tcpPerformanceTests[echoRequestsSent] = System.currentTimeMillis();
        }

        lastEchoSentTime = System.currentTimeMillis();

        String echoDelaysIntegerAsString = String.format(
                Locale.ROOT, "%06d%06d%06d%06d%06d%04d%04d%04d",
                lowestEchoDelay, last5EchoMinimum, (last5Average), last5EchoMaximum, highestEchoDelay,
                echoSuccessCount, echoWarningCount, echoErrorCount);

        // Echo layout is {ER|client id|statistics|username|password|#00#}.
        String message = String.format(Locale.ROOT, "{ER|%s|%s|%s|%s|#00#}", Session.getInstance().getClientId(),
                echoDelaysIntegerAsString, Session.getInstance().getUsername(),
                Session.getInstance().getPassword());

        // Unless an answer removes it, this runs onEchoTimeout three seconds later.
        echoHandler.postDelayed(echoTimeoutRunnable, ECHO_TIMEOUT);
        // counted before the send: the answer is handled on the socket's thread and may come first
        echoRequestsSent++;
        sendMessage(message);
        Log.e(TAG, "sendEchoRequest: just upped echo request.    sent: " + echoRequestsSent + "    recieved: " + echoAnswersReceived);
    }

    /**
     * Cancels the timeout, updates delay statistics and streaks, may change the user mode, and
     * then sends or schedules the next echo.
     */
    void receivedEchoAnswer(EchoAnswer echoAnswer) {
        echoAnswersReceived++;
        Log.e(TAG, "receivedEchoAnswer: just upped echo answer.   sent: " + echoRequestsSent + "    recieved: " + echoAnswersReceived);
        // answer arrived, cancel the pending timeout
        echoHandler.removeCallbacks(echoTimeoutRunnable);

        // Delay of this answer, measured from the most recent request.
        int elapsedTime = (int) (echoAnswer.getReceiveTime() - lastEchoSentTime);
        Log.e(TAG, "receivedEchoAnswer: delay" + elapsedTime);
        // Only the first answer sets the client id and thresholds, and it seeds both the lowest
        // and highest delay.
        if (!firstRequestAnswered) {
            Session.getInstance().setClientId(echoAnswer.getClientId());
            echoDelayError = echoAnswer.getDelayError();
            echoDelayWarning = echoAnswer.getDelayWarning();
            echoCountError = echoAnswer.getCountError();
            echoCountWarning = echoAnswer.getCountWarning();
            lowestEchoDelay = elapsedTime;
            highestEchoDelay = elapsedTime;
            firstRequestAnswered = true;
        }

        //calculate last5 average.
        if (last5EchoDelaysQueue.size() >= 5) {
            last5EchoDelaysQueue.remove();
        }

        if (echoAnswersReceived <= NUMBER_OF_TCP_PERFORMANCE_TESTS) {
            // Example: a slot holding send time 1000 and an answer received at 1085 turns the slot
            // into 85, and 85 enters the window.
            tcpPerformanceTests[echoAnswersReceived - 1] =
                    echoAnswer.getReceiveTime()
                            - tcpPerformanceTests[echoAnswersReceived - 1];
            last5EchoDelaysQueue.add(tcpPerformanceTests[echoAnswersReceived - 1].intValue());
            Log.e(TAG, "receivedEchoAnswer: echoAnswersrecieved ->" + echoAnswersReceived + " <-   sent: " + echoRequestsSent);

            // On the twentieth answer the twenty delays are summed and averaged, for example 2000
            // / 20 = 100.
            if (echoAnswersReceived == NUMBER_OF_TCP_PERFORMANCE_TESTS) {
                for (Long performanceTest : tcpPerformanceTests) {
                    performanceTestAverageDelay += performanceTest;
                }

                // Integer division, so the average is truncated.
                performanceTestAverageDelay /= tcpPerformanceTests.length;

                Log.e(TAG, "average delay:" + performanceTestAverageDelay);

                // An average exactly equal to a threshold matches no branch and falls through like
                // ACTIVE without a mode change; ACTIVE also carries on to the statistics below.
                if (performanceTestAverageDelay < echoDelayWarning) {
                    //(mode)ACTIVE
                    setUserMode(UserMode.Mode.ACTIVE);
                } else if (performanceTestAverageDelay > echoDelayWarning && performanceTestAverageDelay < echoDelayError) {
                    //(mode)PASSIVE
                    setUserMode(UserMode.Mode.PASSIVE);
                    return;
                } else if (performanceTestAverageDelay > echoDelayError) {
                    //(mode)DISCONNECT
                    Log.e(TAG, "DISCONNECTING at receivedEchoAnswer because performancetestaveragedelay: " + performanceTestAverageDelay + " > echoDelayError: " + echoDelayError);
                    setUserMode(UserMode.Mode.DISCONNECT);
                    return;
                }
            }
        } else {
            // After the test, each delay is graded into a PING event; a delay exactly on a
            // threshold posts none.
            last5EchoDelaysQueue.add((int) (echoAnswer.getReceiveTime() - lastEchoSentTime));
            //show delay for normal echos
            if (elapsedTime < echoDelayWarning) {
                EventBus.getDefault().post(new ConnectionEvent(ConnectionEvent.ConnectionStatus.PING_SUCCESS));
            } else if (elapsedTime > echoDelayWarning && elapsedTime < echoDelayError) {
                EventBus.getDefault().post(new ConnectionEvent(ConnectionEvent.ConnectionStatus.PING_WARNING));
            } else if (elapsedTime > echoDelayError) {
                EventBus.getDefault().post(new ConnectionEvent(ConnectionEvent.ConnectionStatus.PING_ERROR));
            }
        }
        // The window cannot be empty here because a delay was added just above, so get(0) is
        // valid.
        last5Average = 0;
        List<Integer> last5EchoDelays = new ArrayList<>(last5EchoDelaysQueue);
        last5EchoMinimum = last5EchoDelays.get(0);
        last5EchoMaximum = last5EchoDelays.get(0);

        for (int i = 0; i < last5EchoDelays.size(); i++) {
            last5Average += last5EchoDelays.get(i);
            if (last5EchoDelays.get(i) < last5EchoMinimum) {
                last5EchoMinimum = last5EchoDelays.get(i);
            }
            if (last5EchoDelays.get(i) > last5EchoMaximum) {
                last5EchoMaximum = last5EchoDelays.get(i);
            }
        }

        // Example: delays 80, 90, 100, 110 and 125 sum to 505 and give an average of 101.
        last5Average /= last5EchoDelays.size();

        if (elapsedTime < lowestEchoDelay) {
            lowestEchoDelay = elapsedTime;
        }
        if (elapsedTime > highestEchoDelay) {
            highestEchoDelay = elapsedTime;
        }

        // Totals count every answer, but streaks grow only after the test; an error answer also
        // lengthens the warning streak, and only a success resets them.
        if (elapsedTime < echoDelayWarning) {
            echoSuccessCount++;
            echoWarningStreak = 0;
            echoErrorStreak = 0;
        } else if (elapsedTime > echoDelayWarning && elapsedTime < echoDelayError) {
            echoWarningCount++;
            if (echoAnswersReceived > NUMBER_OF_TCP_PERFORMANCE_TESTS) {
                echoWarningStreak++;
            }
        } else if (elapsedTime > echoDelayError) {
            echoErrorCount++;
            if (echoAnswersReceived > NUMBER_OF_TCP_PERFORMANCE_TESTS) {
                echoErrorStreak++;
                echoWarningStreak++;
            }
        }
        //check for bad performance and disconnect if needed
        if (echoErrorStreak >= echoCountError) {
            Log.e(TAG, "DISCONNECTING at receivedEchoAnswer because echoerrorstreak: " + echoErrorStreak + " >= echoCountError: " + echoCountError);
            setUserMode(UserMode.Mode.DISCONNECT);
            return;
        } else if (echoWarningStreak >= echoCountWarning) {
            // A warning streak only demotes ACTIVE to PASSIVE; other modes are left alone.
            if (Session.getInstance().getUserMode() != null && Session.getInstance().getUserMode() == UserMode.Mode.ACTIVE) {
                setUserMode(UserMode.Mode.PASSIVE);
                return;
            }
        }

        Log.e(TAG, "receivedEchoAnswer: echoRequestsSent" + echoRequestsSent);
        // During the test the next echo goes out at once; afterwards the delay is posted and the
        // next echo waits thirty seconds.
        if (echoRequestsSent < NUMBER_OF_TCP_PERFORMANCE_TESTS) {
            Log.e(TAG, "SENDECHO receivedEchoAnswer: ");
            sendEchoRequest();
        } else {
            //post the delay data and schedule the next echo
            EventBus.getDefault().post(new EchoData(elapsedTime, echoDelayWarning, echoDelayError));
            echoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "SENDECHO run: ");
                    sendEchoRequest();
                }
            }, ECHO_INTERVAL);
        }
    }

    /**
     * Stores the mode, announces it, and tells the server: PASSIVE clears pending echoes and
     * timeouts so echoing stops, ACTIVE leaves them running, and any other mode sends the exit
     * message, which closes the socket.
     */
    private void setUserMode(UserMode.Mode mode) {
        Session.getInstance().setUserMode(mode);
        EventBus.getDefault().post(new UserMode(mode));

        if (mode == UserMode.Mode.PASSIVE) {
            echoHandler.removeCallbacksAndMessages(null);
            sendMessage("{UM|P|}");
        } else if (mode == UserMode.Mode.ACTIVE) {
            sendMessage("{UM|A|}");
        } else {
            sendExitRequest();
            echoHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Unlike setUserMode, this posts DISCONNECT without storing it in the session.
     */
    private void onEchoTimeout() {
        sendExitRequest();
        echoHandler.removeCallbacksAndMessages(null);
        Log.e(TAG, "DISCONNECTING at onEchoTimeout: ");
        EventBus.getDefault().post(new UserMode(UserMode.Mode.DISCONNECT));
    }

    public int getHighestEchoDelay() {
        return highestEchoDelay;
    }

    public int getLowestEchoDelay() {
        return lowestEchoDelay;
    }

    public int getLast5Average() {
        return last5Average;
    }

    /**
     * After thirty seconds the session logs are cleared and the mode becomes LEFT_APPLICATION,
     * which sends the exit message.
     */
    public void startDisconnectionTimer() {
        Log.e(TAG, "startDisconnectionTimer: ");
        disconnectTimerHandler = new Handler();
        disconnectTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "startDisconnectionTimer: DISCONNECT");
                Session.getInstance().setLogs(new ArrayList<>());
                setUserMode(UserMode.Mode.LEFT_APPLICATION);
            }
        }, 30000);
    }

    /**
     * Cancels the pending timer but keeps the handler; reset is what drops it.
     */
    public void stopDisconnectionTimer() {
        Log.e(TAG, "stopDisconnectionTimer: " + disconnectTimerHandler);
        if (disconnectTimerHandler != null) {
            disconnectTimerHandler.removeCallbacksAndMessages(null);
        }
    }
}
