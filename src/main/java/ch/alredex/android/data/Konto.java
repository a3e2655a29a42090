/*
 * Mutable holder for one account record: six values kept as String and a period bounded by two
 * Date fields, each with a plain getter and setter and no validation, conversion or defaults, so
 * every field starts null.
 */
package ch.alredex.android.data;

import java.util.Date;

public class Konto {

    /**
     * The figures are stored as text, so any parsing, rounding or formatting is left to the code
     * that fills or reads them.
     */
    private String kapitalAnfangJahr;

    /**
     * Date is mutable and the getter hands out the stored reference, so changing the returned
     * object changes this record too.
     */
    private Date periodeBisDat;

    private String kapitalEndeJahr;

    private String kapitalEinAusbau;

    private String zins;

    private Date periodeVonDat;

    private String sperre;

    private String sparbeitrag;

    public String getKapitalAnfangJahr() {
        return kapitalAnfangJahr;
    }

    public void setKapitalAnfangJahr(String kapitalAnfangJahr) {
        this.kapitalAnfangJahr = kapitalAnfangJahr;
    }

    public Date getPeriodeBisDat() {
        return periodeBisDat;
    }

    public void setPeriodeBisDat(Date periodeBisDat) {
        this.periodeBisDat = periodeBisDat;
    }

    public String getKapitalEndeJahr() {
        return kapitalEndeJahr;
    }

    public void setKapitalEndeJahr(String kapitalEndeJahr) {
        this.kapitalEndeJahr = kapitalEndeJahr;
    }

    public String getKapitalEinAusbau() {
        return kapitalEinAusbau;
    }

    public void setKapitalEinAusbau(String kapitalEinAusbau) {
        this.kapitalEinAusbau = kapitalEinAusbau;
    }

    public String getZins() {
        return zins;
    }

    public void setZins(String zins) {
        this.zins = zins;
    }

    public Date getPeriodeVonDat() {
        return periodeVonDat;
    }

    public void setPeriodeVonDat(Date periodeVonDat) {
        this.periodeVonDat = periodeVonDat;
    }

    public String getSperre() {
        return sperre;
    }

    public void setSperre(String sperre) {
        this.sperre = sperre;
    }

    public String getSparbeitrag() {
        return sparbeitrag;
    }

    public void setSparbeitrag(String sparbeitrag) {
        this.sparbeitrag = sparbeitrag;
    }
}
