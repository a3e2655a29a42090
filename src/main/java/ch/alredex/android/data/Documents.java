/*
 * Holds two document lists and counts their unread entries. Both lists start empty, and only code
 * in this package can replace them, because the setters are package-private.
 */
package ch.alredex.android.data;

import java.util.ArrayList;
import java.util.List;

public class Documents {
    private List<Document> eloAndGeneratedDocuments = new ArrayList<>();
    private List<Document> generalDocuments = new ArrayList<>();

    public List<Document> getEloAndGeneratedDocuments() {
        return eloAndGeneratedDocuments;
    }

    void setEloAndGeneratedDocuments(List<Document> eloAndGeneratedDocuments) {
        this.eloAndGeneratedDocuments = eloAndGeneratedDocuments;
    }

    public List<Document> getGeneralDocuments() {
        return generalDocuments;
    }

    void setGeneralDocuments(List<Document> generalDocuments) {
        this.generalDocuments = generalDocuments;
    }

    /**
     * Adds up documents whose read flag is false across both lists. For example, two unread of
     * three in the first list plus one unread general document gives 3. Neither list may be null,
     * since both are iterated directly.
     */
    public int getUnreadCount(){
        int sum = 0;
        for (Document document: eloAndGeneratedDocuments) {
            if (!document.isReadFlag()) {
                sum++;
            }
        }
        for (Document document: generalDocuments) {
            if (!document.isReadFlag()) {
                sum++;
            }
        }
        return sum;
    }
}
