/*
 * Asks the clock service to start a password reset for a mail address or number. It uses a GET to
 * the clock URL plus "CreateUserPasswordReset", with that value sent as the "username" query
 * parameter. The reply body is delivered as a String to one of two listener methods. The already
 * enqueued Call is returned so the caller can cancel it.
 */
package nl.ralsavel.pefaclock.model.requests;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class CreateUserPasswordResetRequest {

    public interface CreateUserPasswordResetRequestListener {
        void onCreateUserPasswordResetFinished(String response);
        void onCreateUserPasswordResetFailed(String error);
    }

    public Call createUserPasswordReset(final CreateUserPasswordResetRequestListener createUserPasswordResetRequestListener, String mailOrNumber, String companyCode, String deviceId) {
        Call<String> call = PefaApplication.networkAdapter.create(CreateUserPasswordResetApiInterface.class).createUserPasswordReset(Session.getInstance().getClockURL().concat("CreateUserPasswordReset"), mailOrNumber);

        // Logs the query value as it is, next to the full request URL.
        Session.getInstance().addLog(String.format("Sending request: %s With params: %s", call.request().url().url().toString(), mailOrNumber));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A 2xx response counts as success, and its String body may still be null.
                if(response.errorBody() == null)
                {
                    Log.e("TAG", "Response: " + response.body());

                    Session.getInstance().addLog("CreateUserPasswordResetRequest successful");
                    createUserPasswordResetRequestListener.onCreateUserPasswordResetFinished(response.body());
                }
                else
                {
                    Log.e("TAG", "Error Response: " + response.message());

                    Session.getInstance().addLog("CreateUserPasswordResetRequest failed: " + response.message());
                    createUserPasswordResetRequestListener.onCreateUserPasswordResetFailed(Utilities.errorText(response.errorBody()));
                }


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());

                Session.getInstance().addLog("CreateUserPasswordResetRequest failed: " + t.getMessage());
                // Cancelling the returned Call also lands here, and this callback notifies the
                // listener even then.
                createUserPasswordResetRequestListener.onCreateUserPasswordResetFailed(t.getLocalizedMessage());
            }
        });

        // The call is already enqueued when it is returned, so the caller must not execute or
        // enqueue it again.
        return call;
    }

    private interface CreateUserPasswordResetApiInterface {
        @GET
        Call<String> createUserPasswordReset(@Url String url, @Query(value = "username") String mailOrNumber);
    }
}
