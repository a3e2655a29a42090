/*
 * Looks up string and drawable resources by name at runtime, using Resources.getIdentifier with a
 * fully qualified "package:type/name" string.
 */
package ch.alredex.android.helper;

import android.content.Context;

public class ResourceUtil {

    /**
     * Example: package "com.example.app", type "string" and name "greeting" give
     * "com.example.app:string/greeting".
     */
    private static final String RESOURCE_URI_FORMAT = "%1$s:%2$s/%3$s";

    public static String getStringResourceByName(Context context, String aString) {
        // An empty name returns "" without any lookup.
        if (aString.length() == 0) {
            return "";
        }

        // Example: "Größe" becomes "Groesse". Only the lowercase umlauts are replaced, so "Ü"
        // stays as it is.
        String resourceForName = aString.replace("ü", "ue");
        resourceForName = resourceForName.replace("ö", "oe");
        resourceForName = resourceForName.replace("ä", "ae");
        resourceForName = resourceForName.replace("ß", "ss");
        int resId = getStringResourceIdByName(context, resourceForName);
        // getIdentifier returns 0 when nothing matches: then "" as for an empty input.
        return resId == 0 ? "" : context.getString(resId);
    }

    private static int getStringResourceIdByName(Context context, String aString) {
        return getResourceId(context, "string", aString);
    }

    /**
     * Returns 0 when no drawable has that name, so callers must check the result before using it.
     */
    public static int getDrawableResourceIdByName(Context context, String aString) {
        return getResourceId(context, "drawable", aString);
    }

    private static int getResourceId(Context context, String resType, String resName) {
        String packageName = context.getApplicationContext().getPackageName();
        String uri = String.format(RESOURCE_URI_FORMAT, packageName, resType, resName);
        return context.getResources().getIdentifier(uri, null, null);
    }
}
