/*
 * Holds jahresLohn and pkJahresRente, set only through the constructor; with no getters, only
 * reflection-based serializers can read them.
 */
package ch.alredex.android.data;

public class RenteLohnRatioPostData {

    private double jahresLohn;
    private double pkJahresRente;

    public RenteLohnRatioPostData(double jahresLohn, double pkJahresRente) {
        this.jahresLohn = jahresLohn;
        this.pkJahresRente = pkJahresRente;
    }
}
