/*
 * Pairs a dashboard row type with an optional article; only ARTICLE rows read the article.
 */
package ch.alredex.android.tablet.dashboard;

import ch.alredex.android.data.Article;

class DashboardListEntry {

    public final DashboardListEntryType type;
    public final Article article;

    DashboardListEntry(DashboardListEntryType type, Article article) {
        this.type = type;
        this.article = article;
    }
}
