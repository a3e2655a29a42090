/*
 * Submits the collected wizard answers on a background thread, choosing the DataManager send call
 * by wizard type, and delivers that call's Boolean reply.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.tablet.rechner.WizardType;

import java.util.Map;

public class SendWizardAntragLoader extends AsyncTaskLoader<Boolean> {
    private final Map<String, Object> results;
    private final WizardType wizardType;

    public SendWizardAntragLoader(Context context, WizardType wizardType, Map<String, Object> results) {
        super(context);
        this.wizardType = wizardType;
        this.results = results;
    }

    @Override
    protected void onStartLoading() {
        // Every start sends again, so restarting the loader resubmits the same answers.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        // Wef and Lebenspartner each have their own call; every other type, and also a null
        // wizardType, falls through to sendEinkaufsAntrag.
        if (wizardType == WizardType.Wef) {
            //Wef
            return DataManager.getInstance().sendWefAntrag(results);
        } else if (wizardType == WizardType.Lebenspartner) {
            return DataManager.getInstance().sendLebenspartnerChange(results);
        } else {
            return DataManager.getInstance().sendEinkaufsAntrag(results);
        }
    }
}
