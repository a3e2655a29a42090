/*
 * Gson model for one entry of the list in AnlageData, read from the keys Label, Rendite and
 * Risiko. A missing number stays 0.0 and a missing label stays null.
 */
package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

public class Anlagetyp {
    @SerializedName("Label")
    private String label;
    @SerializedName("Rendite")
    private double rendite;
    @SerializedName("Risiko")
    private double risiko;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getRendite() {
        return rendite;
    }

    public void setRendite(double rendite) {
        this.rendite = rendite;
    }

    public double getRisiko() {
        return risiko;
    }

    public void setRisiko(double risiko) {
        this.risiko = risiko;
    }
}
