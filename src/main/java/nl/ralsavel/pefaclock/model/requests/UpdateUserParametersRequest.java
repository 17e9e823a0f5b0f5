/*
 * Posts one parameter record for a login to the clock server's SetClockParameters endpoint and
 * reports the result asynchronously. updateUserParameterData escapes each argument, fills a
 * single-quoted JSON-like body, logs the target URL and body to the session log, and enqueues the
 * call. The anonymous Callback then logs the outcome and calls exactly one listener method. A
 * private escaper keeps quotes and control characters in the arguments from ending a quoted field
 * early.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.UpdateClockParameterResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class UpdateUserParametersRequest {

    /**
     * Takes up to five values for one section and parameter pair plus a date-time string, all sent
     * as given after escaping; nothing here checks their format. Type is fixed to M and Lancode to
     * *, so every call sends the same values for those two keys.
     */
    public void updateUserParameterData(final UpdateUserParameterDataRequestListener updateUserParameterDataRequestListener, String loginId, String section, String parameter, String value1, String value2, String value3, String value4, String value5, String dateTime) {

        String json = String.format(
                "{" +
                "Loginid: '%s', " +
                "Type: 'M', " +
                "Section: '%s', " +
                "Lancode: '*', " +
                "Parameter: '%s', " +
                "Value1: '%s', " +
                "Value2: '%s', " +
                "Value3: '%s', " +
                "Value4: '%s', " +
                "Value5: '%s', " +
                "DateTime: '%s'" +
                "}",
                escapeJsonValue(loginId), escapeJsonValue(section), escapeJsonValue(parameter),
                escapeJsonValue(value1), escapeJsonValue(value2), escapeJsonValue(value3),
                escapeJsonValue(value4), escapeJsonValue(value5), escapeJsonValue(dateTime));

        RequestBody body = RequestBody.create(MediaType.parse("text"), json);

        // The endpoint URL is the clock URL with SetClockParameters appended directly by concat;
        // @Url makes Retrofit use it in place of its base URL.
        Call<UpdateClockParameterResponse> call = PefaApplication.networkAdapter
                .create(UpdateUserParameterDataApiInterface.class)
                .updateUserParameterData(Session.getInstance().getClockURL().concat("SetClockParameters"), body);

        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), json));

        call.enqueue(new Callback<UpdateClockParameterResponse>() {
            @Override
            public void onResponse(Call<UpdateClockParameterResponse> call, Response<UpdateClockParameterResponse> response) {
                // Non-2xx replies carry an errorBody and go to the failure listener with the text
                // from Utilities.errorText; a 2xx reply passes body() on, which may be null for an
                // empty reply.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("UpdateUserParametersRequest successful");
                    updateUserParameterDataRequestListener.onUpdateUserParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message() );
                    Session.getInstance().addLog("UpdateUserParametersRequest failed: " + response.message());
                    updateUserParameterDataRequestListener.onUpdateUserParameterDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<UpdateClockParameterResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage() );
                Session.getInstance().addLog("UpdateUserParametersRequest failed: " + t.getMessage());
                updateUserParameterDataRequestListener.onUpdateUserParameterDataFailed(t.getLocalizedMessage());
            }
        });
    }

    private static String escapeJsonValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private interface UpdateUserParameterDataApiInterface {
        @POST
        Call<UpdateClockParameterResponse> updateUserParameterData(@Url String url, @Body RequestBody bodyJson);
    }

    public interface UpdateUserParameterDataRequestListener {
        void onUpdateUserParameterDataFinished(UpdateClockParameterResponse response);

        void onUpdateUserParameterDataFailed(String message);
    }
}
