/*
 * Mutable bean gathering seven inputs, each with a getter and setter and no checks on range or
 * format.
 */
package ch.alredex.android.data;

public class WefPostData {

    /**
     * As a String the zip keeps leading zeros and any non-digit characters exactly as they were
     * set.
     */
    private String zip;

    /**
     * The int and double fields are primitives, so an unset one reads as 0, never null.
     */
    private int partnership;

    private int year;

    private int numChildren;

    private double amountPurchase;

    private double capital;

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

    public double getCapital() {
        return capital;
    }

    public void setCapital(double capital) {
        this.capital = capital;
    }
}
