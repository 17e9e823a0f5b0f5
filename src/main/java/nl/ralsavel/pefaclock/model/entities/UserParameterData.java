/*
 * Target for JSON deserialization through Gson's @SerializedName keys. AUCTION, LAYOUT, PHOTO and
 * PREFERENCE map to lists of ClockParameter, and DateTime maps to a string. A key missing from the
 * JSON leaves its field null, so callers must expect null lists.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserParameterData {

    @SerializedName("AUCTION")
    private ArrayList<ClockParameter> auctionParameters;

    /**
     * Kept as the raw string from the JSON. Nothing here parses it or checks its format.
     */
    @SerializedName("DateTime")
    private String dateTime;

    @SerializedName("LAYOUT")
    private ArrayList<ClockParameter> layoutParameters;

    @SerializedName("PHOTO")
    private ArrayList<ClockParameter> photoParameters;

    @SerializedName("PREFERENCE")
    private ArrayList<ClockParameter> preferenceParameters;

    public ArrayList<ClockParameter> getAuctionParameters() {
        return auctionParameters;
    }

    public void setAuctionParameters(ArrayList<ClockParameter> auctionParameters) {
        this.auctionParameters = auctionParameters;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public ArrayList<ClockParameter> getLayoutParameters() {
        return layoutParameters;
    }

    public void setLayoutParameters(ArrayList<ClockParameter> layoutParameters) {
        this.layoutParameters = layoutParameters;
    }

    public ArrayList<ClockParameter> getPreferenceParameters() {
        return preferenceParameters;
    }

    public void setPreferenceParameters(ArrayList<ClockParameter> preferenceParameters) {
        this.preferenceParameters = preferenceParameters;
    }

    /**
     * The photo list has a getter but no setter, so it is filled only by deserialization.
     */
    public ArrayList<ClockParameter> getPhotoParameters() {
        return photoParameters;
    }
}
