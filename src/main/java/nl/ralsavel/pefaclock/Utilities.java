package nl.ralsavel.pefaclock;

import android.content.Context;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import nl.ralsavel.pefaclock.model.entities.Buyer;

import okhttp3.ResponseBody;

public class Utilities {

    /**
     * Formats value with exactly the given number of decimals, rounding half up. grouping adds
     * thousand separators. localized takes the decimal and grouping separators from the device
     * locale; without it they are '.' and ','. With both false the result is a plain number such
     * as "1234.50", which is what the server is sent.
     */
    public static String formatFloat(float value, int decimals, boolean grouping, boolean localized) {
        int fractionDigits = Math.max(decimals, 0);
        DecimalFormat format = new DecimalFormat(grouping ? "#,##0" : "0",
                DecimalFormatSymbols.getInstance(localized ? Locale.getDefault() : Locale.ROOT));
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(roundDecimals(value, fractionDigits));
    }

    /**
     * Rounds half up to the given number of decimals, taking value as the decimal it prints as, so
     * 4.365f gives 4.37.
     */
    public static float roundDecimals(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * First character in upper case, the rest in lower case: "KABELJAUW" gives "Kabeljauw".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
    }

    /**
     * Every word starts in upper case and goes on in lower case: "tue 12 mar (3)" gives
     * "Tue 12 Mar (3)". Whitespace is kept as it is.
     */
    public static String toTitleCase(String text) {
        StringBuilder titleCase = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                titleCase.append(c);
            } else if (wordStart) {
                wordStart = false;
                titleCase.append(Character.toTitleCase(c));
            } else {
                titleCase.append(Character.toLowerCase(c));
            }
        }
        return titleCase.toString();
    }

    /**
     * The session's buyers that may buy on the channel with this code: a buyer with a list of
     * allowed channels (from the login answer) when the code is on it, otherwise a buyer allowed on
     * all channels. Empty when the session has no buyers.
     */
    public static ArrayList<Buyer> getAllowedBuyersForChannel(String channelCode) {
        ArrayList<Buyer> allowedBuyers = new ArrayList<>();
        if (Session.getInstance().getBuyers() == null) {
            return allowedBuyers;
        }
        for (Buyer buyer : Session.getInstance().getBuyers()) {
            if (buyer.getAllowedChannels() != null) {
                if (buyer.getAllowedChannels().contains(channelCode)) {
                    allowedBuyers.add(buyer);
                }
            } else if (buyer.isAllChannelsAllowed()) {
                allowedBuyers.add(buyer);
            }
        }
        return allowedBuyers;
    }

    /**
     * The id of this installation, sent to the server as device id. It is a random UUID (hex digits
     * and '-') made on first use and kept in the app's preferences, so it stays the same across
     * calls and restarts.
     */
    public static String getMacAddress(Context context) {
        SecurePreferences preferences = new SecurePreferences(context.getApplicationContext(),
                Constants.PEFA_PREFERENCES, Constants.PEFA_PREFERENCES_KEY, true);
        String uniqueId = preferences.getString(Constants.UNIQUE_ID);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            preferences.put(Constants.UNIQUE_ID, uniqueId);
        }
        return uniqueId;
    }

    /**
     * The text of an error reply's body, as the listeners' failure methods are given it; if the
     * body can't be read, the reason why.
     */
    public static String errorText(ResponseBody errorBody) {
        try {
            return errorBody.string();
        } catch (IOException e) {
            return e.getLocalizedMessage();
        }
    }
}
