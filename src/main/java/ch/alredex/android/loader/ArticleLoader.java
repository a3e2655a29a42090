/*
 * Loads the article list in the background from DataManager and delivers it as an
 * AsyncTaskLoaderResult. Each start forces a new load. Checked failures come back as the result's
 * error with null data, so the consumer must test for an error before using the list.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.Article;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;
import java.util.List;

/**
 * Loads the articles
 */
public class ArticleLoader extends AsyncTaskLoader<AsyncTaskLoaderResult<List<Article>>> {

    public ArticleLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // No previous result is kept, so a restart always runs loadInBackground again.
        forceLoad();
    }

    @Override
    public AsyncTaskLoaderResult<List<Article>> loadInBackground() {
        try {
            List<Article> articles = DataManager.getInstance().getArticles();
            return new AsyncTaskLoaderResult<>(articles, null);
        } catch (IOException | AuthentificationException | GeneralException | MaintenanceException e) {
            return new AsyncTaskLoaderResult<>(null, e);
        }
    }
}
