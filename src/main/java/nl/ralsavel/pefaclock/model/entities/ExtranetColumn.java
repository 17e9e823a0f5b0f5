/*
 * Holds one column of an extranet row as Gson maps it: a tag parameter, a parameter list and an
 * extra-info list, plus two local flags.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ExtranetColumn {

    @SerializedName("tag")
    private ExtranetParameter tag;
    @SerializedName("parameters")
    private ArrayList<ExtranetParameter> parameters;
    /**
     * selected and hasPretakes have no explicit JSON name and start false; their setters let other
     * code change them after loading.
     */
    private boolean selected;
    @SerializedName("extraInfo")
    private ArrayList<ExtranetParameter> extraInfo;
    private boolean hasPretakes;

    public ExtranetParameter getTag() {
        return tag;
    }

    public ArrayList<ExtranetParameter> getParameters() {
        return parameters;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<ExtranetParameter> getExtraInfo() {
        return extraInfo;
    }

    public boolean isHasPretakes() {
        return hasPretakes;
    }

    public void setHasPretakes(boolean hasPretakes) {
        this.hasPretakes = hasPretakes;
    }
}
