/*
 * Removes a bid price entry by number through a POST to the clock URL plus "DeleteBiddedPrice".
 * The outcome goes to a listener as an UpdateClockParameterResponse or an error text. The flow is
 * building a text body, logging it, enqueueing the call, then exactly one listener callback. No
 * Call is returned, so the request cannot be cancelled.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import java.util.Locale;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.UpdateClockParameterResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class DeletePretakeRequest {

    public interface DeletePretakeRequestListener {
        void onDeletePretakeFinished(UpdateClockParameterResponse response);
        void onDeletePretakeFailed(String error);
    }

    public void deletePretake(final DeletePretakeRequestListener deletePretakeRequestListener, int number) {
        // The number is formatted with Locale.ROOT and sent inside quotes: 42 gives {number:'42'}
        // and -5 gives {number:'-5'}. Digits and a sign need no escaping.
        String bodyText = String.format(Locale.ROOT, "{number:'%d'}", Integer.valueOf(number));
        RequestBody body = RequestBody.create(MediaType.parse("text"), bodyText);

        Call<UpdateClockParameterResponse> call = PefaApplication.networkAdapter.create(DeletePretakeApiInterface.class).deletePretake(Session.getInstance().getClockURL().concat("DeleteBiddedPrice"), body);
        // The logged body is exactly the one sent, because nothing secret is in it.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), bodyText));

        call.enqueue(new Callback<UpdateClockParameterResponse>() {
            @Override
            public void onResponse(Call<UpdateClockParameterResponse> call, Response<UpdateClockParameterResponse> response) {
                // Success is judged only by the absence of an error body. The listener may still
                // get a null response object.
                if(response.errorBody() == null)
                {
                    Log.e("TAG", "Response: " + response.body());

                    Session.getInstance().addLog("deletePretakeRequest successful");
                    deletePretakeRequestListener.onDeletePretakeFinished(response.body());
                }
                else
                {
                    Log.e("TAG", "Error Response: " + response.message());

                    Session.getInstance().addLog("deletePretakeRequest failed: " + response.message());
                    // Non-2xx replies pass the error body text from Utilities.errorText rather
                    // than the HTTP status message.
                    deletePretakeRequestListener.onDeletePretakeFailed(Utilities.errorText(response.errorBody()));
                }


            }

            @Override
            public void onFailure(Call<UpdateClockParameterResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());

                Session.getInstance().addLog("deletePretakeRequest failed: " + t.getMessage());
                // Network or conversion failures pass the throwable's localized message, which may
                // be null.
                deletePretakeRequestListener.onDeletePretakeFailed(t.getLocalizedMessage());
            }
        });
    }

    private interface DeletePretakeApiInterface {
        @POST
        Call<UpdateClockParameterResponse> deletePretake(@Url String url, @Body RequestBody body);
    }
}
