package ch.alredex.android.data;

/**
 * Whether the user has accepted the current terms of use, and which document and id they are.
 */
public class TermsOfUseVerifyData {
    private boolean accepted;
    private String documentUrl;
    private long id;

    public boolean isAccepted() {
        return accepted;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public long getId() {
        return id;
    }
}
