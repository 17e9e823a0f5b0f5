/*
 * Requests user parameters for a login, type, language and last-download time from
 * GetClockParametersDefinedByLoginId under the session's clock URL, and parses the reply into
 * UserParameterData. Like GetHashRequest, it returns the enqueued Call, so the caller keeps a
 * handle on the request in flight. The outcome is reported once through the listener, and Session
 * logs the request and the result.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.UserParameterData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetUserParametersRequest {

    /**
     * The returned Call is already enqueued: enqueue or execute on it again throws. cancel() makes
     * Retrofit invoke onFailure with an IOException, which reaches onGetUserParameterDataFailed.
     */
    public Call getUserParameterData(final GetUserParameterDataRequestListener userParametersRequestListener, String username, String type, String locale, String formattedDateTime) {
        // Section is fixed to a single "%"; only LoginId, Type, Lancode and DateTimeLastDownload
        // vary per call, each escaped and single-quoted.
        String message = String.format("{LoginId: '%s', Type: '%s', Section: '%%', Lancode: '%s', DateTimeLastDownload: '%s'}", escapeJsonValue(username), escapeJsonValue(type), escapeJsonValue(locale), escapeJsonValue(formattedDateTime));
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        GetUserParameterDataApiInterface apiService = PefaApplication.networkAdapter.create(GetUserParameterDataApiInterface.class);

        // The address is the session's clock URL with the endpoint name appended directly.
        Call<UserParameterData> call = apiService.getUserParameterData(Session.getInstance().getClockURL().concat("GetClockParametersDefinedByLoginId"), body);
        // call.request() builds the final URL before queuing, so the log matches the outgoing
        // request exactly.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), message));

        call.enqueue(new Callback<UserParameterData>() {
            @Override
            public void onResponse(Call<UserParameterData> call, Response<UserParameterData> response) {
                // A null errorBody means a 2xx status. The body, which may be null, is handed to
                // the listener unchanged.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("GetUserParameterDataRequest successful");
                    userParametersRequestListener.onGetUserParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("GetUserParameterDataRequest failed: " + response.message());
                    // On an error status the listener gets the error body as text; the status
                    // message goes only to the logs.
                    userParametersRequestListener.onGetUserParameterDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<UserParameterData> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("GetUserParameterDataRequest failed: " + t.getMessage());
                // Reached on network or conversion errors and after the caller cancels the
                // returned Call.
                userParametersRequestListener.onGetUserParameterDataFailed(t.getLocalizedMessage());
            }
        });

        return call;
    }

    /**
     * Callers implement this to receive the parsed user parameters or an error text.
     */
    public interface GetUserParameterDataRequestListener {
        void onGetUserParameterDataFinished(UserParameterData userParameterData);
        void onGetUserParameterDataFailed(String errorMessage);
    }

    private interface GetUserParameterDataApiInterface {
        @POST
        Call<UserParameterData> getUserParameterData(@Url String url, @Body RequestBody body);
    }
}
