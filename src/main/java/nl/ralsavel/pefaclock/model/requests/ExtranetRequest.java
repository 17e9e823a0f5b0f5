/*
 * Fetches app-browse data for a login through a POST to the app-browse URL plus
 * "GetAppBrowseMultiClock". Unlike the text-body requests, this body is a small object serialized
 * by the converter using its @SerializedName keys. The returned Call lets the caller cancel. A
 * cancelled call is logged but not reported to the listener, while any other response or failure
 * triggers exactly one listener method.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.ExtranetParameter;
import nl.ralsavel.pefaclock.model.entities.ExtranetResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class ExtranetRequest {

    public interface ExtranetRequestListener {
        void onExtranetFinished(ExtranetResponse response);
        void onExtranetFailed(String error);
    }

    /**
     * The JSON keys come from the annotations, so the field names can change without changing the
     * wire format.
     */
    private class ExtranetRequestBody
    {
        @SerializedName("id")
        private int id;

        @SerializedName("level")
        private int level;

        @SerializedName("loginId")
        private String loginId;

        @SerializedName("params")
        private ArrayList<ExtranetParameter> parameters;

        @SerializedName("culture")
        private String culture;

        /**
         * Stores the parameter list reference as given, without copying it.
         */
        ExtranetRequestBody(int id, int level, String loginId,  ArrayList<ExtranetParameter> parameters, String culture) {
            this.id = id;
            this.level = level;
            this.loginId = loginId;
            this.parameters = parameters;
            this.culture = culture;
        }
    }

    public Call getExtranet(final ExtranetRequestListener getExtranetRequestListener, int id, int level, String loginId, ArrayList<ExtranetParameter> parameters, String culture) {
        ExtranetRequestBody extranetRequestBody = new ExtranetRequestBody(id, level, loginId, parameters, culture);

        Call<ExtranetResponse> call = PefaApplication.networkAdapter.create(ExtranetApiInterface.class).getExtranet(Session.getInstance().getAppBrowseURL().concat("GetAppBrowseMultiClock"), extranetRequestBody);

        // Only the scalar values are logged. The parameter list is left out of the log line.
        Session.getInstance().addLog(String.format(
                Locale.ROOT,
                "Sending request: %s With parameters: id: %d, level: %d, loginId: %s, culture: %s", call.request().url().url().toString(),
                Integer.valueOf(id),
                Integer.valueOf(level),
                loginId,
                culture));
        call.enqueue(new Callback<ExtranetResponse>() {
            @Override
            public void onResponse(Call<ExtranetResponse> call, Response<ExtranetResponse> response) {
                // A 2xx reply is success, and the ExtranetResponse handed on may be null.
                if(response.errorBody() == null)
                {
                    Log.e("TAG", "Response: " + response.body());

                    Session.getInstance().addLog("ExtranetRequest successful");
                    getExtranetRequestListener.onExtranetFinished(response.body());

                }
                else
                {
                    Log.e("TAG", "Error Response: " + response.message());

                    Session.getInstance().addLog("ExtranetRequest failed: " + response.message());
                    getExtranetRequestListener.onExtranetFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<ExtranetResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());

                Session.getInstance().addLog("ExtranetRequest failed: " + t.getMessage());

                // Cancelling through the returned Call ends in onFailure. This check keeps the
                // listener silent in that case, while the log line above is still written.
                if(!call.isCanceled())
                    getExtranetRequestListener.onExtranetFailed(t.getLocalizedMessage());
            }
        });

        // The returned call is already enqueued. Its main use is cancel(), for example when the
        // result is no longer needed.
        return call;
    }

    private interface ExtranetApiInterface
    {
        @POST
        Call<ExtranetResponse> getExtranet(@Url String url, @Body ExtranetRequestBody extranetRequestBody);
    }
}
