/*
 * Sets up the app's shared Retrofit client for the clock's HTTP API and keeps one static TCP
 * socket to the server. The socket's byte stream is turned into typed messages posted on EventBus.
 * Incoming chunks go into a static buffer, are cut into brace-delimited frames, split on '|' and
 * dispatched by a two-letter type code; echo answers go to ConnectionManager instead. Outgoing
 * text goes through sendTcpMessage on an AsyncTask. A lifecycle tracker counts started activities
 * to start or stop ConnectionManager's disconnection timer and, on going to background, flushes
 * Session's log to a dated private file and prunes old blocks from it.
 */
package nl.ralsavel.pefaclock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.ralsavel.pefaclock.model.entities.AuctionMasterMessage;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ClockData;
import nl.ralsavel.pefaclock.model.entities.ConnectionEvent;
import nl.ralsavel.pefaclock.model.entities.CurrentLot;
import nl.ralsavel.pefaclock.model.entities.EchoAnswer;
import nl.ralsavel.pefaclock.model.entities.LoginAnswer;
import nl.ralsavel.pefaclock.model.entities.LotBox;
import nl.ralsavel.pefaclock.model.entities.MessageListItem;
import nl.ralsavel.pefaclock.model.entities.ReceivedChannels;
import nl.ralsavel.pefaclock.model.entities.ReceivedUpcomingVessels;
import nl.ralsavel.pefaclock.model.entities.Routing;
import nl.ralsavel.pefaclock.model.entities.SocketEnvironment;
import nl.ralsavel.pefaclock.model.entities.StopClockData;
import nl.ralsavel.pefaclock.model.entities.TransactionDecision;
import nl.ralsavel.pefaclock.model.entities.TransactionRegistered;
import nl.ralsavel.pefaclock.model.entities.UpcomingLot;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PefaApplication extends Application {
    private static final String TAG = "PefaApplication";

    /**
     * Shared Retrofit instance, built in onCreate and rebuilt by reset; reset leaves it null for a
     * moment between clearing and rebuilding it.
     */
    public static Retrofit networkAdapter;

    /**
     * Set only after a successful connect; sendTcpMessage writes to it and reset clears it.
     */
    private static AsyncSocket socket;
    /**
     * Holds received text not yet consumed as a complete {...} frame, so a frame split over
     * several reads is joined before parsing.
     */
    private static String dataBuffer = "";
    /**
     * Set before the connect task runs, because the connect callback reads it afterwards.
     */
    private static ConnectCallback connectionListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Field initializers run at construction, so interceptor is already set when the client is
        // built here.
        setUpRetrofit();
        // The tracker drives the disconnection timer and log flushing as the app moves between
        // foreground and background.
        registerActivityLifecycleCallbacks(new ApplicationLifecycleTracker());
        setUpAppCenter();
    }

    private void setUpAppCenter() {
        // Starts App Center with only the Crashes module enabled.
        AppCenter.start(this, "YOUR_APP_CENTER_APP_SECRET", Crashes.class);
    }



    private void setUpRetrofit() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Responses are cached up to 10 MiB (10 * 1024 * 1024 bytes) in an httpResponses folder
        // under the cache dir. If that fails, the client gets a null cache and caches nothing.
        Cache cache;
        try {
            final File baseDir = getApplicationContext().getCacheDir();
            final File cacheDir = new File(baseDir, "httpResponses");
            cache = new Cache(cacheDir, 10 * 1024 * 1024);
        } catch (Exception e) {
            //some code to log the exception
            Log.e("Retrofit", "Could not create http cache", e);
            cache = null;
        }


        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // The header interceptor is added before the logging one; application interceptors run in
        // insertion order, so the logged request already carries the added headers.
        httpClient.interceptors().add(interceptor);
        httpClient.addInterceptor(httpLoggingInterceptor);
        // Connect and read each time out after 5 seconds.
        httpClient.connectTimeout(5000, TimeUnit.MILLISECONDS);
        httpClient.readTimeout(5000, TimeUnit.MILLISECONDS);

        httpClient.cache(cache);
        OkHttpClient client = httpClient.build();


        // The base URL is read from Session at build time; a later change takes effect only when
        // this runs again, as reset does.
        networkAdapter = new Retrofit.Builder()
                .baseUrl(Session.getInstance().getClockURL())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    /**
     * Stores the listener, then starts the connect task; the listener is called from the connect
     * callback after the socket is stored, on success or failure.
     */
    public void setUpTCPSocketClient(ConnectCallback listener, SocketEnvironment socketEnvironment) {
        Log.e(TAG, "setUpTCPSocketClient: address:" + socketEnvironment.getAddress() + "   port:" + socketEnvironment.getPort());
        PefaApplication.connectionListener = listener;
        new ConnectToSocketTask().execute(socketEnvironment);
    }

    /**
     * On failure returns at once and leaves any earlier socket in place; on success stores the
     * socket and attaches the read and end callbacks.
     */
    private static void handleConnectCompleted(Exception ex, final AsyncSocket socket) {
        if (ex != null) return;

        Log.i(TAG, "Connected");

        PefaApplication.socket = socket;
        socket.setDataCallback(new DataCallback() {
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                byte[] bytes = bb.getAllByteArray();
                String s = null;
                try {
                    // ISO-8859-1 maps each byte to exactly one char, so a chunk boundary never
                    // splits a character.
                    s = new String(bytes, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Received Message " + s);
                if (s != null) {
                    // Appending before extraction lets a frame that arrived in pieces complete
                    // here; an unfinished tail stays for the next chunk.
                    dataBuffer = dataBuffer.concat(s);
                    attemptExtractMessageFromDataBuffer();
                }
            }
        });


        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.i(TAG, "Connection ended");
                // ex is null when the server closed the connection
                Session.getInstance().addLog("Socket connection ended: " + (ex != null ? ex.getMessage() : "closed by the server"));
                // Listeners learn of the drop only through this event; the static socket field
                // keeps its value.
                EventBus.getDefault().post(new ConnectionEvent(ConnectionEvent.ConnectionStatus.CONNECTION_ENDED));
            }
        });
    }

    /**
     * Only starts the asynchronous connect: doInBackground returns null at once, and the outcome
     * arrives later on AsyncServer's callback.
     */
    private static class ConnectToSocketTask extends AsyncTask<SocketEnvironment, Void, Exception> {
        @Override
        protected Exception doInBackground(final SocketEnvironment... socketEnvironments) {
            AsyncServer.getDefault().connectSocket(new InetSocketAddress(socketEnvironments[0].getAddress(), socketEnvironments[0].getPort()), (ex, socket) -> {
                // Runs first so the socket is stored and its callbacks attached before the
                // listener is told, letting the listener send right away.
                handleConnectCompleted(ex, socket);
                if (ex != null) {
                    Session.getInstance().addLog("Error connecting to socket: ".concat(ex.getMessage()));
                } else {
                    Session.getInstance().addLog(String.format(Locale.ROOT, "Connected to socket: %s %d", socketEnvironments[0].getAddress(), socketEnvironments[0].getPort()));
                }

                connectionListener.onConnectCompleted(ex, socket);
            });
            return null;
        }
    }


    /**
     * Returns before anything is written; whether the send worked shows only in the log.
     */
    public static void sendTcpMessage(final String message) {
        Session.getInstance().addLog("Sending Message: ".concat(message));
        new SendTCPMessageTask().execute(message);
    }

    private static class SendTCPMessageTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(final String... messages) {
            // socket is null before the first successful connect and after reset(). The message is
            // then only logged and dropped. It is read once, as reset() may clear it meanwhile.
            final AsyncSocket target = socket;
            if (target == null) {
                Log.i(TAG, "Failed to write message: " + messages[0]);
                Session.getInstance().addLog("Failed to Send Message: ".concat(messages[0]));
                return null;
            }
            // Bytes come from the platform default charset; the callback reports failure or
            // success of the whole write.
            Util.writeAll(target, messages[0].getBytes(), ex -> {
                if (ex != null) {
                    ex.printStackTrace();
                    Log.i(TAG, "Failed to write message: " + messages[0]);
                    Session.getInstance().addLog("Failed to Send Message: ".concat(messages[0]));
                } else {
                    Log.i(TAG, "Wrote message: " + messages[0]);
                    Session.getInstance().addLog("Sent Message: ".concat(messages[0]));
                }
            });
            return null;
        }
    }

    /**
     * Pulls every complete frame out of dataBuffer: the text between a '{' and the next '}' after
     * it, braces dropped. Example: buffer "{AA|1|r}{CR|2" passes "AA|1|r" to processMessage and
     * leaves "{CR|2", which has no closing brace and waits for more data. Text before a '{' stays
     * until a later frame is cut out, when the substring past that frame's '}' drops it.
     */
    private static void attemptExtractMessageFromDataBuffer() {
        int startOfMessageIndex = dataBuffer.indexOf('{');
        int endOfMessageIndex = dataBuffer.indexOf('}', startOfMessageIndex);
        while (startOfMessageIndex != -1 && endOfMessageIndex != -1) {
            String extractedMessage = dataBuffer.substring(startOfMessageIndex + 1, endOfMessageIndex);
            processMessage(extractedMessage);
            //remove processed part of data buffer
            if (endOfMessageIndex + 1 == dataBuffer.length()) {
                dataBuffer = "";
                startOfMessageIndex = -1;
                endOfMessageIndex = -1;
            } else {
                dataBuffer = dataBuffer.substring(endOfMessageIndex + 1, dataBuffer.length());
                startOfMessageIndex = dataBuffer.indexOf('{');
                if (startOfMessageIndex != -1) {
                    // End is refreshed only when a '{' remains; otherwise start is -1 and the loop
                    // exits whatever end holds.
                    endOfMessageIndex = dataBuffer.indexOf('}', startOfMessageIndex);
                }
            }
        }

    }

    /**
     * Splitting with limit -1 keeps trailing empty fields. The last field is taken as routing and
     * removed, and the first two chars of the trimmed first field pick the type. Example:
     * "CR|12|34|R1" gives routing "R1", parts ["CR","12","34"] and type "CR"; "CRX|..." also
     * matches "CR". A frame without '|' leaves no parts and is logged as unknown.
     */
    public static void processMessage(String message) {
        Log.i(TAG, "Message to parse: " + message);
        Session.getInstance().addLog(message);

        String[] messageParts = message.split("\\|", -1);
        String lastMessagePart = messageParts[messageParts.length - 1];
        Routing routing = new Routing(lastMessagePart);
        messageParts = Arrays.copyOf(messageParts, messageParts.length - 1);
        String typeCode = messageParts.length > 0 ? messageParts[0].trim() : "";
        // Catches frames with no fields left or a first field under two characters, which
        // substring(0, 2) could not take.
        if (typeCode.length() < 2) {
            Log.i(TAG, "Unknown message sent to parser: " + message);
            return;
        }
        typeCode = typeCode.substring(0, 2);

        switch (typeCode) {
            case "AA":
                Log.i(TAG, "Parsing AA (Login Answer) Message: " + message);
                EventBus.getDefault().post(new LoginAnswer(messageParts, routing));
                break;

            case "BD":
                Log.i(TAG, "Parsing BD Message: " + message);
                EventBus.getDefault().post(new Buyer(messageParts, routing));
                break;

            // CA, LC, SA and XD all build Channel, told apart only by the Type passed; Channel,
            // like MessageListItem, gets no routing.
            case "CA":
                Log.i(TAG, "Parsing CA Message: " + message);
                EventBus.getDefault().post(new Channel(messageParts, Channel.Type.RUNNING));
                break;

            case "CR":
                Log.i(TAG, "Parsing CR (Clock Run) Message: " + message);
                EventBus.getDefault().post(new ClockData(messageParts, routing));
                break;

            case "EA":
                Log.i(TAG, "Parsing EA (Echo Answer) Message: " + message);
                // The last remaining field is stored in Session as the IP address and stripped
                // before EchoAnswer is built with the receive time in ms. EchoAnswer goes straight
                // to ConnectionManager, not EventBus.
                Session.getInstance().setIpAddress(messageParts[messageParts.length - 1]);
                messageParts = Arrays.copyOf(messageParts, messageParts.length - 1);
                ConnectionManager.getInstance().receivedEchoAnswer(new EchoAnswer(messageParts, System.currentTimeMillis(), routing));
                break;

            case "LA":
                Log.i(TAG, "Parsing LA (CurrentLot Info Current CurrentLot) Message: " + message);
                EventBus.getDefault().post(new CurrentLot(messageParts, routing));
                break;

            case "LB":
                Log.i(TAG, "Parsing LB Message: " + message);
                EventBus.getDefault().post(new LotBox(messageParts, routing));
                break;

            case "LC":
                Log.i(TAG, "Parsing LC (Lot Change) Message: " + message);
                EventBus.getDefault().post(new Channel(messageParts, Channel.Type.NEW_LOT));
                break;

            case "LE":
                Log.i(TAG, "Parsing LE (End CurrentLot Info) Message: " + message);
                EventBus.getDefault().post(new ReceivedUpcomingVessels(messageParts, routing));
                break;

            case "LI":
                Log.i(TAG, "Parsing LI (Lot Info Upcoming Lot) Message: " + message);
                EventBus.getDefault().post(new UpcomingLot(messageParts, routing));
                break;

            case "ML":
                Log.i(TAG, "Parsing ML Message: " + message);
                EventBus.getDefault().post(new MessageListItem(messageParts));
                break;

            case "MM":
                Log.i(TAG, "Parsing MM Message: " + message);
                EventBus.getDefault().post(new AuctionMasterMessage(messageParts, routing));
                break;

            case "S1":
                Log.i(TAG, "Parsing S1 Message: " + message);
                EventBus.getDefault().post(new StopClockData(messageParts, routing));
                break;

            case "S3":
                Log.i(TAG, "Parsing S3 Message: " + message);
                EventBus.getDefault().post(new TransactionDecision(messageParts, routing));
                break;

            case "SA":
                Log.i(TAG, "Parsing SA Message: " + message);
                EventBus.getDefault().post(new Channel(messageParts, Channel.Type.STOPPED));
                break;

            case "TR":
                Log.i(TAG, "Parsing TR Message: " + message);
                EventBus.getDefault().post(new TransactionRegistered(messageParts, routing));
                break;

            case "XA":
                Log.i(TAG, "Parsing XA (Channel Request) Message: " + message);
                EventBus.getDefault().post(new ReceivedChannels(messageParts, routing));
                break;

            case "XC":
                Log.i(TAG, "Parsing XC (Channel Select Confirm) Message: " + message);
                // Routing is built from the remaining fields here, not from the routing taken off
                // the last field.
                EventBus.getDefault().post(new Routing(messageParts));
                break;

            case "XD":
                Log.i(TAG, "Parsing XD Message: " + message);
                EventBus.getDefault().post(new Channel(messageParts, Channel.Type.CHANGED_CHANNEL));
                break;

            default:
                Log.i(TAG, "Unknown message sent to parser: " + message);
                break;
        }
    }

    // cache lifetime of one day, in seconds
    Interceptor interceptor = chain -> {
        Request request = chain.request();
        Request newRequest;
        // Online requests accept a cached response up to one day old. Offline ones use the cache
        // only and accept entries up to a day stale, so no network call is made and OkHttp answers
        // 504 when nothing is cached.
        if (isOnline())
            newRequest = request.newBuilder()
                    .addHeader("Cache-Control", "public, max-age=" + 86400)
                    .addHeader("Content-Type", "application/json")

                    .build();
        else
            newRequest = request.newBuilder()
                    .addHeader("Cache-Control", "public, only-if-cached, max-stale=" + 86400)
                    .addHeader("Content-Type", "application/json")

                    .build();

        return chain.proceed(newRequest);
    };



    /**
     * True when an active network is connected or connecting; a null ConnectivityManager or no
     * active network gives false.
     */
    public boolean isOnline() {
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends previousLog, if given, to the private log file. If Session has entries, each is then
     * written after a newline and followed by a [[[dd-MM-yyyy]]] marker for today. Example:
     * entries "a" and "b" write "\na\nb[[[<today>]]]", so each marker closes the block before it.
     * Session logs are cleared only after a successful write; on IOException they stay for the
     * next call.
     */
    private void writeToLogFile(String previousLog) {
        StringBuilder currentsession = new StringBuilder();

        List<String> sessionLogs = Session.getInstance().getLogs();
        for (String sl : sessionLogs) {
            currentsession.append("\n");
            currentsession.append(sl);
        }

        SimpleDateFormat sdf;
        // Locale.ROOT keeps the marker format independent of the device locale, matching the
        // parser in cleanLogFile.
        sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        Date currentTime = new Date();
        String dateTime = sdf.format(currentTime);
        Log.e("WriteToLogFile", "Current time after formatting => " + dateTime);


        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("PefaAuctionClockLogs.txt", Context.MODE_APPEND));
            outputStreamWriter.write(String.format("%s%s", previousLog == null ? "" : previousLog, Session.getInstance().getLogs().size() > 0 ? String.format("%s[[[%s]]]", currentsession, dateTime) : ""));
            outputStreamWriter.close();
            Session.getInstance().setLogs(new ArrayList<>());
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns the whole file joined without line breaks, as readLine strips them and nothing adds
     * them back; returns "" when the file is missing or unreadable.
     */
    public String readLogFile() {
        String ret = "";

        try {
            InputStream inputStream = openFileInput("PefaAuctionClockLogs.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        return ret;

    }
    /**
     * Drops whole blocks from the front while their closing marker is at least two days old, then
     * rewrites the rest. Markers parse to midnight and TimeUnit.convert truncates. A block marked
     * two calendar days ago, checked at 10:00, is 58 hours old (2 days) and goes. One marked
     * yesterday is at most 47 hours old (1 day) and stays.
     */
    private void cleanLogFile() {
        DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        Date currentDate = new Date();


        String currentText = readLogFile();

        int startIndex = currentText.indexOf("[[[");
        int endIndex = currentText.indexOf("]]]", startIndex);
        while (startIndex != -1 && endIndex != -1) {

            try {
                Date older = sdf.parse(currentText.substring(startIndex + 3, endIndex));
                long diff = currentDate.getTime() - older.getTime();
                long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                Log.e(TAG, "cleanLogFile: days: " + days);
                // Blocks are checked oldest first and the walk stops at the first young one; an
                // unparsable marker also stops it, keeping everything from there on.
                if (days >= 2) {
                    currentText = currentText.substring(endIndex + 3, currentText.length());
                } else {
                    break;
                }
                startIndex = currentText.indexOf("[[[");
                endIndex = currentText.indexOf("]]]", startIndex);
            } catch (ParseException e) {
                e.printStackTrace();
                break;
            }
        }

        try {
            // The file is emptied in private mode before writeToLogFile appends the kept text, so
            // together they replace the file; any pending Session entries follow the kept text.
            OutputStreamWriter truncatingWriter = new OutputStreamWriter(openFileOutput("PefaAuctionClockLogs.txt", MODE_PRIVATE));
            truncatingWriter.write("");
            truncatingWriter.close();
            writeToLogFile(currentText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the static socket state and rebuilds Retrofit. A new connection needs
     * setUpTCPSocketClient again, and messages sent before then are dropped.
     */
    public void reset() {
        networkAdapter = null;
        socket = null;
        dataBuffer = "";
        connectionListener = null;
        setUpRetrofit();
    }

    /**
     * Counts activities between onStart and onStop. Android starts the next activity before
     * stopping the previous one, so moving between screens never brings the count to zero.
     */
    private class ApplicationLifecycleTracker implements ActivityLifecycleCallbacks {

        private int numStarted = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            if (numStarted == 0) {
                Log.e(TAG, "onActivityStarted: app went to foreground");
                Session.getInstance().addLog("app went to foreground");

                // Checked before the increment, so only the 0 to 1 step counts as coming to the
                // foreground.
                ConnectionManager.getInstance().stopDisconnectionTimer();
            }

            numStarted++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            numStarted--;

            // Going to the background starts the timer. Session logs are flushed before
            // cleanLogFile, so the current session is on disk and Session is empty when the file
            // is rewritten.
            if (numStarted == 0) {
                Log.e(TAG, "onActivityStopped: app went to background");
                Session.getInstance().addLog("app went to background");
                ConnectionManager.getInstance().startDisconnectionTimer();
                writeToLogFile(null);
                cleanLogFile();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }


        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

    }


}
