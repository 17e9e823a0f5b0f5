package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Boolean result of SetClockParameters, DeleteBiddedPrice and UploadLogFileByUser, sent under
 * key d. It is false when that key is missing.
 */
public class UpdateClockParameterResponse {

    @SerializedName("d")
    private boolean data;

    public boolean isData() {
        return data;
    }
}
