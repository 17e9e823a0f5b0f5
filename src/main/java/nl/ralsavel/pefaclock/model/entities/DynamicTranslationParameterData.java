/*
 * Receives a download of translation tables through Gson: a timestamp string and eleven lists of
 * ClockParameter records, one per JSON key such as FISHGROUNDS, SPECIES or PRESERVATION. Every
 * list shares the same record shape, and nothing here says which of the five value columns holds
 * what. The class stores what Gson fills in and performs no lookup, sorting or validation, so
 * finding an entry by key means scanning the relevant list.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DynamicTranslationParameterData {
    /**
     * The timestamp stays the string sent in the JSON; compare or parse it at the call site.
     */
    @SerializedName("DateTime")
    private String  dateTime;
    /**
     * JSON key names must match exactly, including case; a key that is absent or spelled
     * differently leaves its list null, not empty.
     */
    @SerializedName("FISHGROUNDS")
    private ArrayList<ClockParameter> fishingGroundParameters;
    @SerializedName("FISHINGAREAS")
    private ArrayList<ClockParameter> fishingAreaParameters;
    @SerializedName("FISHINGCERTIFICATES")
    private ArrayList<ClockParameter> fishingCertificateParameters;
    @SerializedName("FISHINGMETHODS")
    private ArrayList<ClockParameter> fishingMethodParameters;
    @SerializedName("FORMS")
    private ArrayList<ClockParameter> formParameters;
    @SerializedName("PROCESSING")
    private ArrayList<ClockParameter> processingParameters;
    @SerializedName("QUALITIES")
    private ArrayList<ClockParameter> qualityParameters;
    @SerializedName("REMARKS")
    private ArrayList<ClockParameter> remarkParameters;
    @SerializedName("SPECIES")
    private ArrayList<ClockParameter> speciesParameters;
    @SerializedName("TRANSPORTMETHODS")
    private ArrayList<ClockParameter> transportMethodParameters;
    /**
     * Field order has no effect on mapping, since Gson matches each field by its serialized name.
     */
    @SerializedName("PRESERVATION")
    private ArrayList<ClockParameter> preservationParameters;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Getters hand back the stored list itself and setters keep the caller's list reference, so
     * edits on either side are shared with this object.
     */
    public ArrayList<ClockParameter> getFishingGroundParameters() {
        return fishingGroundParameters;
    }

    public void setFishingGroundParameters(ArrayList<ClockParameter> fishingGroundParameters) {
        this.fishingGroundParameters = fishingGroundParameters;
    }

    public ArrayList<ClockParameter> getFishingAreaParameters() {
        return fishingAreaParameters;
    }

    public void setFishingAreaParameters(ArrayList<ClockParameter> fishingAreaParameters) {
        this.fishingAreaParameters = fishingAreaParameters;
    }

    public ArrayList<ClockParameter> getFishingCertificateParameters() {
        return fishingCertificateParameters;
    }

    public void setFishingCertificateParameters(ArrayList<ClockParameter> fishingCertificateParameters) {
        this.fishingCertificateParameters = fishingCertificateParameters;
    }

    public ArrayList<ClockParameter> getFishingMethodParameters() {
        return fishingMethodParameters;
    }

    public void setFishingMethodParameters(ArrayList<ClockParameter> fishingMethodParameters) {
        this.fishingMethodParameters = fishingMethodParameters;
    }

    public ArrayList<ClockParameter> getFormParameters() {
        return formParameters;
    }

    public void setFormParameters(ArrayList<ClockParameter> formParameters) {
        this.formParameters = formParameters;
    }

    public ArrayList<ClockParameter> getProcessingParameters() {
        return processingParameters;
    }

    public void setProcessingParameters(ArrayList<ClockParameter> processingParameters) {
        this.processingParameters = processingParameters;
    }

    public ArrayList<ClockParameter> getQualityParameters() {
        return qualityParameters;
    }

    public void setQualityParameters(ArrayList<ClockParameter> qualityParameters) {
        this.qualityParameters = qualityParameters;
    }

    public ArrayList<ClockParameter> getRemarkParameters() {
        return remarkParameters;
    }

    public void setRemarkParameters(ArrayList<ClockParameter> remarkParameters) {
        this.remarkParameters = remarkParameters;
    }

    public ArrayList<ClockParameter> getSpeciesParameters() {
        return speciesParameters;
    }

    public void setSpeciesParameters(ArrayList<ClockParameter> speciesParameters) {
        this.speciesParameters = speciesParameters;
    }

    public ArrayList<ClockParameter> getTransportMethodParameters() {
        return transportMethodParameters;
    }

    public void setTransportMethodParameters(ArrayList<ClockParameter> transportMethodParameters) {
        this.transportMethodParameters = transportMethodParameters;
    }

    public ArrayList<ClockParameter> getPreservationParameters() {
        return preservationParameters;
    }

    public void setPreservationParameters(ArrayList<ClockParameter> preservationParameters) {
        this.preservationParameters = preservationParameters;
    }
}
