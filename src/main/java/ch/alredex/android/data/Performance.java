/*
 * Gson mapping for a performance record: the annotations bind the JSON keys "Aktuell",
 * "CS-PK-Index" and "Erwartet" to three Double fields, which stay null when a key is missing.
 */
package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

public class Performance {

    @SerializedName("Aktuell")
    private Double aktuell;

    /**
     * The hyphenated key isn't a valid Java name, so only this annotation ties it to csPkIndex.
     */
    @SerializedName("CS-PK-Index")
    private Double csPkIndex;

    @SerializedName("Erwartet")
    private Double erwartet;

    public Double getAktuell() {
        return aktuell;
    }

    public void setAktuell(Double aktuell) {
        this.aktuell = aktuell;
    }

    public Double getCsPkIndex() {
        return csPkIndex;
    }

    public void setCsPkIndex(Double csPkIndex) {
        this.csPkIndex = csPkIndex;
    }

    public Double getErwartet() {
        return erwartet;
    }

    public void setErwartet(Double erwartet) {
        this.erwartet = erwartet;
    }
}
