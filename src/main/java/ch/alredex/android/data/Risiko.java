/*
 * Gson mapping with the same "Aktuell" and "Erwartet" keys as Performance, without the index
 * value; each Double stays null when its key is absent.
 */
package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

public class Risiko {

    @SerializedName("Aktuell")
    private Double aktuell;

    @SerializedName("Erwartet")
    private Double erwartet;

    public Double getAktuell() {
        return aktuell;
    }

    public void setAktuell(Double aktuell) {
        this.aktuell = aktuell;
    }

    public Double getErwartet() {
        return erwartet;
    }

    public void setErwartet(Double erwartet) {
        this.erwartet = erwartet;
    }
}
