/*
 * Holds shared number formatters, each set up once in the static initializer and returned as the
 * same instance by its getter. Any change a caller makes to a returned formatter therefore affects
 * every other caller. Because DecimalFormat is not synchronized, the instances should not be used
 * from several threads at once. The four percent formatters follow the default locale completely.
 * The others use default-locale symbols with an apostrophe as the grouping separator.
 */
package ch.alredex.android.helper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatters {
    /**
     * Percent instances multiply by 100 before formatting. These four do not use the apostrophe
     * symbols below, so their grouping follows the locale.
     */
    private static final NumberFormat percentFormat              = NumberFormat.getPercentInstance();
    private static final NumberFormat decimalPercentFormat       = NumberFormat.getPercentInstance();
    private static final NumberFormat oneDecimalPercentFormat    = NumberFormat.getPercentInstance();
    private static final NumberFormat zinsNumberFormatter        = NumberFormat.getPercentInstance();
    private static final NumberFormat currency;
    private static final NumberFormat integerFormat;
    private static final NumberFormat integerNoGroupingFormat;
    private static final NumberFormat decimalNumberFormat;

    static {
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Only grouping is overridden; the decimal separator still comes from the default locale.
        formatSymbols.setGroupingSeparator('\'');

        percentFormat.setGroupingUsed(false);
        // Zero fraction digits round to whole percent, for example 0.127 gives 13%.
        percentFormat.setMaximumFractionDigits(0);
        decimalPercentFormat.setMaximumFractionDigits(2);
        decimalPercentFormat.setMinimumFractionDigits(2);
        // This and the formatter below have the same settings: 0.1 shows as 10.0 percent, and
        // 0.1234 as 12.34 percent.
        oneDecimalPercentFormat.setMaximumFractionDigits(2);
        oneDecimalPercentFormat.setMinimumFractionDigits(1);
        zinsNumberFormatter.setMaximumFractionDigits(2);
        zinsNumberFormatter.setMinimumFractionDigits(1);

        // The quoted '.-' is a literal suffix and the pattern has no fraction part, so 1234567
        // becomes 1'234'567.- and any fraction is rounded away.
        currency = new DecimalFormat("#,###,###\'.-\'", formatSymbols);
        currency.setGroupingUsed(true);
        integerFormat = new DecimalFormat("#,###,###", formatSymbols);
        integerFormat.setGroupingUsed(true);
        // Example: 1234567 becomes 1234567, with no separators and no fraction.
        integerNoGroupingFormat= new DecimalFormat("#", formatSymbols);
        integerNoGroupingFormat.setGroupingUsed(false);
        // Exactly two fraction digits: 1234.5 becomes 1'234.50 when the locale's decimal separator
        // is a period.
        decimalNumberFormat = new DecimalFormat("#,###,###.##", formatSymbols);
        decimalNumberFormat.setMaximumFractionDigits(2);
        decimalNumberFormat.setMinimumFractionDigits(2);
        decimalNumberFormat.setGroupingUsed(true);
    }

    public static NumberFormat getPercentFormatter() {
        return percentFormat;
    }

    public static NumberFormat getDecimalPercentFormatter() {
        return decimalPercentFormat;
    }

    public static NumberFormat getOneDecimalPercentFormat() { return oneDecimalPercentFormat; }

    public static NumberFormat getCurrencyFormatter() {
        return currency;
    }

    public static NumberFormat getIntegerFormatter() { return integerFormat; }

    public static NumberFormat getIntegerNoGroupingFormat() { return integerNoGroupingFormat; }

    public static NumberFormat getDecimalNumberFormatter() {
        return decimalNumberFormat;
    }

    public static NumberFormat getZinsNumberFormatter() { return zinsNumberFormatter; }
}
