package ch.alredex.android.helper;

import ch.alredex.android.tablet.rechner.WizardType;

import java.util.Calendar;
import java.util.Date;

public class AlredexHelper {

    /**
     * Minimum date: for the WEF calculator 14 days from today, otherwise today.
     */
    public static Date wizardMinDate(WizardType type) {
        if (type == WizardType.Wef) {
            // Wef
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Adding to DAY_OF_YEAR rolls over into the next year, e.g. Dec 25 plus 14 gives Jan
            // 8.
            cal.add(Calendar.DAY_OF_YEAR, 14);
            return cal.getTime();
        } else {
            // today for all others
            return new Date();
        }
    }

}
