package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One extranet parameter: a numeric name that says what it holds, a tag and a content. It is read
 * from the extranet response and sent back, with the same keys, in the next request's params.
 */
public class ExtranetParameter {

    @SerializedName("name")
    private int name;
    @SerializedName("tag")
    private String tag;
    @SerializedName("content")
    private String content;

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
