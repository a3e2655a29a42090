/*
 * Fetches the config values from DataManager on a loader background thread, starting a fresh fetch
 * each time the loader starts rather than reusing an earlier result.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the config values; a failure gives an empty map, never null.
 */
public class ConfigValuesLoader extends AsyncTaskLoader<Map<String, Object>> {
    public ConfigValuesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // forceLoad runs loadInBackground even when a result is already held, so every start asks
        // DataManager again.
        forceLoad();
    }

    @Override
    public Map<String, Object> loadInBackground() {
        try {
            return DataManager.getInstance().getConfigValues();
        } catch (GeneralException | AuthentificationException | MaintenanceException | IOException e) {
            // The four caught failures all become an empty map, so callers can't tell a failed
            // fetch from a config with no entries; other exceptions are not caught here.
            return new HashMap<>();
        }
    }
}
