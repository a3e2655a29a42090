/*
 * Holder for one article's text and display flags. The title, teaser and HTML body start as empty
 * strings, so they are non-null unless a setter passes null. Every boolean flag starts false, so
 * an article appears on no dashboard until a flag is set.
 */
package ch.alredex.android.data;

public class Article {
    private String title = "";
    private String teaserText = "";
    private String htmlString = "";

    @Deprecated
    private boolean showOnDashboard = false;

    private boolean videoFlag = false;
    /**
     * Unlike the other strings, it has no default, so getSubtitle returns null until it is set.
     */
    private String subtitle;

    private boolean showOnTabletDashboard = false;
    private boolean showOnPhoneDashboard = false;
    private boolean highlighted = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public void setTeaserText(String teaserText) {
        this.teaserText = teaserText;
    }

    public String getHtmlString() {
        return htmlString;
    }

    public void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    public boolean isShowOnDashboard() {
        return showOnDashboard;
    }

    public void setShowOnDashboard(boolean showOnDashboard) {
        this.showOnDashboard = showOnDashboard;
    }

    public boolean isVideoFlag() {
        return videoFlag;
    }

    public void setVideoFlag(boolean videoFlag) {
        this.videoFlag = videoFlag;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isShowOnTabletDashboard() {
        return showOnTabletDashboard;
    }

    public void setShowOnTabletDashboard(boolean showOnTabletDashboard) {
        this.showOnTabletDashboard = showOnTabletDashboard;
    }

    public boolean isShowOnPhoneDashboard() {
        return showOnPhoneDashboard;
    }

    public void setShowOnPhoneDashboard(boolean showOnPhoneDashboard) {
        this.showOnPhoneDashboard = showOnPhoneDashboard;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
