/*
 * Fetches static translation parameters for a login, type, language and last-download time. It
 * posts the same single-quoted body shape as the other parameter requests to
 * GetClockParametersDefinedByLoginId under the session's clock URL, and parses the reply into
 * StaticTranslationsParameterData. A Retrofit client made from the static networkAdapter queues
 * the call. The listener then receives either the data or an error text, and Session records the
 * request and its outcome.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.StaticTranslationsParameterData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetStaticTranslationsParametersRequest {

    /**
     * Returns once the call is queued and gives no handle back. The listener, held by the
     * anonymous callback, is the only way the result reaches the caller.
     */
    public void getStaticTranslationsParameterData(final GetStaticTranslationsParameterDataRequestListener staticTranslationsParametersListener, String username, String type, String locale, String formattedDateTime) {
        // Example: username "u1", type "L", locale "nl" gives {LoginId: 'u1', Type: 'L',
        // Section: '%', Lancode: 'nl', ...}.
        String message = String.format("{LoginId: '%s', Type: '%s', Section: '%%', Lancode: '%s', DateTimeLastDownload: '%s'}", escapeJsonValue(username), escapeJsonValue(type), escapeJsonValue(locale), escapeJsonValue(formattedDateTime));
        // Because this is a raw RequestBody, Retrofit sends the string as is and no JSON converter
        // reformats it.
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        // create() returns a new proxy for the private interface each time the method runs.
        GetStaticTranslationsParameterDataApiInterface apiService = PefaApplication.networkAdapter.create(GetStaticTranslationsParameterDataApiInterface.class);

        // The endpoint name is concatenated onto getClockURL with nothing in between.
        Call<StaticTranslationsParameterData> call = apiService.getStaticTranslationsParameterData(Session.getInstance().getClockURL().concat("GetClockParametersDefinedByLoginId"), body);
        // The resolved URL and the full body, including login id and last-download time, are
        // written to the session log before sending.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), message));

        call.enqueue(new Callback<StaticTranslationsParameterData>() {
            @Override
            public void onResponse(Call<StaticTranslationsParameterData> call, Response<StaticTranslationsParameterData> response) {
                // Retrofit sets errorBody only for non-2xx statuses, so this branch handles every
                // successful reply. The parsed body may be null and is passed on unchanged.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("GetStaticTranslationsParameterDataRequest successful");
                    staticTranslationsParametersListener.onGetStaticTranslationsParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("GetStaticTranslationsParameterDataRequest failed: " + response.message());
                    // The error body becomes the listener's message through Utilities.errorText,
                    // while the status message stays in the logs.
                    staticTranslationsParametersListener.onGetStaticTranslationsParameterDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<StaticTranslationsParameterData> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("GetStaticTranslationsParameterDataRequest failed: " + t.getMessage());
                // Covers failures with no HTTP response, such as network errors, timeouts,
                // cancellation or a body that could not be parsed.
                staticTranslationsParametersListener.onGetStaticTranslationsParameterDataFailed(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Implemented by callers; one of the two methods is called per request.
     */
    public interface GetStaticTranslationsParameterDataRequestListener {
        void onGetStaticTranslationsParameterDataFinished(StaticTranslationsParameterData staticTranslationsParameterData);
        void onGetStaticTranslationsParameterDataFailed(String errorMessage);
    }

    private interface GetStaticTranslationsParameterDataApiInterface {
        @POST
        Call<StaticTranslationsParameterData> getStaticTranslationsParameterData(@Url String url, @Body RequestBody body);
    }
}
