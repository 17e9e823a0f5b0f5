/*
 * Requests static name parameters for a login, type, language and last-download time from the
 * GetClockParametersDefinedByLoginId endpoint under the session's clock URL. The reply is parsed
 * into StaticNameParameterData. The call runs asynchronously through a Retrofit client made from
 * the static networkAdapter. Its outcome goes to one of two listener methods, with Session logging
 * the request beforehand and the result afterwards. The method returns nothing, so the caller
 * cannot cancel the request.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.StaticNameParameterData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetStaticNameParametersRequest {

    /**
     * Returns immediately. The listener is captured by the callback and called later, once per
     * request.
     */
    public void getStaticNameParameterData(final GetStaticNameParameterDataRequestListener staticNameParameterListener, String username, String type, String locale, String formattedDateTime) {
        // Section is sent as a literal "%" because "%%" is the format escape. Each value is escaped
        // for the quotes around it.
        String message = String.format("{LoginId: '%s', Type: '%s', Section: '%%', Lancode: '%s', DateTimeLastDownload: '%s'}", escapeJsonValue(username), escapeJsonValue(type), escapeJsonValue(locale), escapeJsonValue(formattedDateTime));
        // The formatted string is sent unchanged as the POST body; Retrofit applies no converter
        // to a RequestBody.
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        GetStaticNameParameterDataApiInterface apiService = PefaApplication.networkAdapter.create(GetStaticNameParameterDataApiInterface.class);

        // The full address is built at call time from the session's clock URL plus the endpoint
        // name, with no separator added by concat.
        Call<StaticNameParameterData> call = apiService.getStaticNameParameterData(Session.getInstance().getClockURL().concat("GetClockParametersDefinedByLoginId"), body);
        // call.request() resolves the URL before queuing, so the logged address and body match
        // what is sent.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), message));

        call.enqueue(new Callback<StaticNameParameterData>() {
            @Override
            public void onResponse(Call<StaticNameParameterData> call, Response<StaticNameParameterData> response) {
                // A null errorBody means a 2xx status. The parsed body is forwarded even when it
                // is null, as on an empty 204 reply.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("GetStaticNameParameterDataRequest successful");
                    staticNameParameterListener.onGetStaticNameParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("GetStaticNameParameterDataRequest failed: " + response.message());
                    // Non-2xx replies pass the error body, turned into text by
                    // Utilities.errorText, to the listener.
                    staticNameParameterListener.onGetStaticNameParameterDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<StaticNameParameterData> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("GetStaticNameParameterDataRequest failed: " + t.getMessage());
                // No HTTP response or a conversion error: the listener receives the throwable's
                // localized message, which can be null.
                staticNameParameterListener.onGetStaticNameParameterDataFailed(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Callback contract; one of its two methods runs per request.
     */
    public interface GetStaticNameParameterDataRequestListener {
        void onGetStaticNameParameterDataFinished(StaticNameParameterData staticNameParameterData);
        void onGetStaticNameParameterDataFailed(String errorMessage);
    }

    private interface GetStaticNameParameterDataApiInterface {
        @POST
        Call<StaticNameParameterData> getStaticNameParameterData(@Url String url, @Body RequestBody body);
    }
}
