/*
 * Gson-mapped holder for three numbers from one JSON object. uws is read from the key "uws_1", and
 * the other two come from keys matching their field names. Any missing key leaves its value at
 * 0.0.
 */
package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

public class Altersentwicklung {
    @SerializedName("uws_1")
    private double uws;
    private double rentealter;
    private double kapitalsparalter;

    public double getUws() {
        return uws;
    }

    public void setUws(double uws) {
        this.uws = uws;
    }

    public double getRentealter() {
        return rentealter;
    }

    public void setRentealter(double rentealter) {
        this.rentealter = rentealter;
    }

    public double getKapitalsparalter() {
        return kapitalsparalter;
    }

    public void setKapitalsparalter(double kapitalsparalter) {
        this.kapitalsparalter = kapitalsparalter;
    }
}
