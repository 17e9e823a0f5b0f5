/*
 * Uploads a log file's content for a user to the UploadLogFileByUser endpoint under the session's
 * clock URL. The reply is parsed into UpdateClockParameterResponse and reported through a
 * listener. Unlike the other requests here, success depends on the reply content, not just on a
 * 2xx status. Nothing is written to the session log before sending, so the uploaded content is not
 * copied into the log; only the outcome is recorded.
 */
package nl.ralsavel.pefaclock.model.requests;

import static nl.ralsavel.pefaclock.model.requests.SmsCodeRequest.escapeJsonValue;

import android.util.Log;

import nl.ralsavel.pefaclock.PefaApplication;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.model.entities.UpdateClockParameterResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class SendLogsRequest {

    /**
     * Returns once the call is queued; the listener learns the outcome later.
     */
    public void sendLogs(final SendLogsRequestListener sendLogsRequestListener, String user, String fileString) {
        // The file content is placed between single quotes as given (the caller URL-encodes it),
        // under the key "bestand"; the user is escaped.
        String message = String.format("{user: '%s', bestand: '%s'}", escapeJsonValue(user), fileString);
        // The string goes out as a raw RequestBody without any converter, so the file content
        // arrives exactly as formatted above.
        RequestBody body = RequestBody.create(MediaType.parse("text"), message);

        SendLogsApiInterface apiService = PefaApplication.networkAdapter.create(SendLogsApiInterface.class);

        // The endpoint name is joined onto the clock URL by plain concat.
        Call<UpdateClockParameterResponse> call = apiService.sendLogs(Session.getInstance().getClockURL().concat("UploadLogFileByUser"), body);

        call.enqueue(new Callback<UpdateClockParameterResponse>() {
            @Override
            public void onResponse(Call<UpdateClockParameterResponse> call, Response<UpdateClockParameterResponse> response) {
                // Both conditions must hold: a non-null parsed body and isData() true. An HTTP
                // error status also falls to the else branch, because Retrofit gives a null body()
                // then.
                if (response.body() != null && response.body().isData()) {
                    Log.e("TAG", "Response: " + response.body());
                    Session.getInstance().addLog("SendLogsRequest successful");
                    sendLogsRequestListener.onSendLogsFinished(response.body());
                } else {
                    // An error status, or a 2xx reply with no body or with isData() false.
                    Log.e("TAG", "Error Response: " + response.message());
                    Session.getInstance().addLog("SendLogsRequest failed: " + response.message());
                    // The listener gets the HTTP reason phrase, not the server's error body. On a
                    // 2xx reply with isData() false, that is the ordinary success phrase.
                    sendLogsRequestListener.onSendLogsFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<UpdateClockParameterResponse> call, Throwable t) {
                Log.e("TAG", "Error Response: " + t.getMessage());
                Session.getInstance().addLog("SendLogsRequest failed: " + t.getMessage());
                // Network, timeout and parsing failures report the throwable's localized message,
                // which may be null.
                sendLogsRequestListener.onSendLogsFailed(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Callers implement this to learn whether the upload was accepted.
     */
    public interface SendLogsRequestListener {
        void onSendLogsFinished(UpdateClockParameterResponse updateClockParameterResponse);
        void onSendLogsFailed(String errorMessage);
    }

    private interface SendLogsApiInterface {
        @POST
        Call<UpdateClockParameterResponse> sendLogs(@Url String url, @Body RequestBody body);
    }
}
