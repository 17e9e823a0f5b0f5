/*
 * Builds a request body naming a login, parameter type, language and last-download time, posts it
 * asynchronously to the GetClockParametersDefinedByLoginId endpoint under the session's clock URL,
 * and hands the parsed DynamicTranslationParameterData back through a listener. The static
 * Retrofit networkAdapter turns the private API interface into a client. Session supplies the base
 * URL and collects a log line before sending and after each outcome. Per call, one of the two
 * listener methods runs: the finished one for a 2xx reply, the failed one for an error status or a
 * transport or parsing failure.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.DynamicTranslationParameterData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetDynamicTranslationParametersRequest {

    /**
     * Returns as soon as the call is queued. The result reaches the caller only through the
     * listener, which the anonymous callback holds until the reply comes back.
     */
    public void getDynamicTranslationParameterData(final GetDynamicTranslationParameterDataRequestListener dynamicTranslationParametersListener, String username, String type, String locale, String formattedDateTime) {
        // "%%" yields a literal "%" for Section. Values go in between single quotes, escaped.
        String message = String.format("{LoginId: '%s', Type: '%s', Section: '%%', Lancode: '%s', DateTimeLastDownload: '%s'}", escapeJsonValue(username), escapeJsonValue(type), escapeJsonValue(locale), escapeJsonValue(formattedDateTime));
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        GetDynamicTranslationParameterDataApiInterface apiService = PefaApplication.networkAdapter.create(GetDynamicTranslationParameterDataApiInterface.class);

        // concat adds no separator, so the endpoint name is joined straight onto whatever
        // getClockURL returns.
        Call<DynamicTranslationParameterData> call = apiService.getDynamicTranslationParameterData(Session.getInstance().getClockURL().concat("GetClockParametersDefinedByLoginId"), body);
        // call.request() resolves the final URL before queuing, so this log line shows the exact
        // address and body that go out.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), message));

        call.enqueue(new Callback<DynamicTranslationParameterData>() {
            @Override
            public void onResponse(Call<DynamicTranslationParameterData> call, Response<DynamicTranslationParameterData> response) {
                // Retrofit leaves errorBody null for every 2xx status, so this is the success
                // branch. body() can still be null, for instance on a 204 reply, and is passed on
                // unchanged.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("GetDynamicTranslationParameterDataRequest successful");
                    dynamicTranslationParametersListener.onGetDynamicTranslationParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("GetDynamicTranslationParameterDataRequest failed: " + response.message());
                    // Utilities.errorText turns the error body into the text given to the
                    // listener; the status message above reaches only the logs.
                    dynamicTranslationParametersListener.onGetDynamicTranslationParameterDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<DynamicTranslationParameterData> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("GetDynamicTranslationParameterDataRequest failed: " + t.getMessage());
                // Runs when no HTTP response arrived or it could not be converted. The listener
                // gets the throwable's localized message, which may be null.
                dynamicTranslationParametersListener.onGetDynamicTranslationParameterDataFailed(t.getLocalizedMessage());
            }
        });
    }

    public interface GetDynamicTranslationParameterDataRequestListener {
        void onGetDynamicTranslationParameterDataFinished(DynamicTranslationParameterData dynamicTranslationParameterData);
        void onGetDynamicTranslationParameterDataFailed(String errorMessage);
    }

    private interface GetDynamicTranslationParameterDataApiInterface {
        @POST
        Call<DynamicTranslationParameterData> getDynamicTranslationParameterData(@Url String url, @Body RequestBody body);
    }
}
