/*
 * Maps a JSON reply whose single string payload under d is the hash.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

public class GetHashRequestResponse {

    @SerializedName("d")
    private String hash;

    public String getHash() {
        return hash;
    }
}
