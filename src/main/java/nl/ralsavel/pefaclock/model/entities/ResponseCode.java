package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Result code of CheckLogin and VerifySMSCode, sent under key d. It is 0 when that key is missing.
 */
public class ResponseCode {

    @SerializedName("d")
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }
}
