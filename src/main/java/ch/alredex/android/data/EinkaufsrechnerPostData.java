/*
 * Request body for getSteuerersparnis in DataInterface, posted to the income-tax batch endpoint.
 * Callers fill it through the setters, and the converter turns its fields into the posted values.
 */
package ch.alredex.android.data;

public class EinkaufsrechnerPostData {

    /**
     * zip is the only reference field and stays null until set; all numeric fields default to 0.
     */
    private String zip;
    /**
     * partnership, and denomination further down, are plain int codes passed through as given;
     * nothing here checks their range.
     */
    private int partnership;
    private int year;
    private int numChildren;
    private double taxableIncome;
    /**
     * taxableIncome and amountPurchase are sent as doubles, with no rounding or sign check in this
     * class.
     */
    private double amountPurchase;
    private int denomination;

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public int getPartnership() {
        return partnership;
    }

    public void setPartnership(int partnership) {
        this.partnership = partnership;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getNumChildren() {
        return numChildren;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    public double getTaxableIncome() {
        return taxableIncome;
    }

    public void setTaxableIncome(double taxableIncome) {
        this.taxableIncome = taxableIncome;
    }

    public double getAmountPurchase() {
        return amountPurchase;
    }

    public void setAmountPurchase(double amountPurchase) {
        this.amountPurchase = amountPurchase;
    }

    public int getDenomination() {
        return denomination;
    }

    public void setDenomination(int denomination) {
        this.denomination = denomination;
    }

}
