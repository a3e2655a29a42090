/*
 * Reads a country list from a JSON asset chosen by the current language, derives country names and
 * numeric codes from it, and builds the text of required documents for a chosen purpose. Nothing
 * is cached: each call to getCountries, and so to the name and code lookups, opens and parses the
 * asset again.
 */
package ch.alredex.android.helper;

import android.content.Context;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DataHelper {

    /**
     * Parses the top-level JSON array one element at a time into a Map; on IOException the trace
     * is printed and whatever was read so far is returned, which is an empty list if the asset is
     * missing.
     */
    public static List<Map<String, Object>> getCountries(Context context) {
        String language = DataManager.getInstance().getLanguage();
        Gson gson = new GsonBuilder().create();

        List<Map<String, Object>> countryList = new ArrayList<Map<String, Object>>();
        try {
            // The asset name follows the language, e.g. "fr" opens countries_fr.json; the file is
            // decoded as UTF-8.
            JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open("countries_" + language + ".json"), "UTF-8"));

            reader.beginArray();
            while (reader.hasNext()) {
                // Parsing into a raw Map leaves Gson to choose value types, so JSON numbers arrive
                // as Double and strings as String.
                Map<String, Object> country = gson.fromJson(reader, Map.class );
                countryList.add(country);
            }
            reader.endArray();
            reader.close();
        } catch (IOException e) { e.printStackTrace();  }

        return countryList;
    }

    public static List<String> getCountryNames(Context context) {
        // Lists.transform returns a lazy view, so the cast in apply runs on every get and each
        // name is read from the underlying map at that moment.
        return Lists.transform(getCountries(context), new Function<Map<String, Object>, String>() {
            @Override
            public String apply(Map<String, Object> map) {
                return (String)map.get("name");
            }
        });
    }

    /**
     * Treats selectedCountry as an index into the names list, so an index outside it throws; the
     * code is then looked up by name, which parses the asset twice.
     */
    public static int getLandCd(int selectedCountry, Context context) {
        return getLandCd(getCountryNames(context).get(selectedCountry), context);
    }

    public static int getLandCd(final String selectedCountry, Context context) {
        Collection<Map<String, Object>> countries = getCountries(context);
        // Keeps every entry whose "name" equals the given text exactly, case included; if names
        // repeat, the first match in file order wins.
        List<Map<String, Object>> countryList =  new ArrayList<>(Collections2.filter(countries, new Predicate<Map<String, Object>>() {
            @Override
            public boolean apply(@Nullable Map<String, Object> map) {
                return map != null && map.get("name").equals(selectedCountry);
            }
        }));
        if(countryList.size() > 0) {
            // The int cast truncates toward zero, e.g. 756.0 gives 756; a "value" that isn't a
            // number fails the Double cast.
            Map<String, Object> countryMap = countryList.get(0);
            // since JSON only delivers double we need to convert
            return (int) ((Double) countryMap.get("value")).doubleValue();
        }

        // No matching name yields 0, so callers can't tell a missing country from one coded 0.
        return 0;
    }

    /**
     * Matches the exact purpose text shown in the current language; the four language branches all
     * map to the same five string resources, and unknown text leaves the list empty.
     */
    public static String getWefDocuList(Context context, String selectedPurpose) {
        String unterlagen = "";
        String lang = DataManager.getInstance().getLanguage();

        // Any language other than "fr", "en" or "it" falls to the default branch with the German
        // texts; a null language or purpose would throw, since a switch on a null String throws
        // NullPointerException.
        switch (lang) {
            case "fr":
                switch (selectedPurpose) {
                    case "Construction d\'un logement en propriété pour propre usage":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_wohneigentum);
                        break;
                    case "Achat d\'un logement en propriété pour propre usage":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_kauf_wohneigentum);
                        break;
                    case "Acquisition de parts d\'une coopérative de construction ou participations similaires":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_anteilsscheine);
                        break;
                    case "Amortissement d\'un crédit hypothécaire":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_amortisation);
                        break;
                    case "Investissement générant une augmentation de valeur pour le logement en propriété pour propre usage actuel":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_wertvermehrung);
                        break;
                }
                break;

            case "en":
                switch (selectedPurpose) {
                    case "Construction of owner-occupied property":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_wohneigentum);
                        break;
                    case "Purchase of owner-occupied property":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_kauf_wohneigentum);
                        break;
                    case "Purchase of shares in a housing cooperative or similar":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_anteilsscheine);
                        break;
                    case "Repayment of a mortgage":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_amortisation);
                        break;
                    case "Value-enhancing investments in existing owner-occupied property":
                        unterlagen =
                                context.getString(R.string.wefrechner_unterlagen_wertvermehrung);
                        break;
                }
                break;

            case "it":
                switch (selectedPurpose) {
                    case "Realizzazione dell’abitazione di proprietà ad uso proprio":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_wohneigentum);
                        break;
                    case "Acquisto dell’abitazione di proprietà ad uso proprio":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_kauf_wohneigentum);
                        break;
                    case "Acquisto di certificati di partecipazione ad una cooperativa di costruzione di abitazioni o di partecipazioni simili":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_anteilsscheine);
                        break;
                    case "Ammortamento di un mutuo ipotecario":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_amortisation);
                        break;
                    case "Investimenti per l’incremento del valore dell’abitazione di proprietà esistente ad uso proprio":
                        unterlagen =
                                context.getString(R.string.wefrechner_unterlagen_wertvermehrung);
                        break;
                }
                break;

            default:
                switch (selectedPurpose) {
                    case "Erstellung von selbstgenutztem Wohneigentum":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_wohneigentum);
                        break;
                    case "Kauf von selbstgenutztem Wohneigentum":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_kauf_wohneigentum);
                        break;
                    case "Erwerb von Anteilscheinen einer Wohnbaugenossenschaft oder ähnlichen Beteiligungen":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_anteilsscheine);
                        break;
                    case "Amortisation eines Hypothekardarlehens":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_amortisation);
                        break;
                    case "Wertvermehrende Investitionen an bestehendem selbstgenutztem Wohneigentum":
                        unterlagen = context.getString(R.string.wefrechner_unterlagen_wertvermehrung);
                        break;
                }
                break;
        }

        // If not Swiss, add hint
        if(DataManager.getInstance().getBasicData().getLandCd() != 756) {
            // The newline goes in only when a document text precedes, so the hint never starts
            // with a blank line.
            if(unterlagen.length() > 0) {
                unterlagen +="\n";
            }
            unterlagen += context.getString(R.string.wefrechner_unterlagen_auslaender);
        }

        // Trace: a landCd of 756 with unmatched purpose text leaves an empty string here, so the
        // none resource is returned; any other landCd always ends with the hint and skips this.
        if(unterlagen.length() == 0) {
            unterlagen = context.getString(R.string.wefrechner_unterlagen_none);
        }

        return unterlagen;
    }
}
