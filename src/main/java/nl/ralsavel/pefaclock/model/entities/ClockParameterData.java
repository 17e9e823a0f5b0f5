/*
 * Receives one parameter download through Gson: a timestamp string plus six named groups, each a
 * list of ClockParameter records keyed by the JSON names AUCTION, ASMX, ASPX, CONCEN, SYSTEM and
 * LANGUAGES. The class only stores what Gson fills in and does no lookup, merging or validation.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClockParameterData {
    /**
     * The timestamp is kept exactly as sent and is never parsed here.
     */
    @SerializedName("DateTime")
    private String  dateTime;
    /**
     * A group absent from the JSON leaves its list null rather than empty, so readers must
     * null-check before iterating.
     */
    @SerializedName("AUCTION")
    private ArrayList<ClockParameter> auctionParameters;
    @SerializedName("ASMX")
    private ArrayList<ClockParameter> asmxParameters;
    @SerializedName("ASPX")
    private ArrayList<ClockParameter> aspxParameters;
    @SerializedName("CONCEN")
    private ArrayList<ClockParameter> concentratorParameters;
    @SerializedName("SYSTEM")
    private ArrayList<ClockParameter> systemParameters;
    @SerializedName("LANGUAGES")
    private ArrayList<ClockParameter> languageParameters;

    /**
     * Each getter returns the stored list itself, so changes made through it alter this object;
     * each setter keeps the reference it is given rather than a copy.
     */
    public ArrayList<ClockParameter> getAuctionParameters() {
        return auctionParameters;
    }

    public void setAuctionParameters(ArrayList<ClockParameter> auctionParameters) {
        this.auctionParameters = auctionParameters;
    }

    public ArrayList<ClockParameter> getAsmxParameters() {
        return asmxParameters;
    }

    public void setAsmxParameters(ArrayList<ClockParameter> asmxParameters) {
        this.asmxParameters = asmxParameters;
    }

    public ArrayList<ClockParameter> getAspxParameters() {
        return aspxParameters;
    }

    public void setAspxParameters(ArrayList<ClockParameter> aspxParameters) {
        this.aspxParameters = aspxParameters;
    }

    public ArrayList<ClockParameter> getConcentratorParameters() {
        return concentratorParameters;
    }

    public void setConcentratorParameters(ArrayList<ClockParameter> concentratorParameters) {
        this.concentratorParameters = concentratorParameters;
    }

    public ArrayList<ClockParameter> getLanguageParameters() {
        return languageParameters;
    }

    public void setLanguageParameters(ArrayList<ClockParameter> languageParameters) {
        this.languageParameters = languageParameters;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public ArrayList<ClockParameter> getSystemParameters() {
        return systemParameters;
    }

    public void setSystemParameters(ArrayList<ClockParameter> systemParameters) {
        this.systemParameters = systemParameters;
    }
}
