/*
 * Sends one asynchronous POST asking the clock server to send an SMS verification code for a login
 * and device. getSmsCode escapes its arguments into a single-quoted JSON-like body, targets the
 * session's clock URL plus an endpoint name, writes the request to the session log and enqueues it
 * with Retrofit. The result arrives later through the listener: a parsed SmsRequestResponse on
 * success, or an error text on an HTTP error or transport failure.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.SmsRequestResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class SmsCodeRequest {

    /**
     * Returns at once, and exactly one of the two listener methods is called later from the
     * callback. A null argument is sent as the text null inside quotes, because escapeJsonValue
     * passes null through and String.format prints it as null.
     */
    public void getSmsCode(final GetSmsCodeRequestListener getSmsCodeRequestListener, String loginId, String deviceId, String language) {

        String json = String.format(
                "{" +
                "loginid: '%s', " +
                "deviceId: '%s', " +
                "language: '%s'" +
                "}",
                escapeJsonValue(loginId), escapeJsonValue(deviceId), escapeJsonValue(language));

        RequestBody body = RequestBody.create(MediaType.parse("text"), json);

        Log.e("TAG", "getSmsCode: "+ Session.getInstance().getClockURL());
        // The @Url argument replaces any Retrofit base URL, and concat appends the endpoint name
        // directly, so the clock URL must already end in its separator; a base ending in '/api/'
        // gives '/api/RequestSMSVerificationPersonal'.
        Call<SmsRequestResponse> call = PefaApplication.networkAdapter
                .create(GetSmsCodeApiInterface.class)
                .getSmsCode(Session.getInstance().getClockURL().concat("RequestSMSVerificationPersonal"), body);

        // call.request() builds the request without sending it, so the logged URL is the one
        // enqueue will use.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), json));

        call.enqueue(new Callback<SmsRequestResponse>() {
            @Override
            public void onResponse(Call<SmsRequestResponse> call, Response<SmsRequestResponse> response) {
                // Retrofit sets errorBody only for non-2xx replies, so every 2xx status lands
                // here; body() can still be null, for example for a 204 reply with no content.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("SmsCodeRequest successful");
                    getSmsCodeRequestListener.onGetSmsCodeFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message() );
                    Session.getInstance().addLog("SmsCodeRequest failed: " + response.message());
                    getSmsCodeRequestListener.onGetSmsCodeFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<SmsRequestResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage() );
                Session.getInstance().addLog("SmsCodeRequest failed: " + t.getMessage());
                getSmsCodeRequestListener.onGetSmsCodeFailed(t.getLocalizedMessage());
            }
        });
    }

    static String escapeJsonValue(String value) {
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

    private interface GetSmsCodeApiInterface {
        @POST
        Call<SmsRequestResponse> getSmsCode(@Url String url, @Body RequestBody bodyJson);
    }

    public interface GetSmsCodeRequestListener {
        void onGetSmsCodeFinished(SmsRequestResponse response);

        void onGetSmsCodeFailed(String message);
    }
}
