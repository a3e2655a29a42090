/*
 * Receives a set of figures whose JSON keys are capitalised. Gson's @SerializedName annotations
 * bind each key to a lower-camel field, and the rest of the class is getters and setters with no
 * logic.
 */
package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

public class Kennzahlen {

    /**
     * The annotation strings, not the field names, must match the JSON keys. Renaming a field is
     * harmless, but changing a string stops that value from being read, leaving the Java default
     * of 0 or null. anlageVolumen is a long, so Gson rejects a fractional value here instead of
     * truncating it.
     */
    @SerializedName("AnlageVolumen") private long anlageVolumen;
    @SerializedName("Bvg25") private double bvg25;
    @SerializedName("Bvg40") private double bvg40;
    @SerializedName("Bvg60") private double bvg60;
    @SerializedName("BvgIndexSource") private String bvgIndexSource;
    @SerializedName("BvgIndexValue") private double bvgIndexValue;
    /**
     * deckungsgrad is an int, so Gson throws a NumberFormatException for a fractional value such
     * as 105.5 rather than rounding it.
     */
    @SerializedName("Deckungsgrad") private int deckungsgrad;
    @SerializedName("PoolName") private String poolName;
    /**
     * stichtag stays the raw text from the response; nothing in this class parses it into a date.
     */
    @SerializedName("Stichtag") private String stichtag;
    @SerializedName("Vermoegensverwaltungskosten") private double vermoegensverwaltungskosten;
    @SerializedName("Wertschwankungsreserven") private double wertschwankungsreserven;
    /**
     * The JSON key is singular ("ZielWertschwankungsreserve") while the field and its accessors
     * use the plural; the mapping depends on the annotation, so keep its spelling as is.
     */
    @SerializedName("ZielWertschwankungsreserve") private double zielWertschwankungsreserven;

    /**
     * Gson uses this no-argument constructor when building the object, so any key missing from the
     * JSON leaves its field at 0 or null.
     */
    public Kennzahlen() {

    }

    public long getAnlageVolumen() {
        return anlageVolumen;
    }

    public void setAnlageVolumen(long anlageVolumen) {
        this.anlageVolumen = anlageVolumen;
    }

    public double getBvg25() {
        return bvg25;
    }

    public void setBvg25(double bvg25) {
        this.bvg25 = bvg25;
    }

    public double getBvg40() {
        return bvg40;
    }

    public void setBvg40(double bvg40) {
        this.bvg40 = bvg40;
    }

    public double getBvg60() {
        return bvg60;
    }

    public void setBvg60(double bvg60) {
        this.bvg60 = bvg60;
    }

    public String getBvgIndexSource() {
        return bvgIndexSource;
    }

    public void setBvgIndexSource(String bvgIndexSource) {
        this.bvgIndexSource = bvgIndexSource;
    }

    public double getBvgIndexValue() {
        return bvgIndexValue;
    }

    public void setBvgIndexValue(double bvgIndexValue) {
        this.bvgIndexValue = bvgIndexValue;
    }

    public int getDeckungsgrad() {
        return deckungsgrad;
    }

    public void setDeckungsgrad(int deckungsgrad) {
        this.deckungsgrad = deckungsgrad;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getStichtag() {
        return stichtag;
    }

    public void setStichtag(String stichtag) {
        this.stichtag = stichtag;
    }

    public double getVermoegensverwaltungskosten() {
        return vermoegensverwaltungskosten;
    }

    public void setVermoegensverwaltungskosten(double vermoegensverwaltungskosten) {
        this.vermoegensverwaltungskosten = vermoegensverwaltungskosten;
    }

    public double getWertschwankungsreserven() {
        return wertschwankungsreserven;
    }

    public void setWertschwankungsreserven(double wertschwankungsreserven) {
        this.wertschwankungsreserven = wertschwankungsreserven;
    }

    public double getZielWertschwankungsreserven() {
        return zielWertschwankungsreserven;
    }

    public void setZielWertschwankungsreserven(double zielWertschwankungsreserven) {
        this.zielWertschwankungsreserven = zielWertschwankungsreserven;
    }
}
