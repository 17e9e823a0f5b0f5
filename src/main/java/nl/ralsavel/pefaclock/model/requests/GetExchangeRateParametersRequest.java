/*
 * Asks the clock service for exchange-rate parameters. The body names a login, parameter type,
 * language code and last-download time, and goes to GetClockParametersDefinedByLoginId under the
 * session's clock URL. The reply is parsed into ExchangeRateParameterData for the listener. Body
 * and endpoint match the other parameter requests here; only the response type differs. Session
 * logs the outgoing request and each outcome.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.ExchangeRateParameterData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetExchangeRateParametersRequest {

    public void getExchangeRateParameterData(final GetExchangeRateParameterDataRequestListener exchangeRateParametersListener, String username, String type, String locale, String formattedDateTime) {
        // Keys stay unquoted and values sit in single quotes, a looser form than strict JSON. It
        // is sent as a raw RequestBody, so no Retrofit converter touches it.
        String message = String.format("{LoginId: '%s', Type: '%s', Section: '%%', Lancode: '%s', DateTimeLastDownload: '%s'}", escapeJsonValue(username), escapeJsonValue(type), escapeJsonValue(locale), escapeJsonValue(formattedDateTime));
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        // create() builds a fresh client proxy on every call; only the networkAdapter itself is a
        // static field.
        GetExchangeRateParameterDataApiInterface apiService = PefaApplication.networkAdapter.create(GetExchangeRateParameterDataApiInterface.class);

        Call<ExchangeRateParameterData> call = apiService.getExchangeRateParameterData(Session.getInstance().getClockURL().concat("GetClockParametersDefinedByLoginId"), body);
        // The whole body, login id included, is copied into the session log before the request is
        // queued.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), message));

        call.enqueue(new Callback<ExchangeRateParameterData>() {
            @Override
            public void onResponse(Call<ExchangeRateParameterData> call, Response<ExchangeRateParameterData> response) {
                // An errorBody of null marks a 2xx reply. A null body() in that case is still
                // handed to the finished callback, so listeners must cope with null.
                if (response.errorBody() == null) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("GetExchangeRateParameterDataRequest successful");
                    exchangeRateParametersListener.onGetExchangeRateParameterDataFinished(response.body());
                } else {
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("GetExchangeRateParameterDataRequest failed: " + response.message());
                    // For an error status the listener gets the error body as text, while the logs
                    // keep the HTTP status message.
                    exchangeRateParametersListener.onGetExchangeRateParameterDataFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<ExchangeRateParameterData> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("GetExchangeRateParameterDataRequest failed: " + t.getMessage());
                // Network errors, timeouts, cancellation and conversion errors end here with the
                // throwable's localized message.
                exchangeRateParametersListener.onGetExchangeRateParameterDataFailed(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Callers implement this to receive either the parsed data or an error text.
     */
    public interface GetExchangeRateParameterDataRequestListener {
        void onGetExchangeRateParameterDataFinished(ExchangeRateParameterData exchangeRateParameterData);
        void onGetExchangeRateParameterDataFailed(String errorMessage);
    }

    private interface GetExchangeRateParameterDataApiInterface {
        @POST
        Call<ExchangeRateParameterData> getExchangeRateParameterData(@Url String url, @Body RequestBody body);
    }
}
