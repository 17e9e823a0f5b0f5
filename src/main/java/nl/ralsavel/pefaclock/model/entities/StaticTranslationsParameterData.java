/*
 * Data holder that Gson fills from a JSON object holding a DateTime string and a LABELS array of
 * ClockParameter entries; either field stays null when its key is missing.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StaticTranslationsParameterData {

    @SerializedName("DateTime")
    private String dateTime;

    @SerializedName("LABELS")
    private ArrayList<ClockParameter> labelParameters;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public ArrayList<ClockParameter> getLabelParameters() {
        return labelParameters;
    }

    public void setLabelParameters(ArrayList<ClockParameter> labelParameters) {
        this.labelParameters = labelParameters;
    }
}
