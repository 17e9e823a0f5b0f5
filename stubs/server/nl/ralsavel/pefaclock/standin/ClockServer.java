// Stand-in for the auction's clock server (TCP), for tests and the app's start here; see the class comment.
package nl.ralsavel.pefaclock.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nl.ralsavel.pefaclock.standin.State.Box;
import nl.ralsavel.pefaclock.standin.State.Buyer;
import nl.ralsavel.pefaclock.standin.State.Channel;
import nl.ralsavel.pefaclock.standin.State.Lot;
import nl.ralsavel.pefaclock.standin.State.Transaction;
import nl.ralsavel.pefaclock.standin.State.User;

/**
 * Stand-in for the auction's clock server (the CONCEN TCP service): {..|..} frames, login, channel
 * subscriptions, the clock runs of every channel, stop decisions and transactions. All frame handling and
 * timer work runs under the lock of this object.
 */
public class ClockServer {

    /** One connected app. */
    public class Client {
        public final String id;
        public volatile String login;
        public volatile boolean loggedIn, demo;
        /** "A" active or "P" passive, from UM. */
        public volatile String mode = "A";
        /** The echo statistics of the EX the app sent when it left, or null. */
        public volatile String exit;
        /** Clock number to channel number. */
        public final Map<Integer, Integer> clocks = new ConcurrentHashMap<>();
        final Socket socket;
        private boolean barSent;

