/*
 * Shows a dialog where the user edits a postal address, picks a country from radio buttons and
 * picks a date from which the address applies; the send button passes the values to a callback.
 * The static entry point creates the fragment, stores the callback and current address in fields,
 * shows it and logs an analytics event. onCreateDialog builds and pre-fills the form, then
 * attaches text and radio listeners that enable send only while isValid approves. The country list
 * from DataHelper is fetched here and again in isValid, and a radio button's child position
 * indexes it, so both fetches must return the same order.
 */
package ch.alredex.android.tablet.profil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.DataHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChangeAddressDialogFragment extends DialogFragment
{
	/**
	 * Set only through the private setters and never put into arguments or saved state, so a
	 * fragment the system recreated has a null callback and null basicData; send then skips the
	 * callback and just dismisses.
	 */
	private AddressChangedChallback callback;
	private EditText streetTextView;
	private EditText postfachTextView;
	private EditText plzTextView;
	private EditText ortTextView;
	private RadioGroup landRadioGroup;
	private DatePicker datePicker;
	private BasicData basicData;

	public static void showChangeAddressDialogFragment(BasicData basicData, FragmentManager fm, AddressChangedChallback callback)
	{
		// The setters run before show so that onCreateDialog, which runs after show, already sees
		// the callback and current address.
		ChangeAddressDialogFragment changeAddressDialogFragment = new ChangeAddressDialogFragment();
		changeAddressDialogFragment.setCallback(callback);
		changeAddressDialogFragment.setBasicData(basicData);
		changeAddressDialogFragment.show(fm, "CHANGE_ADDRESS_DIALOG");
		AnalyticsLogger.logEvent(AnalyticsEvent.AddressChangeDisplay);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.profile_address_change_title));

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.address_change_dialog, null, false);
		streetTextView = view.findViewById(R.id.profile_change_address_street);
		postfachTextView = view.findViewById(R.id.profile_change_address_postfach);
		plzTextView = view.findViewById(R.id.profile_change_address_plz);
		ortTextView = view.findViewById(R.id.profile_change_address_ort);
		landRadioGroup = view.findViewById(R.id.profile_change_address_land);
		datePicker = view.findViewById(R.id.profile_change_address_valid_from);

		// Each field is filled only when its current value exists; with no basicData the form
		// starts empty.
		if(basicData != null && basicData.getStrasse() != null)
			streetTextView.setText(basicData.getStrasse());
		if(basicData != null && basicData.getPostfach() != null)
			postfachTextView.setText(basicData.getPostfach());
		if(basicData != null && basicData.getPlz() != null)
			plzTextView.setText(basicData.getPlz());
		if(basicData != null && basicData.getOrt() != null)
			ortTextView.setText(basicData.getOrt());

		// Each map holds a String under "name" and a double under "value". Buttons are inserted in
		// list order, so child i of the group stands for countries.get(i).
		List<Map<String, Object>> countries = DataHelper.getCountries(getContext());
		for(Map<String, Object> country : countries)
		{
			RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.profile_change_radiobutton, landRadioGroup, false);
			radioButton.setText((String) country.get("name"));
			landRadioGroup.addView(radioButton, countries.indexOf(country));
			// Pre-checks the button whose value equals the current country code, for example code
			// 41 matches value 41.0.
			if(basicData != null && basicData.getLandCd() == (double) country.get("value"))
				radioButton.setChecked(true);
		}

		builder.setView(view);
		builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				if(callback != null)
				{
					// No country checked gives id -1, a null view and pos -1. Send is enabled only
					// after isValid saw pos >= 0, so the list lookups below get a real index.
					int landId = landRadioGroup.getCheckedRadioButtonId();
					View radioButton = landRadioGroup.findViewById(landId);
					int pos = landRadioGroup.indexOfChild(radioButton);

					double landCd = (double) countries.get(pos).get("value");
					String landName = (String) countries.get(pos).get("name");
					// DatePicker months start at zero, hence +1. The result is a zero-padded
					// year-month-day string.
					String validFrom = String.format(Locale.ROOT, "%1$04d-%2$02d-%3$02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());

					// The country code is cast from double to int here; the name goes along with
					// it.
					callback.onAddressChanged(streetTextView.getText().toString(), postfachTextView.getText().toString(),
							plzTextView.getText().toString(), ortTextView.getText().toString(), landName, (int) landCd, validFrom);
				}

				// The dialog closes after send whether or not a callback exists.
				dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				// Starts disabled even with a pre-filled form. The watchers are attached after the
				// text is set, so only a later edit or a country change can enable it.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		// Shrinks the dialog window when the keyboard opens, instead of letting the keyboard cover
		// the fields.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		TextWatcher watcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Runs after every edit in any of the four fields.
				if(isValid())
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				else
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		};

		streetTextView.addTextChangedListener(watcher);
		postfachTextView.addTextChangedListener(watcher);
		plzTextView.addTextChangedListener(watcher);
		ortTextView.addTextChangedListener(watcher);

		// Picking a country revalidates too. The date picker has no listener, so changing only the
		// date never enables send.
		landRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i)
			{
				if(isValid())
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				else
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		return dialog;
	}

	/**
	 * The address must be complete (street, a postal code of at least four characters, town and a
	 * chosen country) and must differ from the current one in at least one field. A dialog the
	 * system recreated has no current address, so any complete address counts as changed.
	 */
	private boolean isValid()
	{
		List<Map<String, Object>> countries = DataHelper.getCountries(getContext());

		int landId = landRadioGroup.getCheckedRadioButtonId();
		View radioButton = landRadioGroup.findViewById(landId);
		int pos = landRadioGroup.indexOfChild(radioButton);

		// pos is -1 when no button is checked, which yields code 0 and fails the landCd > 0 check.
		double landCd = pos < 0 ? 0 : (double) countries.get(pos).get("value");

		// the new address has to be complete
		boolean complete = streetTextView.getText().length() != 0
				&& plzTextView.getText().length() >= 4
				&& ortTextView.getText().length() != 0
				&& landCd > 0;

		// and differ from the current one
		boolean changed = basicData == null
				|| !streetTextView.getText().toString().equals(basicData.getStrasse())
				|| !postfachTextView.getText().toString().equals(basicData.getPostfach())
				|| !plzTextView.getText().toString().equals(basicData.getPlz())
				|| !ortTextView.getText().toString().equals(basicData.getOrt())
				|| landCd != basicData.getLandCd();

		// The post box is optional for completeness but still counts as a change. For example, a
		// changed street with postal code "80" is incomplete because it has fewer than four
		// characters, so send stays disabled.
		return changed && complete;
	}

	private void setCallback(AddressChangedChallback callback)
	{
		this.callback = callback;
	}

	private void setBasicData(BasicData basicData)
	{
		this.basicData = basicData;
	}

	/**
	 * landNr is the chosen country's code truncated to int. validFrom uses the padded
	 * year-month-day form built in the send handler.
	 */
	public interface AddressChangedChallback
	{
		void onAddressChanged(String street, String postfach, String plz, String ort, String land, int landNr, String validFrom);
	}
}
