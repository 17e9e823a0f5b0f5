package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

/**Class that holds the response data of a sms request
 *
 */

public class SmsRequestResponse {
    /**
     * Gson fills this from the JSON key "d".
     */
    @SerializedName("d")
    private String coordinator;

    public String getCoordinator() {
        return coordinator;
    }

    public void setCoordinator(String coordinator) {
        this.coordinator = coordinator;
    }
}
