/*
 * Sends a bid price for a pretake to the SaveBiddedPrice endpoint under the session's clock URL.
 * The auction, supply, line, buyer, price, currency, type, box count, rest-box flag and device are
 * written into a double-quoted JSON body. The parsed SetPretakeResponse, or an error text, comes
 * back through a listener. Formatting uses a fixed locale so the output does not depend on the
 * device language. Before the call is queued, the body is written to both Logcat and the session
 * log, and each outcome is logged as well.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import java.util.Locale;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.SetPretakeResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class SetPretakeRequest {

    /**
     * Returns once the request is queued. %f always writes six decimals after widening the float
     * to double, so 0.1f is sent as 0.100000 and 2.5f as 2.500000, while %d writes plain ASCII
     * digits under Locale.ROOT.
     */
    public void setPretake(final SetPretakeRequestListener setPretakeRequestListener,
                           int pretakeNumber,
                           String auctionCode,
                           int suppliernumber,
                           int linenumber,
                           String username,
                           int buyerbidnumber,
                           float price,
                           String abbreviation,
                           String type,
                           int numberOfBoxes,
                           boolean left,
                           String deviceId) {
        // Locale.ROOT keeps '.' as decimal separator and ASCII digits; under a comma locale such
        // as Dutch, %f would write "1,250000" and break the JSON. Example: price 1.25f gives
        // "price":1.250000, left true gives "restbox":true. supply and buyer are numbers sent as
        // quoted strings; string values are not escaped.
        String message = String.format(Locale.ROOT, "{\"number\":%d, \"auction\":\"%s\", \"supply\":\"%d\", \"linenumber\":%d, \"user\":\"%s\", \"buyer\":\"%d\", \"price\":%f, \"currency\":\"%s\", \"type\":\"%s\", \"numberOfBoxes\":%d, \"restbox\":%b, \"device\":\"%s\"}", pretakeNumber, auctionCode, suppliernumber, linenumber, username, buyerbidnumber, price, abbreviation, type, numberOfBoxes, left, deviceId);
        // Passed as a raw RequestBody, so Retrofit sends the JSON text unchanged without a
        // converter.
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);
        // The full body, username and device id included, goes to Logcat here and to the session
        // log after the call is built.
        Log.e("TAG", "setPretake: " + message);

        SetPretakeApiInterface apiService = PefaApplication.networkAdapter.create(SetPretakeApiInterface.class);

        // SaveBiddedPrice is appended directly to whatever getClockURL returns.
        Call<SetPretakeResponse> call = apiService.setPretake(Session.getInstance().getClockURL().concat("SaveBiddedPrice"), body);
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), message));

        call.enqueue(new Callback<SetPretakeResponse>() {
            @Override
            public void onResponse(Call<SetPretakeResponse> call, Response<SetPretakeResponse> response) {
                // A null errorBody marks a 2xx status. The parsed SetPretakeResponse, possibly
                // null, is forwarded as is.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("setPretakeRequest successful");
                    setPretakeRequestListener.onSetPretakeFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("setPretakeRequest failed: " + response.message());
                    // For an error status the listener gets the error body as text through
                    // Utilities.errorText.
                    setPretakeRequestListener.onSetPretakeFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<SetPretakeResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("setPretakeRequest failed: " + t.getMessage());
                // No HTTP response or a reply that could not be parsed: the listener receives the
                // throwable's localized message.
                setPretakeRequestListener.onSetPretakeFailed(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Callers implement this to learn whether the bid was stored; one method runs per request.
     */
    public interface SetPretakeRequestListener {
        void onSetPretakeFinished(SetPretakeResponse setPretakeResponse);

        void onSetPretakeFailed(String errorMessage);
    }

    private interface SetPretakeApiInterface {
        @POST
        Call<SetPretakeResponse> setPretake(@Url String url, @Body RequestBody body);
    }
}
