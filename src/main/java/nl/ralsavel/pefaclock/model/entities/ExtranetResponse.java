/*
 * Unwraps a JSON reply whose payload sits under the key d. Data holds that payload's id, title,
 * level, view, type tag and list of ExtranetRow entries.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ExtranetResponse {

    /**
     * Data has getters only for rows, id and level; title, view and __type are filled by Gson but
     * have no accessor in this class.
     */
    public static class Data {
        @SerializedName("id")
        private int id;
        @SerializedName("title")
        private String title;
        @SerializedName("level")
        private int level;
        @SerializedName("view")
        private int view;
        @SerializedName("__type")
        private String __type;

        @SerializedName("rows")
        private ArrayList<ExtranetRow> rows;

        public ArrayList<ExtranetRow> getRows() {
            return rows;
        }

        public int getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }
    }

    @SerializedName("d")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
