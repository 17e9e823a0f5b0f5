/*
 * Data holder that Gson fills from a JSON object with a DateTime string and three arrays keyed
 * AUCTIONS, COLLECTCENTRES and SIZES, each read into a list of ClockParameter.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StaticNameParameterData {

    /**
     * The time stamp is kept as the raw string from the JSON; nothing here parses it.
     */
    @SerializedName("DateTime")
    private String dateTime;

    /**
     * Gson leaves a list null when its key is absent, so callers get null rather than an empty
     * list.
     */
    @SerializedName("AUCTIONS")
    private ArrayList<ClockParameter> auctionParameters;

    @SerializedName("COLLECTCENTRES")
    private ArrayList<ClockParameter> collectCentreParameters;

    @SerializedName("SIZES")
    private ArrayList<ClockParameter> sizeParameters;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public ArrayList<ClockParameter> getAuctionParameters() {
        return auctionParameters;
    }

    public void setAuctionParameters(ArrayList<ClockParameter> auctionParameters) {
        this.auctionParameters = auctionParameters;
    }

    public ArrayList<ClockParameter> getCollectCentreParameters() {
        return collectCentreParameters;
    }

    public void setCollectCentreParameters(ArrayList<ClockParameter> collectCentreParameters) {
        this.collectCentreParameters = collectCentreParameters;
    }

    public ArrayList<ClockParameter> getSizeParameters() {
        return sizeParameters;
    }

    public void setSizeParameters(ArrayList<ClockParameter> sizeParameters) {
        this.sizeParameters = sizeParameters;
    }
}
