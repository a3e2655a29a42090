/*
 * Gson model for one JSON object whose capitalized keys map to lowercase fields through
 * @SerializedName. It groups a Kennzahlen object, two lists and four maps keyed by string. Any key
 * absent from the JSON leaves its field null, so callers must null-check each getter. The getters
 * return the stored collections themselves, so a caller that changes one also changes this object.
 */
package ch.alredex.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AnlageData {
    @SerializedName("Kennzahlen")
    private Kennzahlen kennzahlen;
    @SerializedName("Vermoegensverwalter")
    private List<Vermoegensverwalter> vermoegensverwalter;
    /**
     * Each member of the JSON object becomes one entry, keyed by its name, with its value parsed
     * as a Double.
     */
    @SerializedName("Anlagestrategie")
    private Map<String, Double> anlagestrategie;
    /**
     * Each member value is parsed into a Performance object under its member name; Risiko works
     * the same way.
     */
    @SerializedName("Performance")
    private Map<String, Performance> performances;
    @SerializedName("Risiko")
    private Map<String, Risiko> risikos;
    @SerializedName("Anlagetypen")
    private List<Anlagetyp> anlagetypen;
    @SerializedName("Waehrungen")
    private Map<String, Double> waehrungen;

    public Map<String, Double> getAnlagestrategie() {
        return anlagestrategie;
    }

    public void setAnlagestrategie(Map<String, Double> anlagestrategie) {
        this.anlagestrategie = anlagestrategie;
    }

    public List<Anlagetyp> getAnlagetypen() {
        return anlagetypen;
    }

    public void setAnlagetypen(List<Anlagetyp> anlagetypen) {
        this.anlagetypen = anlagetypen;
    }

    public Kennzahlen getKennzahlen() {
        return kennzahlen;
    }

    public void setKennzahlen(Kennzahlen kennzahlen) {
        this.kennzahlen = kennzahlen;
    }

    public Map<String, Performance> getPerformances() {
        return performances;
    }

    public void setPerformances(Map<String, Performance> performances) {
        this.performances = performances;
    }

    public Map<String, Risiko> getRisikos() {
        return risikos;
    }

    public void setRisikos(Map<String, Risiko> risikos) {
        this.risikos = risikos;
    }

    public List<Vermoegensverwalter> getVermoegensverwalter() {
        return vermoegensverwalter;
    }

    public void setVermoegensverwalter(List<Vermoegensverwalter> vermoegensverwalter) {
        this.vermoegensverwalter = vermoegensverwalter;
    }

    public Map<String, Double> getWaehrungen() {
        return waehrungen;
    }

    public void setWaehrungen(Map<String, Double> waehrungen) {
        this.waehrungen = waehrungen;
    }
}
