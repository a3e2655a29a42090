package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * One asset manager; the logo is Base64, either of an image or of a plain text label.
 */
public class Vermoegensverwalter {
    @SerializedName("Logo")
    private String logo;

    public String getLogo() {
        return logo;
    }
}
