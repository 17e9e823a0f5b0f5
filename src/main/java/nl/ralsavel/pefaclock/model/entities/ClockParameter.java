/*
 * Holds one parameter record as Gson maps it from JSON: a key string under CLPPARAMETER and five
 * value strings under CLPVALUE1 to CLPVALUE5. It is the common record shape that the
 * parameter-data classes in this package collect into lists. Values stay raw strings, and nothing
 * here parses or checks them, so numeric or date content must be converted by whoever reads it.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

public class ClockParameter {
    /**
     * A key missing from the JSON leaves its field null, so callers must check each value before
     * use rather than assume all five are present.
     */
    @SerializedName("CLPPARAMETER")

    private String clockParameter;

    @SerializedName("CLPVALUE1")

    private String clockParameterValue1;

    @SerializedName("CLPVALUE2")

    private String clockParameterValue2;

    @SerializedName("CLPVALUE3")

    private String clockParameterValue3;

    @SerializedName("CLPVALUE4")
    private String clockParameterValue4;

    @SerializedName("CLPVALUE5")

    private String clockParameterValue5;

    public String getClockParameter() {
        return clockParameter;
    }

    public void setClockParameter(String clockParameter) {
        this.clockParameter = clockParameter;
    }

    public String getClockParameterValue1() {
        return clockParameterValue1;
    }

    public void setClockParameterValue1(String clockParameterValue1) {
        this.clockParameterValue1 = clockParameterValue1;
    }

    public String getClockParameterValue2() {
        return clockParameterValue2;
    }

    public void setClockParameterValue2(String clockParameterValue2) {
        this.clockParameterValue2 = clockParameterValue2;
    }

    public String getClockParameterValue3() {
        return clockParameterValue3;
    }

    public void setClockParameterValue3(String clockParameterValue3) {
        this.clockParameterValue3 = clockParameterValue3;
    }

    public String getClockParameterValue4() {
        return clockParameterValue4;
    }

    public void setClockParameterValue4(String clockParameterValue4) {
        this.clockParameterValue4 = clockParameterValue4;
    }

    public String getClockParameterValue5() {
        return clockParameterValue5;
    }

    public void setClockParameterValue5(String clockParameterValue5) {
        this.clockParameterValue5 = clockParameterValue5;
    }
}
