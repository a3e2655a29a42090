/*
 * Shows a date picker dialog that lets the user choose the date a generated document is calculated
 * for, and hands the chosen day back as a yyyy-MM-dd string. The static show method builds the
 * fragment, stores the filter type both in a field and in the arguments, and attaches the
 * callback. onCreateDialog reads the filter type again, then the private helpers derive the
 * initial, minimum and maximum dates from it and from the basic data held by DataManager. With
 * PAST_YEARS every date is pinned to the last day of a year; otherwise the range ends at the
 * current moment.
 */
package ch.alredex.android.phone.documents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.DocumentFilterType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeneratedDocumentChangeDateDialogFragment extends DialogFragment {

    /**
     * Receives the picked day as a zero-padded year-month-day string, the form
     * GeneratedDocumentFragment parses back with yyyy-MM-dd.
     */
    public interface GeneratedDocumentDateChangedCallback {
        void onGeneratedDocumentDateChanged(String documentDate);
    }

    private GeneratedDocumentDateChangedCallback callback;
    /**
     * Stays NONE unless setFilterType sets it or the arguments restore it; every date helper and
     * the change listener branch on it.
     */
    private DocumentFilterType filterType = DocumentFilterType.NONE;

    private DatePicker datePicker;

    /**
     * The filter type is also passed as an argument, so a dialog the system recreates keeps it;
     * the callback is set on the new instance and set again by GeneratedDocumentFragment when it
     * finds a recreated dialog.
     */
    public static void showGeneratedDocumentChangeDateDialogFragment(FragmentManager fragmentManager, GeneratedDocumentDateChangedCallback callback, DocumentFilterType filterType) {
        GeneratedDocumentChangeDateDialogFragment dialogFragment = new GeneratedDocumentChangeDateDialogFragment();
        dialogFragment.setCallback(callback);
        dialogFragment.setFilterType(filterType);
        Bundle arguments = new Bundle();
        arguments.putSerializable("filterType", filterType);
        dialogFragment.setArguments(arguments);
        dialogFragment.show(fragmentManager, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState ) {
        // The arguments survive recreation while the field does not, so they win whenever they
        // carry a filter type.
        if (getArguments() != null && getArguments().getSerializable("filterType") != null) {
            filterType = (DocumentFilterType) getArguments().getSerializable("filterType");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle( getString( R.string.generated_document_change_title ));

        final View dialog = LayoutInflater.from(getContext()).inflate(R.layout.generated_document_change_date_dialog, null, false);
        datePicker = dialog.findViewById(R.id.generated_document_change_date);

        // set date/min/max
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getInitialDate());
        // getVersicherungsBeginn can return null when no basic data is loaded or the stored date
        // does not parse; the picker then keeps its own lower bound.
        Date minDate = getMinDate();
        Date maxDate = getMaxDate();
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }
        // The upper bound is always set: the current moment, or for PAST_YEARS the last day of the
        // previous year, so no later day can be picked.
        datePicker.setMaxDate(maxDate.getTime());

        // For past-year documents, force every selection to the last day of the chosen year.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                        if (filterType == DocumentFilterType.PAST_YEARS) {
                            datePicker.updateDate(year, Calendar.DECEMBER, 31);
                        }

                    }
                });

        builder.setView(dialog);

        // Only the positive button reports a date; with no callback attached the dialog just
        // closes.
        builder.setPositiveButton( getString( R.string.generated_document_calculate).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (callback != null) {
                    // DatePicker months are zero-based, hence the +1: year 2019, month index 2,
                    // day 7 becomes "2019-03-07".
                    String currentDate = String.format(Locale.getDefault(), "%1$04d-%2$02d-%3$02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                    callback.onGeneratedDocumentDateChanged(currentDate);
                }
                dismiss();
            }
        });

        builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        return builder.create();
    }

    void setCallback(GeneratedDocumentDateChangedCallback callback) {
        this.callback = callback;
    }

    public void setFilterType(DocumentFilterType filterType) {
        this.filterType = filterType;
    }

    /**
     * Starting point of the picker: the last day of the previous year for PAST_YEARS, otherwise
     * the current moment.
     */
    private Date getInitialDate() {
        if (filterType == DocumentFilterType.PAST_YEARS) {
            return getLastDayOfLastYear();
        }
        return Calendar.getInstance().getTime();
    }

    /**
     * For PAST_YEARS the lower bound moves to December 31 of the year in which
     * getVersicherungsBeginn falls, so that year-end is the earliest selectable one; otherwise it
     * is the parsed date itself, or null.
     */
    private Date getMinDate() {
        if (filterType == DocumentFilterType.PAST_YEARS && getVersicherungsBeginn() != null) {
            return getLastDayOfYear(getVersicherungsBeginn());
        }
        return getVersicherungsBeginn();
    }

    private Date getMaxDate() {
        if (filterType == DocumentFilterType.PAST_YEARS) {
            return getLastDayOfLastYear();
        }
        return Calendar.getInstance().getTime();
    }

    /**
     * Expects the stored value in yyyy-MM-dd form; a ParseException is swallowed and ends in the
     * null return below.
     */
    private Date getVersicherungsBeginn() {
        if (DataManager.getInstance().getBasicData() != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                return simpleDateFormat.parse(DataManager.getInstance().getBasicData().getVersicherungsbeginnDat());
            } catch (ParseException ignore) {

            }
        }
        return null;
    }

    /**
     * Moves the current moment back one year before pinning it to December 31, so the time of day
     * comes from now.
     */
    private Date getLastDayOfLastYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        return getLastDayOfYear(calendar.getTime());
    }

    /**
     * Keeps the year and time of day of forDate and replaces only month and day; December has 31
     * days, so setting the day never rolls into the next month.
     */
    private Date getLastDayOfYear(Date forDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(forDate);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getTime();
    }

}
