/*
 * Receives an exchange-rate download through Gson: a timestamp string that is kept unparsed and a
 * RATES list of ClockParameter records, which stays null if the key is absent.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ExchangeRateParameterData {
    @SerializedName("DateTime")
    private String  dateTime;
    @SerializedName("RATES")
    private ArrayList<ClockParameter> rates;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public ArrayList<ClockParameter> getRates() {
        return rates;
    }

    public void setRates(ArrayList<ClockParameter> rates) {
        this.rates = rates;
    }
}
