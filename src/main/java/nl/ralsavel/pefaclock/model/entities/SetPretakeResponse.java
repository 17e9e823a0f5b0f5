package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The id SaveBiddedPrice gives the saved pretake, sent under key d. A negative id means the save
 * failed.
 */
public class SetPretakeResponse {

    @SerializedName("d")
    private int data;

    public int getData() {
        return data;
    }
}
