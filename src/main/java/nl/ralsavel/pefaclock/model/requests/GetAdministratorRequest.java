/*
 * Asks the clock service for administrator data for one login id, through a POST to the clock URL
 * plus "GetAdministrator". The reply is delivered as a GetAdministratorResponse or an error text.
 * The method builds and logs the body, enqueues the call and returns it. Exactly one listener
 * method runs per response or failure, including after cancellation.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.GetAdministratorResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GetAdministratorRequest {

    public interface GetAdministratorRequestListener {
        void onGetAdministratorFinished(GetAdministratorResponse response);
        void onGetAdministratorFailed(String error);
    }

    public Call getAdministrator(final GetAdministratorRequestListener getAdministratorRequestListener, String username) {
        // The body is a hand-formatted object literal with the login id escaped and single-quoted,
        // sent as type "text".
        String bodyText = String.format("{loginid: '%s'}", escapeJsonValue(username));
        RequestBody body = RequestBody.create(MediaType.parse("text"), bodyText);

        Call<GetAdministratorResponse> call = PefaApplication.networkAdapter.create(GetAdministratorApiInterface.class).getAdministrator(Session.getInstance().getClockURL().concat("GetAdministrator"), body);

        // The body holds only the login id, so it is logged in full.
        Session.getInstance().addLog(String.format("Sending request: %s With body: %s", call.request().url().url().toString(), bodyText));

        call.enqueue(new Callback<GetAdministratorResponse>() {
            @Override
            public void onResponse(Call<GetAdministratorResponse> call, Response<GetAdministratorResponse> response) {
                // Success means no error body, so any 2xx status counts, and the response passed
                // on may be null.
                if(response.errorBody() == null)
                {
                    Log.e("TAG", "Response: " + response.body());

                    Session.getInstance().addLog("GetAdministratorRequest successful");
                    getAdministratorRequestListener.onGetAdministratorFinished(response.body());
                }
                else
                {
                    Log.e("TAG", "Error Response: " + response.message());

                    Session.getInstance().addLog("GetAdministratorRequest failed: " + response.message());
                    // For non-2xx replies the listener gets the decoded error body from
                    // Utilities.errorText.
                    getAdministratorRequestListener.onGetAdministratorFailed(Utilities.errorText(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<GetAdministratorResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());

                Session.getInstance().addLog("GetAdministratorRequest failed: " + t.getMessage());
                // Also reached when the returned Call is cancelled, and unlike ExtranetRequest the
                // listener is told about it.
                getAdministratorRequestListener.onGetAdministratorFailed(t.getLocalizedMessage());
            }
        });

        // The caller receives the enqueued call and may cancel it, but must not enqueue it again.
        return call;
    }

    private interface GetAdministratorApiInterface {
        @POST
        Call<GetAdministratorResponse> getAdministrator(@Url String url, @Body RequestBody body);
    }
}
