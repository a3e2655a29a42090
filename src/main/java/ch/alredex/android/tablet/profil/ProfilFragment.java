/*
 * Shows the signed-in person's profile data and lets them ask for changes to their address and
 * email. onCreateView binds the views, wires each button to an alert, input dialog or wizard, and
 * ends by calling reloadData. reloadData hands basicDataCallback to DataManager under loader id
 * 4563452, and the result is stored in basicData and drawn by updateGui. Change requests first
 * store their input in fields, then start a loader whose onCreateLoader reads those fields. Each
 * callback destroys its own loader once it has handled the result, and a successful email or
 * address change calls reloadData again.
 */
package ch.alredex.android.tablet.profil;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.ErrorHandler;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.ResourceUtil;
import ch.alredex.android.helper.TextInputAlertDialogFragment;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.EmailChangeLoader;
import ch.alredex.android.loader.SendAddressChangeLoader;
import ch.alredex.android.loader.SendEmailVerificationLoader;
import ch.alredex.android.tablet.rechner.WizardActivity;
import ch.alredex.android.tablet.rechner.WizardType;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fragment to show profile data
 */
public class ProfilFragment extends Fragment implements ChangeAddressDialogFragment.AddressChangedChallback {

	/**
	 * Holds the last successfully loaded profile. It stays null until the first load finishes, and
	 * the address buttons ignore taps while it is null.
	 */
	private BasicData basicData;
	
	/**
	 * Created in onCreateView and used only by updateGui for the birth and entry dates. With the
	 * pattern below, 3 March 1970 is shown as "03.03.1970".
	 */
	private SimpleDateFormat simpleDateFormat;
	
	private TextView companyTextView;
	private TextView nameTextView;
	private TextView birthdayTextView;
	private TextView eintrittTextView;
	private TextView sexTextView;
	private TextView bestandesgruppeTextView;
	private TextView emailTextView;
	private TextView mobileTextView;
	private TextView personalnumberTextView;
	private TextView beschaeftigungsgradTextView;
	private TextView ahvsvnTitleTextView;
	private TextView ahvsvnTextView;
	private TextView statusTextView;
	private TextView zivilstandTextView;
	private LinearLayout lebenspartnerLayout;
	private TextView lebenspartnerTextView;
	private TextView privataddressTextView;
	private TextView jahreslohnTextView;
	private TextView jahreslohnSparenTextView;
	private TextView jahreslohnRisikoTextView;
	private Switch analyticsEnabledSwitch;
	
	private Button emailNotVerified;
	private Button addressNotVerified;
	private Button addAddress;
	private LinearLayout errorView;
	private TextView errorLabel;
	
	private CardView functionsCard;

