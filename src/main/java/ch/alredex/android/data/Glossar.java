package ch.alredex.android.data;

/**
 * One glossary entry: its title and its explanation as HTML.
 */
public class Glossar {
    private String title;
    private String htmlString;

    public String getTitle() {
        return title;
    }

    public String getHtmlString() {
        return htmlString;
    }
}
