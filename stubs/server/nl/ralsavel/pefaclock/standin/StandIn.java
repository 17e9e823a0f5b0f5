// Stand-in for the auction's servers: starts the clock server and the web services on 127.0.0.1.
package nl.ralsavel.pefaclock.standin;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the auction's servers, for tests and manual runs: one process on 127.0.0.1 with the clock
 * server (TCP, system property standin.tcpPort, default 18081) and the web services and photo store (HTTP,
 * standin.httpPort, default 18080). Clock timing: standin.runDelay (ms), standin.startDelay and
 * standin.stepDelay (10 ms units), standin.stopDelay, standin.decisionDelay and standin.timePerTransaction (ms).
 */
public class StandIn {

    private static StandIn instance;

    private final State state = new State();
    private final ClockServer clock;
    private final WebService web;

    private StandIn(int httpPort, int tcpPort) throws IOException {
        clock = new ClockServer(state, tcpPort);
        web = new WebService(state, httpPort, clock.port());
    }

    /** Starts the stand-in once; later calls return the running one. */
    public static synchronized StandIn start() {
        if (instance == null) {
            try {
                instance = new StandIn(Integer.getInteger("standin.httpPort", 18080), Integer.getInteger("standin.tcpPort", 18081));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /** The clock service URL the app's Session is pointed at (system property pefaclock.clockUrl). */
    public static String clockUrl() {
        return "http://127.0.0.1:" + Integer.getInteger("standin.httpPort", 18080) + "/webservices/2/5/clock.asmx/";
    }

    public State state() {
        return state;
    }

    public int httpPort() {
        return web.port();
    }

    public int tcpPort() {
        return clock.port();
    }

    /** An ML message of type S to every logged-in app. */
    public void sendMessage(String auctionCode, String text) {
        clock.sendMessage(auctionCode, text);
    }

    /** An MM frame (type S, L, T or A) to every clock showing the channel. */
    public void sendMasterMessage(int channel, String type, String payload) {
        clock.sendMasterMessage(channel, type, payload);
    }

    /** Starts a clock run on the channel now. */
    public void startRun(int channel) {
        clock.startRun(channel);
    }

    public static void main(String[] args) throws InterruptedException {
        StandIn s = start();
        System.out.println("stand-in: http " + s.httpPort() + ", tcp " + s.tcpPort() + ", clock URL " + clockUrl());
        Thread.currentThread().join();
    }
}
