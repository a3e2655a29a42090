/*
 * Holds one address change, fixed at construction, and submits it through
 * DataManager.sendAddressChange on a background thread each time the loader starts. The Boolean
 * that call returns goes unwrapped to the loader's callbacks.
 */
package ch.alredex.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import ch.alredex.android.data.DataManager;

public class SendAddressChangeLoader extends AsyncTaskLoader<Boolean> {
    /**
     * All seven values are final and are passed to sendAddressChange unchanged, in constructor
     * order, so a different change needs a new loader.
     */
    private final String street;
    private final String postfach;
    private final String plz;
    private final String ort;
    private final String land;
    private final int landCd;
    private final String validFrom;

    public SendAddressChangeLoader(Context context, String street, String postfach, String plz, String ort, String land, int landCd, String validFrom) {
        super(context);
        this.street = street;
        this.postfach = postfach;
        this.plz = plz;
        this.ort = ort;
        this.land = land;
        this.landCd = landCd;
        this.validFrom = validFrom;
    }

    @Override
    protected void onStartLoading() {
        // Each start sends again, so restarting this loader resubmits the same address.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return DataManager.getInstance().sendAddressChange(street, postfach, plz, ort, land, landCd, validFrom);
    }
}
