/*
 * Posts a login check to the clock service and reports the decoded ResponseCode or an error text
 * to a listener. The method builds the body, creates the call through the shared networkAdapter,
 * logs the request and enqueues it. The Retrofit callback then picks exactly one listener method
 * per response or failure. No Call is returned, so the request cannot be cancelled once sent.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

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

public class CheckLoginRequest {

    public interface CheckLoginRequestListener {
        void onCheckLoginFinished(ResponseCode responseCode);
        void onCheckLoginFailed(String error);
    }

    public void checkLogin(final CheckLoginRequestListener checkLoginRequestListener, String username,
                           String password, String device, String computerName, String description,
                           String dvtCode, String deviceBrand, String OSVersion) {
        // The body is a hand-formatted object literal with single-quoted, escaped values, sent as
        // type "text" rather than serialized by Gson.
        String bodyText = String.format("{loginid: '%s', password: '%s', deviceId: '%s', computerName: '%s', description: '%s', dvtCode: '%s',  deviceBrand: '%s', OSVersion: '%s'}", escapeJsonValue(username), escapeJsonValue(password), escapeJsonValue(device), escapeJsonValue(computerName), escapeJsonValue(description), escapeJsonValue(dvtCode), escapeJsonValue(deviceBrand), escapeJsonValue(OSVersion));
        RequestBody body = RequestBody.create(MediaType.parse("text"), bodyText);

        // The operation name is appended directly to the clock URL, so that URL must already end
        // with any separator it needs.
        Call<ResponseCode> call = PefaApplication.networkAdapter.create(CheckLoginApiInterface.class).checkLogin(Session.getInstance().getClockURL().concat("CheckLogin"), body);

        // The logged body masks the password
        String logText = String.format("{loginid: '%s', password: '%s', deviceId: '%s', computerName: '%s', description: '%s', dvtCode: '%s',  deviceBrand: '%s', OSVersion: '%s'}", username, "***", device, computerName, description, dvtCode, deviceBrand, OSVersion);
        // call.request() builds the request before it is enqueued, so the log shows the final URL.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), logText));

        call.enqueue(new Callback<ResponseCode>() {
            @Override
            public void onResponse(Call<ResponseCode> call, Response<ResponseCode> response) {
                // Success means the response has no error body, which is the case for HTTP 2xx.
                // Even then the body passed on can be null.
                if(response.errorBody() == null)
                {
                    Log.e("TAG", "Response: " + response.body());

                    Session.getInstance().addLog("CheckLogin successful");
                    checkLoginRequestListener.onCheckLoginFinished(response.body());
                }
                else
                {
                    Log.e("TAG", "Error Response: " + response.message());

                    Session.getInstance().addLog("CheckLogin failed: " + response.message());
                    // The raw error body is turned into a readable message by Utilities.errorText
                    // before it reaches the listener.
                    checkLoginRequestListener.onCheckLoginFailed(Utilities.errorText(response.errorBody()));
                }


            }

            @Override
            public void onFailure(Call<ResponseCode> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());

                Session.getInstance().addLog("CheckLogin failed: " + t.getMessage());
                // Covers transport and conversion failures. The localized message of a Throwable
                // may be null.
                checkLoginRequestListener.onCheckLoginFailed(t.getLocalizedMessage());
            }
        });
    }

    private interface CheckLoginApiInterface {
        @POST
        Call<ResponseCode> checkLogin(@Url String url, @Body RequestBody body);
    }
}
