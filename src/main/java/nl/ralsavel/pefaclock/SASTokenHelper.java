/*
 * Builds a signed query string granting read access for four hours. Fields are joined with
 * newlines into a string to sign, which is signed with HMAC-SHA256 under the base64-decoded key.
 * The base64 signature is URL-encoded and returned with the other parameters. getHMAC256 picks the
 * Base64 codec by Android version, with getHMAC256PreOreo covering older releases.
 */
package nl.ralsavel.pefaclock;

import android.os.Build;
import android.util.Base64;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SASTokenHelper {

    /**
     * Start is now and expiry four hours later, both in UTC as yyyy-MM-ddTHH:mm:ssZ. The signed
     * string lists account, permissions, services, resource types, start, expiry, an empty field,
     * protocol and version, each followed by a newline.
     */
    public static String getSASToken(String accountName, String key){

        String endpoint = "";

        String operation = "r"; //Read Only
        String services = "bfqt"; //blob, file, queue, table
        String resourceTypes = "co";//container, object

        String protocol = "https";
        String st = "";
        String sv = "2020-02-10";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        st = sdf.format(cal.getTime());

        cal.add(Calendar.HOUR, 4); // 4hr in the future
        String se = sdf.format(cal.getTime());

        String stringToSign = accountName +
                "\n" +
                operation +
                "\n" +
                services +
                "\n" +
                resourceTypes +
                "\n" +
                st +
                "\n" +
                se +
                "\n" +
                endpoint +
                "\n" +
                protocol +
                "\n" +
                sv +
                "\n";

        String sig = getHMAC256(key, stringToSign);

        // Timestamps contain ':' and base64 may contain '+', '/' and '=', so these three values
        // are URL-encoded; the rest are plain letters and digits. Any exception here returns ""
        // instead of a token.
        try {
            st = URLEncoder.encode(st, "UTF-8");
            se = URLEncoder.encode(se, "UTF-8");
            sig = URLEncoder.encode(sig, "UTF-8");


            return "sv=" +
                    sv +
                    "&ss=" +
                    services +
                    "&srt=" +
                    resourceTypes +
                    "&sp=" +
                    operation +
                    "&se=" +
                    se +
                    "&st=" +
                    st +
                    "&spr=" +
                    protocol +
                    "&sig=" +
                    sig;


        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Same HMAC-SHA256 as getHMAC256 but with android.util.Base64; NO_WRAP keeps the output on one
     * line like java.util.Base64. Returns null if the key can't be decoded or signing fails.
     */
    public static String getHMAC256PreOreo(String accountKey, String data) {
        String result = null;
        try {
            // get an hmac_sha256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(Base64.decode(accountKey, Base64.DEFAULT), "HmacSHA256");

            // get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = null;

            mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));

            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String getHMAC256(String key, String data) {
        // java.util.Base64 exists only from API 26 (Oreo), so older devices go through
        // android.util.Base64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String result = null;
            try {
                // get an hmac_sha256 key from the raw key bytes
                SecretKeySpec signingKey = new SecretKeySpec(java.util.Base64.getDecoder().decode(key), "HmacSHA256");

                // get an hmac_sha256 Mac instance and initialize with the signing key
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(signingKey);

                // compute the hmac on input data bytes
                byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));

                // base64-encode the hmac
                result = java.util.Base64.getEncoder().encodeToString(rawHmac);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        } else {
            return getHMAC256PreOreo(key, data);
        }
    }

}
