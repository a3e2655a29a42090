/*
 * Calls loadSaeule3aGuthaben on the DataManager singleton off the main thread; the task passes
 * back no result.
 */
package ch.alredex.android.loader;

import android.os.AsyncTask;

import ch.alredex.android.data.DataManager;

public class Saeule3aGuthabenTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... v) {
        DataManager.getInstance().loadSaeule3aGuthaben();
        return null;
    }
}