	/* Changed address */
	private String newStreet;
	/**
	 * Together with newStreet, these fields are written by onAddressChanged just before the
	 * address loader is restarted. They are read only in addressChangeCallback.onCreateLoader, so
	 * they must hold the new values before the restart.
	 */
	private String newPostfach;
	private String newPLZ;
	private String newOrt;
	private String newLand;
	private int newLandCd;
	private String validFrom;
	/* Changed email */
	private String newEmailAddress;
	/* Changed Zivilstand */
	private String newCivilStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profil, container, false);

		// The default locale is used here, but the pattern fixes the order and separators, so the
		// output layout is the same in every locale.
		simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		
		companyTextView = view.findViewById(R.id.profile_company);
		nameTextView = view.findViewById(R.id.profile_name);
		birthdayTextView = view.findViewById(R.id.profile_birthdate);
		eintrittTextView = view.findViewById(R.id.profile_eintritt);
		sexTextView = view.findViewById(R.id.profile_sex);
		bestandesgruppeTextView = view.findViewById(R.id.profile_bestandesgruppe);
		emailTextView = view.findViewById(R.id.profile_email);
		mobileTextView = view.findViewById(R.id.profile_mobile);
		personalnumberTextView = view.findViewById(R.id.profile_personal_number);
		beschaeftigungsgradTextView = view.findViewById(R.id.profile_beschaeftigungsgrad);
		ahvsvnTextView = view.findViewById(R.id.profile_ahv_svn);
		ahvsvnTitleTextView = view.findViewById(R.id.profile_ahv_svn_title);
		statusTextView = view.findViewById(R.id.profile_status);
		zivilstandTextView = view.findViewById(R.id.profile_zivilstand);
		lebenspartnerLayout = view.findViewById(R.id.profil_lebenspartner_layout);
		lebenspartnerTextView = view.findViewById(R.id.profile_lebenspartner);
		privataddressTextView = view.findViewById(R.id.profile_address);
		jahreslohnTextView = view.findViewById(R.id.profile_jahreslohn);
		jahreslohnSparenTextView = view.findViewById(R.id.profile_jahreslohn_sparen);
		jahreslohnRisikoTextView = view.findViewById(R.id.profile_jahreslohn_risiko);
		Button changeAddressButton = view.findViewById(R.id.profile_change_address);
		Button changeZivilstandButton = view.findViewById(R.id.profile_change_zivilstand);
		Button changeLebenspartnerButton = view.findViewById(R.id.profile_change_lebenspartner);
		Button changeEmailButton = view.findViewById(R.id.profile_change_email);
		emailNotVerified = view.findViewById(R.id.profile_email_not_verified);
		addressNotVerified = view.findViewById(R.id.profile_address_not_verified);
		addAddress = view.findViewById(R.id.profile_add_address);
		errorView = view.findViewById(R.id.profil_error_view);
        errorLabel = view.findViewById(R.id.profil_error_label);
        Button tryAgainButton = view.findViewById(R.id.profil_try_again);
		functionsCard = view.findViewById(R.id.profile_functions_card);
		analyticsEnabledSwitch = view.findViewById(R.id.profile_settings_analytics_enabled_switch);

		// This button only explains that an address change is still pending. It sends no request.
		addressNotVerified.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_alert_title), getString(R.string.profile_pending_alert_message), getString(R.string.ok), "PENDING_ADDRESS_ALERT", getActivity().getSupportFragmentManager(), false);
			}
		});
		emailNotVerified.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Choosing the resend option restarts loader 57456 with emailVerificationCallback.
				// Using restartLoader instead of initLoader makes every confirmation send a new
				// verification request, even if a loader with that id still exists.
				MessageAlertDialogFragment.showMessageFragment(getString(R.string.profile_pending_validation_title), getString(R.string.profile_pending_validation_text), getString(R.string.profile_pending_validation_resend), getString(R.string.ok), "PENDING_VALIDATION_ALERT", getActivity().getSupportFragmentManager(), false, new MessageAlertDialogFragment.MessageAlertCallback() {
					@Override
					public void onPositiveResult() {
						getActivity().getSupportLoaderManager().restartLoader(57456, null, emailVerificationCallback);
					}
				});
			}
		});
		changeZivilstandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning), getString(R.string.profile_change_zivilstand_info), getString(R.string.ok), "CHANGE_ZIVILSTAND_INFO", getActivity().getSupportFragmentManager(), false);
			}
		});
		changeAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// While an address change is still open, the dialog is blocked and only a warning
				// is shown. If no profile has loaded yet, neither branch runs and the tap does
				// nothing.
				if (basicData != null && basicData.isOpenAddressTask()) {
					MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning), getString(R.string.profile_change_address_not_possible), getString(R.string.ok), "CHANGE_ADDRESS_NOT_POSSIBLE", getActivity().getSupportFragmentManager(), false);
				} else if (basicData != null) {
					ChangeAddressDialogFragment.showChangeAddressDialogFragment(basicData, getActivity().getSupportFragmentManager(), ProfilFragment.this);
				}
			}
		});
		// Has the same rules as the change-address button. It is shown in place of the address
		// text when no usable address exists.
		addAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (basicData != null && basicData.isOpenAddressTask()) {
					MessageAlertDialogFragment.showMessageFragment(getString(R.string.warning), getString(R.string.profile_change_address_not_possible), getString(R.string.ok), "CHANGE_ADDRESS_NOT_POSSIBLE", getActivity().getSupportFragmentManager(), false);
				} else if (basicData != null) {
					ChangeAddressDialogFragment.showChangeAddressDialogFragment(basicData, getActivity().getSupportFragmentManager(), ProfilFragment.this);
				}
			}
		});
		changeEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsLogger.logEvent(AnalyticsEvent.EmailChangeDisplay);
				TextInputAlertDialogFragment.showTextInputFragment(getString(R.string.profile_change_email_title), getString(R.string.profile_change_email_text), getString(R.string.send), getString(R.string.cancel), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "CHANGE_EMAIL_TAG", getActivity().getSupportFragmentManager(), new TextInputAlertDialogFragment.TextInputCallback() {
					@Override
					public void onTextEntered(String text) {
						// A request is sent when the entered address differs from the current one,
						// or when the current one is unverified. Entering the current, already
						// verified address does nothing. newEmailAddress is set before
						// performRequest because EmailChangeLoader gets its address from that
						// field when it is created.
						if (basicData != null && (!basicData.getEmail().equals(text) || !basicData.isEmailVerified())) {
							newEmailAddress = text;
							LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
							callbacks.put(3253534L, sendEmailChangeCallback);
							DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
						}
					}
				});
			}
		});
		changeLebenspartnerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The wizard is chosen by the name of WizardType.Lebenspartner, passed under the
				// extra key "wizardType".
				Intent i = new Intent(getActivity(), WizardActivity.class);
				i.putExtra("wizardType", WizardType.Lebenspartner.getName());
				startActivity(i);
			}
		});
		// The switch is set from the stored setting before the listener is attached. This way the
		// initial setChecked does not call setAnalyticsEnabled again.
		analyticsEnabledSwitch.setChecked(AnalyticsLogger.areAnalyticsEnabled());
		analyticsEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				AnalyticsLogger.setAnalyticsEnabled(checked);
			}
		});
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

		// The first load starts only after every view field is assigned, because the callbacks
		// write to errorView, errorLabel and the text views.
		reloadData();

		return view;
	}

    /**
     * (re)load the profil basic data
     */
    public void reloadData() {
        // Without an activity there is no LoaderManager, so the call does nothing. Any earlier
        // error view is hidden before each new attempt, so a stale error does not stay visible
        // while loading.
        if (getActivity() != null) {
            errorView.setVisibility(View.GONE);
            LongSparseArray<LoaderManager.LoaderCallbacks> callbacks = new LongSparseArray<>();
            callbacks.put(4563452L, basicDataCallback);
            DataManager.getInstance().performRequest(callbacks, getActivity().getSupportLoaderManager(), getActivity());
        }
    }
	
	private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
		@Override
		public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
			return new BasicDataLoader(getActivity(), true);
		}

		@Override
		public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> result) {
			// A result that arrives after the fragment left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			// A non-null result replaces basicData and redraws the screen. Otherwise the error
			// view is shown only when ErrorHandler.handleException returns true, and basicData
			// keeps its old value.
			if (result.getResult() != null) {
				basicData = result.getResult();
				updateGui();
			} else if (ErrorHandler.handleException(getActivity(), result.getException())) {
                errorView.setVisibility(View.VISIBLE);
                errorLabel.setText(ErrorHandler.getErrorText(getActivity()));
            }
			// The loader is destroyed after both success and failure. This removes it from the
			// LoaderManager, so the next reloadData with the same id creates a new loader instead
			// of reusing this finished one.
			getActivity().getSupportLoaderManager().destroyLoader(4563452);
		}

		@Override
		public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {}
	};
	
	private final LoaderManager.LoaderCallbacks<Boolean> emailVerificationCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			// The Boolean result of this loader is not checked. Its callback only cleans up the
			// loader.
			return new SendEmailVerificationLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
			// A result that arrives after the fragment left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			getActivity().getSupportLoaderManager().destroyLoader(57456);
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {}
	};

	private final LoaderManager.LoaderCallbacks<Boolean> sendEmailChangeCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			// The loader captures newEmailAddress when it is created, so a later change to the
			// field does not affect a request already running.
			return new EmailChangeLoader(getActivity(), newEmailAddress);
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
			// A result that arrives after the fragment left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			// On failure, an error alert is shown and the profile is not reloaded. On success, the
			// profile is reloaded so the new address and its verification state appear.
			if(!aBoolean) {
				MessageAlertDialogFragment.showMessageFragment(
					getString(R.string.error),
					getString(R.string.send_nok_tryagain),
					getString(R.string.ok),
					"CHANGE_EMAIL_ALERT_FAILED",
					getActivity().getSupportFragmentManager(),
					true
				);
			} else {
				MessageAlertDialogFragment.showMessageFragment(
					getString(R.string.success),
					getString(R.string.profile_change_email_success),
					getString(R.string.ok),
					"CHANGE_EMAIL_ALERT_SUCCESS",
					getActivity().getSupportFragmentManager(),
					true
				);
				reloadData();
			}

			// Destroyed under 3253534, the id this callback was registered with in the email
			// dialog. A new change request therefore builds a new EmailChangeLoader with the
			// current newEmailAddress.
			getActivity().getSupportLoaderManager().destroyLoader(3253534);
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {}
	};
	
	/**
	 * This loader does not go through DataManager. onAddressChanged restarts it directly under id
	 * 39249234, the same id destroyed below.
	 */
	private final LoaderManager.LoaderCallbacks<Boolean> addressChangeCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			return new SendAddressChangeLoader(getActivity(), newStreet, newPostfach, newPLZ, newOrt, newLand, newLandCd, validFrom);
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
			// A result that arrives after the fragment left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			// On success, reloadData refreshes basicData, so isOpenAddressTask can now block
			// further changes and show the pending-address button.
			if(!aBoolean) {
				MessageAlertDialogFragment.showMessageFragment(
					getString(R.string.error),
					getString(R.string.profile_address_nok),
					getString(R.string.ok),
					"CHANGE_ADDRESS_ALERT_FAILED",
					getActivity().getSupportFragmentManager(),
					true
				);
			} else {
				MessageAlertDialogFragment.showMessageFragment(
					getString(R.string.success),
					getString(R.string.profile_address_ok),
					getString(R.string.ok),
					"CHANGE_ADDRESS_ALERT_SUCCESS",
					getActivity().getSupportFragmentManager(),
					true
				);
				reloadData();
			}

			getActivity().getSupportLoaderManager().destroyLoader(39249234);
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {}
	};

    /**
     * Display all info from the basicData
     */
    private void updateGui() {
        // Skips drawing when the fragment is detached or nothing has loaded, so a late call cannot
        // touch views of a removed fragment.
        if(isAdded() && basicData != null) {
        	functionsCard.setVisibility(View.VISIBLE);
			companyTextView.setText(basicData.getArbeitgeber());
			nameTextView.setText(basicData.getVorname() + " " + basicData.getName());
            // If the parsed date is missing, the raw date string from the profile is shown
            // unformatted.
            if (basicData.getGeburtsDate() != null) {
                birthdayTextView.setText(simpleDateFormat.format(basicData.getGeburtsDate()));
            } else {
                birthdayTextView.setText(basicData.getGeburtsDat());
            }
            if (basicData.getFirmaEintrittDate() != null) {
                eintrittTextView.setText(simpleDateFormat.format(basicData.getFirmaEintrittDate()));
            } else {
                eintrittTextView.setText(basicData.getFirmaEintrittDat());
            }
			// The sex value is turned into a string resource name by replacing "ä" with "ae". For
			// example, "männlich" is looked up as "maennlich".
			sexTextView.setText(ResourceUtil.getStringResourceByName(getActivity(), basicData.getSex().replace("ä", "ae")));
			bestandesgruppeTextView.setText(basicData.getBestandesGruppeBezeichnung() + " (" + basicData.getBestandesGruppeKurzBez() + ")");
			emailTextView.setText(basicData.getEmail());
			mobileTextView.setText(basicData.getMobile());
			personalnumberTextView.setText(basicData.getExternId());
			// The employment level is shown with the shared percent formatter, not as the raw
			// number.
			beschaeftigungsgradTextView.setText(NumberFormatters.getPercentFormatter().format(basicData.getGradBeschaeftigung()));
            // The SVN is shown when it is present and not empty, with a matching title. Otherwise
            // the title switches to AHV and the AHV value is shown.
            if (basicData.getSvn() != null && !basicData.getSvn().isEmpty()) {
                ahvsvnTitleTextView.setText(getString(R.string.profile_svn));
                ahvsvnTextView.setText(basicData.getSvn());
            } else {
                ahvsvnTitleTextView.setText(getString(R.string.profile_ahv));
                ahvsvnTextView.setText(basicData.getAhv());
            }
			statusTextView.setText(basicData.getPlanAnschlussStatus());
			// The civil status becomes a resource name by replacing spaces with underscores and
			// lowercasing. For example, "In Partnerschaft" is looked up as "in_partnerschaft".
			zivilstandTextView.setText(ResourceUtil.getStringResourceByName(getActivity(), basicData.getZivilstand().replace(" ", "_").toLowerCase()));
			// The partner row is shown only for civil status code 8 with a non-empty partner name.
			// In all other cases the row is hidden and its text cleared, so a redraw never leaves
			// an old name behind.
			if(basicData.getZivilstandCd() == 8 && !basicData.getPartnerName().isEmpty()) {
				lebenspartnerLayout.setVisibility(View.VISIBLE);
				lebenspartnerTextView.setVisibility(View.VISIBLE);
				lebenspartnerTextView.setText(basicData.getPartnerName());
			} else {
				lebenspartnerLayout.setVisibility(View.GONE);
				lebenspartnerTextView.setVisibility(View.GONE);
				lebenspartnerTextView.setText("");
			}

			// An address counts as present only when both street and town are non-empty. If either
			// is missing, the address text is hidden and the add-address button is shown.
			if (basicData.getStrasse() != null && !basicData.getStrasse().isEmpty()
					&& basicData.getOrt() != null && !basicData.getOrt().isEmpty()) {
				privataddressTextView.setVisibility(View.VISIBLE);
				addAddress.setVisibility(View.GONE);
				// The format resource receives five values in this order: first name, name,
				// street, postal code and town.
				privataddressTextView.setText(String.format(Locale.getDefault(), getString(R.string.profile_adress_formatter), basicData.getVorname(), basicData.getName(), basicData.getStrasse(), basicData.getPlz(), basicData.getOrt()));
			} else {
				privataddressTextView.setVisibility(View.GONE);
				addAddress.setVisibility(View.VISIBLE);
			}

			// The not-verified button is shown only while the email is unverified. Tapping it
			// offers to resend the verification.
			if (basicData.isEmailVerified()) {
				emailNotVerified.setVisibility(View.GONE);
			} else {
				emailNotVerified.setVisibility(View.VISIBLE);
			}
			// The pending-address button is shown exactly while isOpenAddressTask is true, the
			// same condition that blocks the change dialogs.
			if (basicData.isOpenAddressTask()) {
				addressNotVerified.setVisibility(View.VISIBLE);
			} else {
				addressNotVerified.setVisibility(View.GONE);
			}

			// The reported, savings and insured salaries are all formatted with the shared
			// currency formatter.
			jahreslohnTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnGemeldet()));
			jahreslohnSparenTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnSpar()));
			jahreslohnRisikoTextView.setText(NumberFormatters.getCurrencyFormatter().format(basicData.getLohnVersichert()));
		}
	}

	/**
	 * Method called by the ChangeAddressDialogFragment to send a request to change the address
	 * @param newStreet address
	 * @param newPostfach address
	 * @param newPLZ address
	 * @param newOrt address
	 * @param newLand address
	 * @param newLandCd address
	 * @param validFrom address
	 */
	@Override
	public void onAddressChanged(String newStreet, String newPostfach, String newPLZ, String newOrt, String newLand, int newLandCd, String validFrom) {
		// All seven values are stored before the restart below, because the loader is built from
		// these fields and not from the method arguments.
		this.newStreet = newStreet;
		this.newPostfach = newPostfach;
		this.newPLZ = newPLZ;
		this.newOrt = newOrt;
		this.newLand = newLand;
		this.newLandCd = newLandCd;
		this.validFrom = validFrom;
		// restartLoader discards any loader still held under this id. A new address submission
		// therefore always sends a new request with the values just stored.
		getActivity().getSupportLoaderManager().restartLoader(39249234,null, addressChangeCallback);
	}
	
}
