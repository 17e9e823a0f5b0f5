/*
 * Downloads the clock parameters defined for a login through a POST to the clock URL plus
 * "GetClockParametersDefinedByLoginId". The reply is decoded into ClockParameterData. A
 * hand-formatted text body carries the login, type, language and last-download time, each escaped.
 * The request is logged, then enqueued, and the callback routes the outcome to the listener.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.ClockParameterData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetClockParametersRequest {

    public interface GetClockParameterDataRequestListener {
        void onGetClockParameterDataFinished(ClockParameterData response);
        void onGetClockParameterDataFailed(String error);
    }

    /**
     * Fetches the parameters asynchronously, and no Call is returned, so it cannot be cancelled.
     * Exactly one listener method runs per request.
     */
    public void getClockParameterData(final GetClockParameterDataRequestListener getClockParameterDataRequestListener, String username, String type, String language, String dateTime) {

        // "%%" writes a literal "%" for Section. For login "abc", type "T", language "nl" and date
        // "d" this gives {LoginId: 'abc', Type: 'T', Section: '%', Lancode: 'nl',
        // DateTimeLastDownload: 'd'}.
        String bodyText = String.format("{LoginId: '%s', Type: '%s', Section: '%%', Lancode: '%s', DateTimeLastDownload: '%s'}", escapeJsonValue(username), escapeJsonValue(type), escapeJsonValue(language), escapeJsonValue(dateTime));
        // MediaType.parse("text") sets the body's content type to the bare "text" value rather
        // than a JSON type.
        RequestBody body = RequestBody.create(MediaType.parse("text"), bodyText);

        Call<ClockParameterData> call = PefaApplication.networkAdapter.create(GetClockParameterDataApiInterface.class).getClockParameterData(Session.getInstance().getClockURL().concat("GetClockParametersDefinedByLoginId"), body);
        // The body is logged unmasked because it carries no password.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), bodyText));

        call.enqueue(new Callback<ClockParameterData>() {
            @Override
            public void onResponse(Call<ClockParameterData> call, Response<ClockParameterData> response) {
                // A 2xx reply is success, and the ClockParameterData passed on may be null.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());

                    Session.getInstance().addLog("GetClockParameterDataRequest successful");
                    getClockParameterDataRequestListener.onGetClockParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());

                    Session.getInstance().addLog("GetClockParameterDataRequest failed: " + response.message());
                    // Error bodies are turned into text by Utilities.errorText before they reach
                    // the listener.
                    getClockParameterDataRequestListener.onGetClockParameterDataFailed(Utilities.errorText(response.errorBody()));
                }


            }

            @Override
            public void onFailure(Call<ClockParameterData> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());

                Session.getInstance().addLog("GetClockParameterDataRequest failed: " + t.getMessage());
                // Transport or conversion failures hand over the localized message, which may be
                // null.
                getClockParameterDataRequestListener.onGetClockParameterDataFailed(t.getLocalizedMessage());
            }
        });
    }

    private interface GetClockParameterDataApiInterface {
        @POST
        Call<ClockParameterData> getClockParameterData(@Url String url, @Body RequestBody body);
    }
}
