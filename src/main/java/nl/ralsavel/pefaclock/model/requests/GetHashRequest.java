/*
 * Sends a login id, password and device id to the GetHash endpoint of the session's clock URL and
 * delivers the parsed GetHashRequestResponse, or an error text, through a listener. Unlike the
 * other requests in this document except the user-parameter one, it returns the enqueued Call, so
 * the caller holds a handle to the request in flight. Session logs the request with the password
 * masked, then each outcome.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.GetHashRequestResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetHashRequest {

    /**
     * The returned Call is already enqueued, so running execute or enqueue on it again throws.
     * Cancelling it makes Retrofit report an IOException through onFailure, which ends in
     * onGetHashDataFailed.
     */
    public Call getHashData(final GetHashDataRequestListener hashParametersListener, String username, String password, String deviceId) {
        // The password is part of the body unmasked; values are escaped and quoted.
        String message = String.format("{loginid: '%s', password: '%s', deviceId: '%s'}", escapeJsonValue(username), escapeJsonValue(password), escapeJsonValue(deviceId));
        // The body is passed as a raw RequestBody, so Retrofit sends it byte for byte without a
        // converter.
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        GetHashDataApiInterface apiService = PefaApplication.networkAdapter.create(GetHashDataApiInterface.class);
        // The endpoint name is appended to the clock URL with no separator added.
        Call<GetHashRequestResponse> call = apiService.getHashData(Session.getInstance().getClockURL().concat("GetHash"), body);
        // The password is masked so it never ends up in the stored log
        Session.getInstance().addLog(String.format("Sending request: %s With params: %s, %s, %s", call.request().url().url().toString(), username, "****", deviceId));

        call.enqueue(new Callback<GetHashRequestResponse>() {
            @Override
            public void onResponse(Call<GetHashRequestResponse> call, Response<GetHashRequestResponse> response) {
                // Any 2xx status leaves errorBody null. The body, possibly null, goes to the
                // listener as is.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("GetHashDataRequest successful");
                    hashParametersListener.onGetHashDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("GetHashDataRequest failed: " + response.message());
                    // The listener gets the server's error body as text; the status message goes
                    // only to the logs.
                    hashParametersListener.onGetHashDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<GetHashRequestResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("GetHashDataRequest failed: " + t.getMessage());
                // Also reached after the caller cancels the returned Call.
                hashParametersListener.onGetHashDataFailed(t.getLocalizedMessage());
            }
        });

        return call;
    }

    /**
     * Callers implement this to receive the parsed reply or an error text.
     */
    public interface GetHashDataRequestListener {
        void onGetHashDataFinished(GetHashRequestResponse hashParameterData);
        void onGetHashDataFailed(String errorMessage);
    }

    private interface GetHashDataApiInterface {
        @POST
        Call<GetHashRequestResponse> getHashData(@Url String url, @Body RequestBody body);
    }
}
