package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The administrator's name, sent under key d. admin is null when that key is missing.
 */
public class GetAdministratorResponse {

    @SerializedName("d")
    private String admin;

    public String getAdmin() {
        return admin;
    }
}
