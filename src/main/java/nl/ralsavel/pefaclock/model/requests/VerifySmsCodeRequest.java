/*
 * Posts an SMS verification code together with login and device details to the clock server's
 * VerifySMSCode endpoint and hands the server's ResponseCode to a listener. verifySmsCode escapes
 * all arguments into a single-quoted JSON-like body, writes a copy with the code replaced by ***
 * to the session log, and enqueues the call. Success is any reply without an error body; HTTP
 * errors and transport failures both end in onVerifySmsCodeFailed.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.ResponseCode;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class VerifySmsCodeRequest {

    /**
     * deviceName is sent under the key computerName and deviceType is fixed to AND; each argument
     * is escaped before formatting, and a null one ends up as the text null.
     */
    public void verifySmsCode(final VerifySmsCodeRequestListener verifySmsCodeRequestListener, String loginId, String deviceId, String deviceName, String smsCode, String deviceBrand, String OSVersion) {

        String json = String.format(
                "{" +
                    "loginid: '%s', " +
                    "deviceId: '%s', " +
                    "computerName: '%s', " +
                    "smsCode: '%s', " +
                    "deviceType: 'AND', " +
                    "deviceBrand: '%s', " +
                    "OSVersion: '%s'" +
                "}",
                escapeJsonValue(loginId), escapeJsonValue(deviceId), escapeJsonValue(deviceName),
                escapeJsonValue(smsCode), escapeJsonValue(deviceBrand), escapeJsonValue(OSVersion));

        RequestBody body = RequestBody.create(MediaType.parse("text"), json);

        Call<ResponseCode> call = PefaApplication.networkAdapter
                .create(VerifySmsCodeApiInterface.class)
                .verifySmsCode(Session.getInstance().getClockURL().concat("VerifySMSCode"), body);

        // the verification code is masked in the log
        String logJson = json.replace("smsCode: '" + escapeJsonValue(smsCode) + "'", "smsCode: '***'");
        // The search text is built with the same escapeJsonValue call as the body, so it matches
        // the formatted text exactly, even for a null code, where both sides read null. Only this
        // logged copy is masked; the enqueued body still holds the real code.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), logJson));

        call.enqueue(new Callback<ResponseCode>() {
            @Override
            public void onResponse(Call<ResponseCode> call, Response<ResponseCode> response) {
                // A reply with an error body (non-2xx) reports the server's error text; otherwise
                // body() goes to onVerifySmsCodeFinished and may be null.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("VerifySmsCodeRequest successful");
                    verifySmsCodeRequestListener.onVerifySmsCodeFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message() );
                    Session.getInstance().addLog("VerifySmsCodeRequest failed: " + response.message());
                    verifySmsCodeRequestListener.onVerifySmsCodeFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<ResponseCode> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage() );
                Session.getInstance().addLog("VerifySmsCodeRequest failed: " + t.getMessage());
                verifySmsCodeRequestListener.onVerifySmsCodeFailed(t.getLocalizedMessage());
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

    private interface VerifySmsCodeApiInterface {
        @POST
        Call<ResponseCode> verifySmsCode(@Url String url, @Body RequestBody bodyJson);
    }

    public interface VerifySmsCodeRequestListener {
        void onVerifySmsCodeFinished(ResponseCode response);

        void onVerifySmsCodeFailed(String message);
    }
}
