/*
 * Keeps per-user app state in Android SharedPreferences: the auth state, two calculator inputs
 * with their save toggles, the last plan oid, and three wizard maps stored as JSON text. One
 * shared instance holds the application context. createInstance must run before getInstance, or
 * getInstance returns null. Each getter and setter opens the preferences file again through
 * getPrefereneces, so the object caches no values itself. Writes use apply(), which updates the
 * in-memory preferences at once and writes to disk in the background.
 */
package ch.alredex.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStorage {

    /**
     * Stays null until createInstance is first called. Later createInstance calls keep the first
     * instance and ignore their argument.
     */
    private static UserStorage instance;

    private final static String PREF_NAME = "alredexPref";

    private final static String PREF_KEY_AUTH_STATE = "authState";
    private final static String PREF_KEY_SAVE_EINKAUFSRECHNER_DATA = "saveEinkaufsrechnerData";
    private final static String PREF_KEY_EINKAUFSRECHNER_DATA = "einkaufsrechnerData";
    private final static String PREF_KEY_SAVE_WEFRECHNER_DATA = "saveWefrechnerData";
    private final static String PREF_KEY_WEFRECHNER_DATA = "wefrechnerData";

    private final static String PREF_KEY_LAST_PLAN_OID = "lastPlanOid";

    private final static String PREF_KEY_EINKAUFSWIZARD_DATA = "einkaufswizardData";

    private final static String PREF_KEY_WEFWIZARD_DATA = "wefwizardData";

    private final static String PREF_KEY_LEBENSPARTNERWIZARD_DATA = "lebenspartnerwizardData";

    private final Context applicationContext;

    private UserStorage(Context context) {
        // Keeps the application context, not the one passed in, so this static instance does not
        // hold on to a short-lived Activity.
        applicationContext = context.getApplicationContext();
    }

    public static void createInstance(Context pApplicationContext) {
        if (instance == null) {
            instance = new UserStorage(pApplicationContext);
        }
    }

    public static UserStorage getInstance() {
        return instance;
    }

    public void storeAuthState(String state) {
        getPrefereneces().edit().putString(PREF_KEY_AUTH_STATE, state).apply();
    }

    public String getAuthState() {
        // Returns null when no auth state has been stored, or after deleteAllData.
        return getPrefereneces().getString(PREF_KEY_AUTH_STATE, null);
    }

    public void storeSaveEinkaufsrechnerData(boolean savePreference) {
        getPrefereneces().edit().putBoolean(PREF_KEY_SAVE_EINKAUFSRECHNER_DATA, savePreference).apply();
    }

    public Boolean getSaveEinkaufsrechnerData() {
        // Defaults to true, so saving calculator data is on until false is stored explicitly. The
        // Wefrechner flag below follows the same rule.
        return getPrefereneces().getBoolean(PREF_KEY_SAVE_EINKAUFSRECHNER_DATA, true);
    }

    public void storeEinkaufsrechnerData(String einkaufsrechnerData) {
        getPrefereneces().edit().putString(PREF_KEY_EINKAUFSRECHNER_DATA, einkaufsrechnerData).apply();
    }

    public String getEinkaufsrechnerData() {
        // Returns an empty string, not null, when nothing is stored. The other string getters
        // behave the same way.
        return getPrefereneces().getString(PREF_KEY_EINKAUFSRECHNER_DATA, "");
    }

    public void storeSaveWefrechnerData(boolean savePreference) {
        getPrefereneces().edit().putBoolean(PREF_KEY_SAVE_WEFRECHNER_DATA, savePreference).apply();
    }

    public boolean getSaveWefrechnerData() {
        return getPrefereneces().getBoolean(PREF_KEY_SAVE_WEFRECHNER_DATA, true);
    }

    public void storeWefrechnerData(String wefrechnerDaten) {
        getPrefereneces().edit().putString(PREF_KEY_WEFRECHNER_DATA, wefrechnerDaten).apply();
    }

    public String getWefrechnerData() {
        return getPrefereneces().getString(PREF_KEY_WEFRECHNER_DATA, "");
    }


    public void storeLastPlanOid(String planOid) {
        getPrefereneces().edit().putString(PREF_KEY_LAST_PLAN_OID, planOid).apply();
    }

    public String getLastPlanOid() {
        return getPrefereneces().getString(PREF_KEY_LAST_PLAN_OID, "");
    }

    /**
     * A null map removes the key, so the matching getter returns null afterwards. Otherwise
     * org.json serialises the map, so {"betrag": 5000} is stored as the text {"betrag":5000}.
     */
    public void storeEinkaufswizardData(Map<String, Object> einkaufswizardData) {
        if (einkaufswizardData == null) {
            getPrefereneces().edit().remove(PREF_KEY_EINKAUFSWIZARD_DATA).apply();
        } else {
            String data = new JSONObject(einkaufswizardData).toString();
            getPrefereneces().edit().putString(PREF_KEY_EINKAUFSWIZARD_DATA, data).apply();
        }
    }

    public JSONObject getEinkaufswizardData() {
        try {
            // A missing value and an empty one both give null, not an empty JSONObject. The string
            // is read twice: once for this check and once for parsing.
            if (getPrefereneces().getString(PREF_KEY_EINKAUFSWIZARD_DATA, "").isEmpty()) {
                return null;
            }
            return new JSONObject(getPrefereneces().getString(PREF_KEY_EINKAUFSWIZARD_DATA, ""));
        } catch (JSONException e) {
            // Stored text that does not parse as a JSON object also gives null, so callers cannot
            // tell bad data from no data.
            return null;
        }
    }

    public void storeWefwizardData(Map<String, Object> wefwizardData) {
        if (wefwizardData == null) {
            getPrefereneces().edit().remove(PREF_KEY_WEFWIZARD_DATA).apply();
        } else {
            String data = new JSONObject(wefwizardData).toString();
            getPrefereneces().edit().putString(PREF_KEY_WEFWIZARD_DATA, data).apply();
        }
    }

    public JSONObject getWefwizardData() {
        try {
            if (getPrefereneces().getString(PREF_KEY_WEFWIZARD_DATA, "").isEmpty()) {
                return null;
            }
            return new JSONObject(getPrefereneces().getString(PREF_KEY_WEFWIZARD_DATA, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public void storeLebenspartnerwizardData(Map<String, Object> lebenspartnerwizardData) {
        if (lebenspartnerwizardData == null) {
            getPrefereneces().edit().remove(PREF_KEY_LEBENSPARTNERWIZARD_DATA).apply();
        } else {
            String data = new JSONObject(lebenspartnerwizardData).toString();
            getPrefereneces().edit().putString(PREF_KEY_LEBENSPARTNERWIZARD_DATA, data).apply();
        }
    }

    public JSONObject getLebenspartnerwizardData() {
        try {
            if (getPrefereneces().getString(PREF_KEY_LEBENSPARTNERWIZARD_DATA, "").isEmpty()) {
                return null;
            }
            return new JSONObject(getPrefereneces().getString(PREF_KEY_LEBENSPARTNERWIZARD_DATA, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Opens the app-private preferences file by name. Android returns the same SharedPreferences
     * object for the same name within a process.
     */
    private SharedPreferences getPrefereneces() {
        return applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean areAnalyticsEnabled() {
        // Analytics count as enabled unless false has been stored under the key enabled.
        return getAnalyticsPreference().getBoolean("enabled", true);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        getAnalyticsPreference().edit().putBoolean("enabled", enabled).apply();
    }

    private SharedPreferences getAnalyticsPreference() {
        // Lives in a file separate from PREF_NAME, so deleteAllData does not reset the analytics
        // choice.
        return applicationContext.getSharedPreferences("FirebaseAnalytics", Context.MODE_PRIVATE);
    }

    /**
     * Clears only the "alredexPref" file: auth state, calculator and wizard data, and the last plan
     * oid.
     */
    public void deleteAllData() {
        // clear() drops every key in the file before apply() persists the change. Afterwards the
        // getters fall back to their defaults; for example, both save flags read true again.
        getPrefereneces().edit().clear().apply();
    }
}