        Client(String id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void send(String frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        int clockOf(int channel) {
            for (Map.Entry<Integer, Integer> e : clocks.entrySet()) {
                if (e.getValue() == channel) return e.getKey();
            }
            return -1;
        }

        User user() {
            return login == null ? null : state.users.get(login);
        }

        void close() {
            state.clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static class Stop {
        final Client client;
        final Buyer buyer;
        final float runningTime, price;
        final String runningTimeText;

        Stop(Client client, Buyer buyer, float runningTime, String runningTimeText, float price) {
            this.client = client; this.buyer = buyer; this.runningTime = runningTime;
            this.runningTimeText = runningTimeText; this.price = price;
        }
    }

    /** The clock of one channel. */
    private class Engine {
        final Channel ch;
        int counter;
        boolean open;
        float start, stop, lastSale;
        long startedAt;
        final List<Stop> stops = new ArrayList<>();
        Stop winner;
        ScheduledFuture<?> task;

        Engine(Channel ch) {
            this.ch = ch;
        }

        float step() {
            return STEP_RAW / 100f;
        }

        void schedule(Runnable r, long delayMs) {
            if (task != null) task.cancel(false);
            task = timer.schedule(() -> {
                synchronized (ClockServer.this) {
                    r.run();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }

        /** Starts the next run after the run delay, when someone watches and nothing is going on. */
        void scheduleRun() {
            if (!open && winner == null && ch.currentLot() != null && !subscribers(ch.number).isEmpty()) {
                schedule(() -> {
                    if (!subscribers(ch.number).isEmpty()) startRun();
                }, runDelay);
            }
        }

        void startRun() {
            Lot lot = ch.currentLot();
            if (lot == null) return;
            lot.status = 1;
            counter++;
            open = true;
            winner = null;
            stops.clear();
            start = lastSale > 0 ? Math.min(lot.startPrice, lastSale + 10 * step()) : lot.startPrice;
            stop = lot.minPrice;
            startedAt = System.currentTimeMillis();
            String cr = String.format(Locale.ROOT, "CR|%s|%d|%d|%d|%d|%d|%s|0|%d|%d|%d", price(start), STEP_RAW,
                    stepDelay, startDelay, lot.remaining, lot.restWeight > 0 ? -1 : 0, price(stop), stopDelay,
                    lot.minTaking, counter);
            toSubscribers(ch.number, cr);
            broadcast(String.format(Locale.ROOT, "{CA|%d||%d|#00#}", ch.number, STEP_RAW));
            long steps = Math.round((start - stop) / step());
            schedule(() -> decide(), startDelay * 10L + steps * stepDelay * 10L + stopDelay + 300);
        }

        void onStop(Client client, String[] p) {
            if (!open || p.length < 11 || !p[10].trim().equals("1") || !p[6].trim().equals(String.valueOf(counter))) return;
            Buyer buyer = state.buyers.get(Integer.valueOf(p[4].trim()));
            User user = client.user();
            if (buyer == null || user == null || !user.buyers.contains(buyer.number) || !buyer.mayBuyOn(ch.code)
                    || !client.mode.equals("A")) return;
            float runningTime = Float.parseFloat(p[2].trim());
            long ticks = (long) Math.floor(runningTime * 10 / (stepDelay * 10));
            float price = Math.max(stop, start - ticks * step());
            float sent = Float.parseFloat(p[1].trim().replace(',', '.'));
            long elapsed = System.currentTimeMillis() - startedAt - startDelay * 10L;
            if (runningTime < 0 || Math.abs(sent - price) > step() + 0.001f || runningTime * 10 > elapsed + 1000) return;
            stops.add(new Stop(client, buyer, runningTime, p[2].trim(), price));
            if (stops.size() == 1) {
                for (Client c : subscribers(ch.number)) {
                    if (c != client) {
                        c.send(frame(String.format(Locale.ROOT, "S1|%s|%s", price(price), p[2].trim()), ch.number, c.clockOf(ch.number)));
                    }
                }
                schedule(this::decide, decisionDelay);
            }
        }

        /** Ends the run: the earliest valid stop wins; without one the lot goes unsold. */
        void decide() {
            if (!open) return;
            open = false;
            Lot lot = ch.currentLot();
            for (Stop s : stops) {
                if (winner == null || s.runningTime < winner.runningTime) winner = s;
            }
            if (winner != null) {
                Buyer b = winner.buyer;
                toSubscribers(ch.number, String.format(Locale.ROOT, "S3|%s|%s|%d|%d|0|%d|%s||%s\\%s||%s|%s|N|%d",
                        price(winner.price), winner.runningTimeText, lot.remaining, b.number, timePerTransaction,
                        winner.client.id, b.name, b.country, b.homeAuction, b.location, b.number));
                broadcastStopped(winner.price);
                schedule(() -> decline(), timePerTransaction + 3000L);
                return;
            }
            if (subscribers(ch.number).isEmpty()) return;
            // Nobody bought: MINIMUM when nothing of the lot was sold yet, 10-STOP for the unsold rest.
            boolean partlySold = lastSale > 0;
            toSubscribers(ch.number, String.format(Locale.ROOT, "S3|%s|0|%d|0|0|%d||%s|||%s||N|",
                    price(stop), lot.remaining, timePerTransaction, partlySold ? "T" : "L", ch.code));
            broadcastStopped(stop);
            nextLot();
        }

        void decline() {
            winner = null;
            scheduleRun();
        }

        void onTransaction(Client client, String[] p) {
            Stop w = winner;
            if (w == null || w.client != client || p.length < 6 || !p[4].trim().equals(String.valueOf(counter))
                    || Integer.parseInt(p[1].trim()) != w.buyer.number) return;
            Lot lot = ch.currentLot();
            List<String> trs = new ArrayList<>();
            if (lot.special()) {
                for (String take : p[5].trim().split("/")) {
                    if (!take.isEmpty()) specialTake(lot, w, take, trs);
                }
            } else {
                int boxes = Integer.parseInt(p[2].trim());
                boolean rest = p[3].trim().equals("1") && lot.restWeight > 0;
                float weight = boxes * lot.weightPerBox + (rest ? lot.restWeight : 0);
                boolean valid = boxes <= lot.remaining && (boxes >= Math.min(lot.minTaking, lot.remaining) || boxes == 0)
                        && (boxes > 0 || rest) && w.price * weight <= w.buyer.budget;
                if (valid) {
                    Transaction t = state.book(ch, lot, w.buyer, client.login, w.price, boxes, rest, weight);
                    lot.remaining -= boxes;
                    if (rest) lot.restWeight = 0;
                    trs.add(String.format(Locale.ROOT, "TR|%s|%d|%d|%d|%s|", price(w.price), boxes, w.buyer.number,
                            rest ? -1 : 0, details(t, "", "")));
                }
            }
            winner = null;
            if (trs.isEmpty()) {
                scheduleRun();
                return;
            }
            lastSale = w.price;
            for (String tr : trs) toSubscribers(ch.number, tr);
            broadcastStopped(w.price);
            broadcastLot(ch);
            if (lot.remaining <= 0) {
                nextLot();
            } else {
                if (lot.special()) {
                    for (Client c : subscribers(ch.number)) sendLot(c, ch, c.clockOf(ch.number));
                }
                scheduleRun();
            }
        }

        /** "7" buys complete take 7; "12+3+1" buys 3 boxes of take 12 and its rest. */
        private void specialTake(Lot lot, Stop w, String take, List<String> trs) {
            String[] t = take.split("\\+");
            int id = Integer.parseInt(t[0].trim());
            int amount = t.length > 1 ? Integer.parseInt(t[1].trim()) : 0;
            boolean rest = t.length > 2 && t[2].trim().equals("1");
            List<Box> bought = new ArrayList<>();
            for (Box b : lot.boxes) {
                if (b.id != id || b.sold) continue;
                if (t.length == 1 ? b.complete : (b.weight > 0 ? bought.size() < amount : rest)) bought.add(b);
            }
            float weight = 0;
            int pieces = 0;
            for (Box b : bought) {
                weight += b.weight + b.rest;
                if (b.weight > 0) pieces++;
            }
            if (bought.isEmpty() || (t.length > 1 && pieces != amount) || w.price * weight > w.buyer.budget) return;
            for (Box b : bought) b.sold = true;
            boolean restBought = false;
            for (Box b : bought) restBought |= b.weight == 0;
            if (restBought) lot.restWeight = 0;
            lot.remaining -= pieces;
            Transaction tx = state.book(ch, lot, w.buyer, w.client.login, w.price, pieces, restBought, weight);
            trs.add(String.format(Locale.ROOT, "TR|%s|%d|%d|0|%s|", price(w.price), id, w.buyer.number,
                    details(tx, t.length > 1 ? String.valueOf(amount) : "", t.length > 1 ? (restBought ? "1" : "0") : "")));
        }

        void nextLot() {
            Lot done = ch.currentLot();
            if (done != null) done.status = 2;
            ch.current++;
            lastSale = 0;
            Lot lot = ch.currentLot();
            if (lot != null) lot.status = 1;
            for (Client c : subscribers(ch.number)) sendLot(c, ch, c.clockOf(ch.number));
            broadcastLot(ch);
            scheduleRun();
        }

        void broadcastStopped(float price) {
            String[] sa = fields(15);
            sa[0] = "SA";
            sa[1] = String.valueOf(ch.number);
            sa[2] = price(price);
            sa[14] = String.valueOf(STEP_RAW);
            broadcast("{" + String.join("|", sa) + "|#00#}");
        }
    }

    static final int STEP_RAW = 5;
    final State state;
    private final ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-clock-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Engine> engines = new ConcurrentHashMap<>();
    private int nextClientId = 17;
    final long runDelay = Long.getLong("standin.runDelay", 1500);
    final int stepDelay = Integer.getInteger("standin.stepDelay", 10);
    final int startDelay = Integer.getInteger("standin.startDelay", 100);
    final int stopDelay = Integer.getInteger("standin.stopDelay", 500);
    final long decisionDelay = Long.getLong("standin.decisionDelay", 300);
    final int timePerTransaction = Integer.getInteger("standin.timePerTransaction", 15000);

    ClockServer(State state, int port) throws IOException {
        this.state = state;
        for (Channel c : state.channels) engines.put(c.number, new Engine(c));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "standin-clock-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Client c;
                synchronized (this) {
                    c = new Client(String.valueOf(nextClientId++), s);
                    state.clients.add(c);
                }
                Thread t = new Thread(() -> read(c), "standin-client-" + c.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Client c) {
        StringBuilder buf = new StringBuilder();
        char[] chunk = new char[4096];
        try (Reader in = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.append(chunk, 0, n);
                int open, close;
                while ((open = buf.indexOf("{")) >= 0 && (close = buf.indexOf("}", open)) >= 0) {
                    String frame = buf.substring(open + 1, close);
                    buf.delete(0, close + 1);
                    synchronized (this) {
                        handle(c, frame);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // a dropped or garbled connection ends this client
        }
        synchronized (this) {
            c.close();
            // a client that leaves gives up the lot it won and had not booked yet
            for (Engine e : engines.values()) {
                if (e.winner != null && e.winner.client == c) e.decline();
            }
        }
    }

    private void handle(Client c, String frame) {
        String[] parts = frame.split("\\|", -1);
        String routing = parts[parts.length - 1];
        String[] p = Arrays.copyOf(parts, parts.length - 1);
        if (p.length == 0 || p[0].trim().length() < 2) return;
        int clock = clockNumber(routing);
        switch (p[0].trim().substring(0, 2)) {
            case "ER":
                if (state.answerEchoes) {
                    String ea = String.format("{EA%s|1000|3000|3|3|%s|127.0.0.1|#00#}", c.id, c.id);
                    if (state.echoDelayMs > 0) timer.schedule(() -> c.send(ea), state.echoDelayMs, TimeUnit.MILLISECONDS);
                    else c.send(ea);
                }
                break;
            case "UM":
                if (p.length > 1) c.mode = p[1].trim();
                break;
            case "AR":
                login(c, p);
                break;
            case "XL":
                if (c.loggedIn) {
                    StringBuilder xa = new StringBuilder("{XA" + c.id);
                    for (Channel ch : state.channels) {
                        xa.append(String.format("|%d=%s&M=N&C=1&A=%s&S=%s", ch.number, ch.name, ch.code, ch.shortName));
                    }
                    c.send(xa.append("|#00#}").toString());
                }
                break;
            case "XS":
                if (c.loggedIn) subscribe(c, Integer.parseInt(p[1].trim()), clock);
                break;
            case "BI":
                Buyer b = state.buyers.get(Integer.valueOf(p[1].trim()));
                User u = c.user();
                if (b != null && u != null && u.buyers.contains(b.number)) {
                    c.send(frame(String.format(Locale.ROOT, "BD|%d|%s||%s||%.2f|%.2f|%s", b.number, b.name,
                            b.homeAuction, b.budget, b.limit, b.currency), c.clocks.getOrDefault(clock, 0), clock));
                }
                break;
            case "S0":
                Integer ch = c.clocks.get(clock);
                if (ch != null) engines.get(ch).onStop(c, p);
                break;
            case "TC":
                Integer tch = c.clocks.get(clock);
                if (tch != null) engines.get(tch).onTransaction(c, p);
                break;
            case "EX":
                c.exit = p.length > 1 ? p[1].trim() : "";
                c.close();
                break;
            default:
                break;
        }
    }

    private void login(Client c, String[] p) {
        User user = p.length > 8 ? state.users.get(p[1]) : null;
        String error = null;
        if (user == null || !p[2].equals(user.login.equals(" ") ? " " : State.hash(user.login, user.password))) {
            error = "001";
        } else if (!p[8].trim().equals(State.securityCode(c.id, p[2]))) {
            error = "003";
        }
        String[] aa = fields(26);
        aa[0] = "AA" + c.id;
        aa[3] = p.length > 5 ? p[5].trim() : "";
        if (error != null) {
            aa[1] = "1";
            aa[21] = error;
            aa[25] = "0";
        } else {
            c.login = user.login;
            c.demo = user.login.equals(" ");
            c.loggedIn = true;
            StringBuilder perBuyer = new StringBuilder();
            for (int i = 0; i < user.buyers.size() && i < 8; i++) {
                aa[4 + i] = String.valueOf(user.buyers.get(i));
                perBuyer.append(state.buyers.get(user.buyers.get(i)).channels).append(';');
            }
            aa[1] = "0";
            aa[2] = "C";
            aa[12] = "N";
            aa[13] = "N";
            aa[15] = user.login;
            aa[16] = c.mode;
            aa[17] = "C";
            aa[19] = "N";
            aa[20] = state.synchronisedPairs;
            aa[21] = "000";
            aa[22] = perBuyer.toString();
            aa[25] = "3";
        }
        c.send("{" + String.join("|", aa) + "|#00#}");
    }

    private void subscribe(Client c, int channel, int clock) {
        Channel ch = state.channel(channel);
        if (channel == 0 || ch == null) {
            c.clocks.remove(clock);
            c.send(String.format("{XC|0|%d|%d|@00@#%02d#}", clock, channel == 0 ? 0 : 929, clock));
            return;
        }
        int other = c.clockOf(channel);
        if (other > 0) c.clocks.remove(other);
        c.clocks.put(clock, channel);
        c.send(frame(String.format("XC|%d|%d|0", channel, clock), channel, clock));
        sendLot(c, ch, clock);
        if (!c.barSent) {
            c.barSent = true;
            for (Channel x : state.channels) {
                c.send(String.format("{XD|%d|%s|N|%s|1|%s|#00#}", x.number, x.name, x.code, x.shortName));
                c.send(lotChange(x));
            }
        }
        Engine e = engines.get(channel);
        e.scheduleRun();
    }

    /** LA, LB for special lots, LI for the coming lots and LE; or an emptied LA when the queue is done. */
    private void sendLot(Client c, Channel ch, int clock) {
        Lot lot = ch.currentLot();
        if (lot == null) {
            c.send(frame("LA|" + ch.code, ch.number, clock));
            return;
        }
        c.send(frame(lotFrame(ch, lot), ch.number, clock));
        for (Box b : lot.boxes) {
            if (!b.sold) {
                c.send(frame(String.format(Locale.ROOT, "LB|%d|%d|%.1f|%s|%s|%.1f", b.id, b.weight > 0 ? 1 : 0, b.weight,
                        lot.vessel, b.complete ? "Y" : "N", b.rest), ch.number, clock));
            }
        }
        for (int i = ch.current; i < ch.lots.size() && i < ch.current + 6; i++) {
            Lot l = ch.lots.get(i);
            String[] li = fields(27);
            li[0] = "LI";
            li[1] = ch.code;
            li[2] = l.species + l.size;
            li[4] = l.size;
            li[9] = l.quality;
            li[10] = String.valueOf(l.remaining);
            li[12] = String.valueOf(l.lotNumber);
            li[13] = l.vessel;
            li[17] = num(l.remaining * l.weightPerBox + l.restWeight);
            li[21] = l.certificate;
            li[22] = li[23] = li[24] = "0";
            li[25] = String.valueOf(l.supply);
            li[26] = String.valueOf(l.line);
            c.send(frame(String.join("|", li), ch.number, clock));
        }
        Set<String> here = new LinkedHashSet<>(), elsewhere = new LinkedHashSet<>();
        for (Channel x : state.channels) {
            for (int i = x.current; i < x.lots.size(); i++) (x == ch ? here : elsewhere).add(x.lots.get(i).vessel);
        }
        c.send(frame("LE|" + vesselList(here) + "|" + vesselList(elsewhere) + "||", ch.number, clock));
    }

    private static String vesselList(Set<String> vessels) {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (String v : vessels) sb.append(String.format("%04d%s;", i++, v));
        return sb.toString();
    }

    private String lotFrame(Channel ch, Lot lot) {
        String[] la = fields(112);
        la[0] = "LA";
        la[1] = ch.code;
        la[2] = ch.centre;
        la[3] = lot.vessel;
        la[4] = lot.vesselName;
        la[5] = lot.ground;
        la[6] = "3";
        la[9] = lot.species;
        la[10] = lot.size;
        la[11] = lot.form;
        la[12] = lot.processing;
        la[13] = lot.preservation;
        la[14] = lot.method;
        la[15] = lot.quality;
        la[17] = num(lot.weightPerBox);
        la[18] = String.valueOf(lot.minTaking);
        la[21] = String.valueOf(lot.lotNumber);
        la[22] = num(lot.restWeight);
        la[24] = String.valueOf(lot.remaining);
        la[27] = lot.remark;
        la[31] = ch.currency;
        la[35] = lot.species + lot.size;
        la[36] = lot.species + " " + lot.size;
        la[50] = "2";
        la[51] = lot.latin;
        la[52] = lot.area;
        la[53] = "1";
        la[54] = "kg";
        // trend: the last four prices of this species on the channel, and of this species and quality
        List<Transaction> same = new ArrayList<>(), sameQuality = new ArrayList<>();
        for (Transaction t : state.transactionsOn(ch.code)) {
            if (t.species.equals(lot.species)) {
                same.add(t);
                if (t.quality.equals(lot.quality)) sameQuality.add(t);
            }
        }
        la[33] = same.isEmpty() ? "0" : price(same.get(same.size() - 1).price);
        la[43] = sameQuality.isEmpty() ? "0" : price(sameQuality.get(sameQuality.size() - 1).price);
        for (int i = 0; i < 4; i++) {
            Transaction t = i < same.size() ? same.get(same.size() - 1 - i) : null;
            Transaction q = i < sameQuality.size() ? sameQuality.get(sameQuality.size() - 1 - i) : null;
            la[71 - i] = t == null ? "0" : price(t.price);
            la[81 - i] = t == null ? "" : t.vessel;
            la[76 - i] = q == null ? "0" : price(q.price);
            la[86 - i] = q == null ? "" : q.vessel;
        }
        float speciesLeft = 0, speciesTotal = 0;
        int boxesLeft = 0, boxesTotal = 0;
        for (int i = 0; i < ch.lots.size(); i++) {
            Lot l = ch.lots.get(i);
            float left = i < ch.current ? 0 : l.remaining * l.weightPerBox + l.restWeight;
            float total = l.special() ? left + soldWeight(l) : l.remaining * l.weightPerBox + l.restWeight + soldWeight(l);
            if (l.species.equals(lot.species)) {
                speciesLeft += left;
                speciesTotal += Math.max(total, left);
            }
            boxesLeft += i < ch.current ? 0 : l.remaining;
            boxesTotal += l.remaining + soldBoxes(l);
        }
        la[88] = num(speciesLeft);
        la[90] = "F0GC1" + (lot.certificate.isEmpty() ? "R" : "G") + "D2G";
        la[92] = lot.certificate;
        la[95] = la[96] = la[97] = "0";
        la[103] = ch.colour;
        la[104] = String.valueOf(lot.supply);
        la[105] = String.valueOf(lot.line);
        la[106] = num(speciesLeft);
        la[107] = num(Math.max(speciesTotal, 1));
        la[108] = String.valueOf(boxesLeft);
        la[109] = String.valueOf(Math.max(boxesTotal, 1));
        la[110] = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        la[111] = "0";
        return String.join("|", la);
    }

    private float soldWeight(Lot lot) {
        float w = 0;
        for (Transaction t : state.transactions) {
            if (t.auction.equals(lot.auction) && t.supply == lot.supply && t.line == lot.line) w += t.weight;
        }
        return w;
    }

    private int soldBoxes(Lot lot) {
        int n = 0;
        for (Transaction t : state.transactions) {
            if (t.auction.equals(lot.auction) && t.supply == lot.supply && t.line == lot.line) n += t.boxes;
        }
        return n;
    }

    /** LC for the auction bar (31 fields). */
    private String lotChange(Channel ch) {
        Lot lot = ch.currentLot();
        String[] lc = fields(31);
        lc[0] = "LC";
        lc[1] = String.valueOf(ch.number);
        lc[2] = ch.code;
        lc[6] = ch.currency;
        lc[16] = "1";
        lc[17] = lc[18] = lc[19] = lc[25] = lc[27] = lc[29] = lc[30] = "0";
        lc[26] = lc[28] = "1";
        if (lot != null) {
            lc[4] = lot.vessel;
            lc[7] = lot.species;
            lc[8] = lot.size;
            lc[13] = lot.quality;
            lc[15] = "kg";
            lc[17] = num(lot.weightPerBox);
            lc[18] = num(lot.restWeight);
            lc[19] = String.valueOf(lot.remaining);
            int left = 0, total = 0, speciesLeft = 0, speciesTotal = 0;
            for (int i = 0; i < ch.lots.size(); i++) {
                Lot l = ch.lots.get(i);
                int n = i < ch.current ? 0 : l.remaining;
                int all = l.remaining + soldBoxes(l);
                left += n;
                total += all;
                if (l.species.equals(lot.species)) {
                    speciesLeft += n;
                    speciesTotal += all;
                }
            }
            lc[25] = String.valueOf(speciesLeft);
            lc[26] = String.valueOf(Math.max(speciesTotal, 1));
            lc[27] = String.valueOf(left);
            lc[28] = String.valueOf(Math.max(total, 1));
            lc[29] = String.valueOf(lot.supply);
            lc[30] = String.valueOf(lot.line);
        }
        return "{" + String.join("|", lc) + "|#00#}";
    }

    private void broadcastLot(Channel ch) {
        broadcast(lotChange(ch));
    }

    private String details(Transaction t, String specialBoxes, String specialRest) {
        String[] d = fields(22);
        d[0] = t.auction;
        d[1] = String.valueOf(t.supply);
        d[2] = String.valueOf(t.line);
        d[3] = String.valueOf(t.lotNumber);
        d[4] = String.valueOf(t.number);
        d[5] = String.valueOf(t.boxes);
        d[6] = num(t.weight);
        d[7] = price(t.price);
        d[8] = String.valueOf(t.buyer);
        d[9] = t.vessel;
        d[10] = t.species;
        d[11] = t.size;
        d[12] = t.quality;
        d[13] = t.currency;
        d[14] = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(t.time));
        d[15] = t.login;
        d[16] = specialBoxes;
        d[17] = specialRest;
        d[18] = d[19] = d[20] = "0";
        d[21] = t.buyerName;
        return String.join(";", d);
    }

    private List<Client> subscribers(int channel) {
        List<Client> list = new ArrayList<>();
        for (Client c : state.clients) {
            if (c.clocks.containsValue(channel)) list.add(c);
        }
        return list;
    }

    private void toSubscribers(int channel, String body) {
        for (Client c : subscribers(channel)) c.send(frame(body, channel, c.clockOf(channel)));
    }

    private void broadcast(String frame) {
        for (Client c : state.clients) {
            if (c.loggedIn) c.send(frame);
        }
    }

    // ---- hooks for tests and manual runs ----

    /** Sends an ML message of type S to every logged-in client. */
    public synchronized void sendMessage(String auctionCode, String text) {
        Channel ch = state.channel(auctionCode);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        broadcast(String.format("{ML|%s|0|%s|0|%s|S|||||%s|#00#}", auctionCode, time, text, ch == null ? "" : ch.name));
    }

    /** Sends an MM frame (type S, L, T or A) to every clock showing the channel. */
    public synchronized void sendMasterMessage(int channel, String type, String payload) {
        Channel ch = state.channel(channel);
        toSubscribers(channel, String.format("MM|%s|%s|%s", ch == null ? "" : ch.code, payload, type));
    }

    /** Starts a clock run on the channel now (ends an open run first). */
    public synchronized void startRun(int channel) {
        Engine e = engines.get(channel);
        e.open = false;
        e.winner = null;
        e.startRun();
    }

    // ---- helpers ----

    static int clockNumber(String routing) {
        int a = routing.indexOf('#'), b = routing.indexOf('#', a + 1);
        return a >= 0 && b > a ? Integer.parseInt(routing.substring(a + 1, b).trim()) : 0;
    }

    static String frame(String body, int channel, int clock) {
        return String.format("{%s|@%02d@#%02d#}", body, channel, clock);
    }

    static String[] fields(int n) {
        String[] f = new String[n];
        Arrays.fill(f, "");
        return f;
    }

    static String price(float p) {
        return String.format(Locale.ROOT, "%.2f", p);
    }

    static String num(float f) {
        return String.format(Locale.ROOT, "%.1f", f);
    }

    void close() throws IOException {
        server.close();
        timer.shutdownNow();
    }
}
