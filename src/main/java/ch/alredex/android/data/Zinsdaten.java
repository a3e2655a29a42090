/*
 * Two lookup tables of Double values keyed by String, one nested a level deeper; the setters are
 * package-private, so only code in this package can fill them.
 */
package ch.alredex.android.data;

import java.util.Map;

public class Zinsdaten {

    private Map<String, Double> zinswerteOhneBVG;

    /**
     * A lookup goes outer key, then inner key; Map.get returns null for a missing key at either
     * level.
     */
    private Map<String, Map<String, Double>>  zinswerteBVG;

    public Map<String, Double> getZinswerteOhneBVG() {
        return zinswerteOhneBVG;
    }

    void setZinswerteOhneBVG(Map<String, Double> zinswerteOhneBVG) {
        this.zinswerteOhneBVG = zinswerteOhneBVG;
    }

    public Map<String, Map<String, Double>> getZinswerteBVG() {
        return zinswerteBVG;
    }

    void setZinswerteBVG(Map<String, Map<String, Double>> zinswerteBVG) {
        this.zinswerteBVG = zinswerteBVG;
    }
}
