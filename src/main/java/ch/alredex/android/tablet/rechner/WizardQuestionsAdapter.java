/*
 * Builds the pages of a wizard ViewPager: one page for each currently visible question, plus a
 * closing resume page. For each question page, the question's type string picks a builder. The
 * builder inflates a layout and pre-fills it from the shared results map, or from BasicData
 * defaults when no answer is saved. It checks the input and, when the user confirms, calls the
 * delegate's receivedAnswer and then nextQuestion. The adapter reads results but never writes to
 * it. Page count and content are recomputed from results on every call, and each page is rebuilt
 * whenever the pager is notified.
 */
package ch.alredex.android.tablet.rechner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.helper.AlredexHelper;
import ch.alredex.android.helper.DataHelper;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardQuestionsAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Question definitions. They are filtered together with results by
     * WizardQuestionHelper.visibleQuestions, so the same data can yield different page lists as
     * answers change.
     */
    private WizardData data;
    private BasicData basicData;
    /**
     * Answers keyed by each question's save identifier. A value can be a String (yes/no, amounts,
     * dates, table choices), a Map built by a page on submit, or a JSONObject. Each reader handles
     * the shapes it expects.
     */
    private Map<String, Object> results;
    private WizardPagerDelegate delegate;
    /**
     * Controls which rows the resume page appends on non-tablets: "Sent" when true, "Send" when
     * false. It is read only when the resume page is instantiated.
     */
    private boolean mailSent = false;
    private WizardType wizardType;
    /**
     * Writes date answers and parses them back in the same day.month.year pattern. For example,
     * picker day 7 of month index 2 becomes "07.03." followed by the four-digit year.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Only used as the second argument when formatting the yesNoSäule3a question text, grouped by
     * the integer formatter.
     */
    private long maxSaeule3a;
    /**
     * Starting amount for the einkaufBetrag page when no answer is saved. It is capped at the
     * delegate's calculated maximum before display.
     */
    private Double betrag;


    /**
     * Keeps the given results map itself rather than a copy, so later changes made by the delegate
     * to that map are visible here. The date formatter is fixed to the pattern used by dateCell.
     */
    WizardQuestionsAdapter(Context context, WizardData data, WizardPagerDelegate delegate, Map<String, Object> results, BasicData basicData, long maxSaeule3a, Double betrag, WizardType wizardType) {
        this.context = context;
        this.data = data;
        this.delegate = delegate;
        this.results = results;
        this.basicData = basicData;
        this.maxSaeule3a = maxSaeule3a;
        this.betrag = betrag;
        this.wizardType = wizardType;
        this.simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    @Override
    public int getCount() {
        // The last index is always the resume page. With 4 visible questions the count is 5, and
        // the resume page sits at index 4. The list is recomputed on each call, so an answer that
        // hides or reveals questions changes the count.
        return WizardQuestionHelper.visibleQuestions(data, results).size() + 1; // +1 for resume page
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager destroy and re-instantiate all pages after
        // notifyDataSetChanged. This is how new answers, visibility changes, mailSent and
        // basicData reach pages that already exist.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The object returned by instantiateItem is the page view itself, so identity comparison
        // is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view;
        TextView title;
        TextView subtitle;
        // resume page
        if (position == WizardQuestionHelper.visibleQuestions(data, results).size()) {
            // load xml based layout
            LayoutInflater inflater = LayoutInflater.from(context);
            // The resume page is chosen when the position equals the number of visible questions,
            // which is the extra index added by getCount.
            view = inflater.inflate(R.layout.wizard_resume_list_entry, container, false);
            ListView resumeListView = view.findViewById(R.id.wizard_resume_list);

            // The delegate's sendable data must hold a "fragen" list of maps. Each map's "frage"
            // becomes a row key and its "antwort" the row detail, keeping the list order.
            List<Map> answers = (List<Map>) delegate.prepareSendableData().get("fragen");
            List<WizardResumeData> resumeData = new ArrayList<>();
            for (Map m : answers) {
                WizardResumeData question = new WizardResumeData();
                question.setKey((String) m.get("frage"));
                question.setDetail((String) m.get("antwort"));
                resumeData.add(question);
            }
            // On non-tablets, extra rows follow the answers in a fixed order: "Unterlagen" only
            // for Wef, "Bank" for every type except Lebenspartner and Wef, then "Sent" once
            // mailSent is true. These rows carry a key but no detail.
            if (!context.getResources().getBoolean(R.bool.isTablet)) {
                if (wizardType == WizardType.Wef) {
                    WizardResumeData unterlagen = new WizardResumeData();
                    unterlagen.setKey("Unterlagen");
                    resumeData.add(unterlagen);
                }
                if (wizardType != WizardType.Lebenspartner && wizardType != WizardType.Wef) {
                    WizardResumeData bank = new WizardResumeData();
                    bank.setKey("Bank");
                    resumeData.add(bank);
                }
                if (mailSent) {
                    WizardResumeData mail = new WizardResumeData();
                    mail.setKey("Sent");
                    resumeData.add(mail);
                }
            }
            // The Einkauf disclaimer row is added on both tablets and phones and carries its text
            // as the detail.
            if (wizardType == WizardType.Einkauf) {
                WizardResumeData disclaimer = new WizardResumeData();
                disclaimer.setKey("Disclaimer");
                disclaimer.setDetail(context.getString(R.string.einkaufsrechner_antrag_disclaimer));
                resumeData.add(disclaimer);
            }
            // "Send" is appended last and only while mailSent is false, so on phones exactly one
            // of "Sent" or "Send" appears.
            if (!context.getResources().getBoolean(R.bool.isTablet)) {
                if (!mailSent) {
                    WizardResumeData sendDialog = new WizardResumeData();
                    sendDialog.setKey("Send");
                    resumeData.add(sendDialog);
                }
            }

            // The row adapter receives results, basicData and delegate along with the rows, so
            // actions on the resume list can reach the same shared state.
            resumeListView.setAdapter(new WizardResumeAdapter(context, resumeData, results, basicData, delegate));

            // collate with container and return
            container.addView(view);
            // Resume rows use their own layout and skip the title and subtitle setup that the
            // question pages share below.
            return view;
        }
        // Uses the same visible-question list as getCount, so position 0 to count-2 maps directly
        // onto it.
        WizardQuestion question = WizardQuestionHelper.visibleQuestions(data, results).get(position);
        String titleText = question.getTitle();
        String subtitleText = question.getQuestionText();

        // The type is matched with exact, case-sensitive string equality. An unrecognised type
        // falls through to the final branch.
        if (question.getType().equals("yesNo")) {
            view = yesNoCell(container, question);
        } else if (question.getType().equals("yesNoSäule3a")) {
            view = yesNoSauele3aCell(container, question);
            // The question text is used as a format string with two arguments: the current
            // calendar year, then maxSaeule3a with grouping.
            subtitleText = String.format(Locale.getDefault(), question.getQuestionText(), Calendar.getInstance().get(Calendar.YEAR), NumberFormatters.getIntegerFormatter().format(maxSaeule3a));
        } else if (question.getType().equals("inputCHF")) {
            view = inputChfCell(container, question);
        } else if (question.getType().equals("zivilstand")) {
            view = zivilstandCell(container, question);
            // The stored civil status becomes a resource name by replacing spaces with underscores
            // and lowercasing. For example, "Eingetragene Partnerschaft" looks up
            // "eingetragene_partnerschaft", and the localized result is shown in upper case.
            String zivilstand = ResourceUtil.getStringResourceByName(context, basicData.getZivilstand().replace(" ", "_").toLowerCase()).toUpperCase();
            // A pending civil-status change selects a different text; zivilstandCell hides the
            // yes/no choice in the same case.
            if (basicData.isOpenCivilTask()) {
                subtitleText = String.format(Locale.getDefault(), context.getString(R.string.einkaufsrechner_wizard_zivilstand_pending), zivilstand);
            } else {
                subtitleText = String.format(Locale.getDefault(), context.getString(R.string.einkaufsrechner_wizard_zivilstand), zivilstand);
            }
        } else if (question.getType().equals("address")) {
            // The open-address-task flag is passed on so that the builder disables editing, while
            // the subtitle below switches to the pending text.
            view = addressCell(container, question, basicData.isOpenAddressTask());
            if (basicData.isOpenAddressTask()) {
                // Formatting with no arguments still processes the format string, so escapes such
                // as %% are resolved before display.
                subtitleText = String.format(Locale.getDefault(), context.getString(R.string.wizard_addess_change_pending));
            }
        } else if (question.getType().equals("tableView")) {
            view = tableViewCell(container, question);
        } else if (question.getType().equals("einkaufBetrag")) {
            view = einkaufBetragCell(container, question);
            // The question text takes the delegate's maximum amount, formatted as an integer with
            // grouping. The same maximum bounds the input on the page.
            subtitleText = String.format(Locale.getDefault(), question.getQuestionText(), NumberFormatters.getIntegerFormatter().format(delegate.calculateMaxBetrag()));
        } else if (question.getType().equals("date")) {
            view = dateCell(container, question);
        } else if (question.getType().equals("lebenspartner")) {
            view = lebenspartnerCell(container, question);
        } else if (question.getType().equals("bank")) {
            view = bankCell(container, question);
        } else {
            // load xml based layout
            LayoutInflater inflater = LayoutInflater.from(context);
            // Fallback page for unknown types: both buttons only move on and record no answer.
            view = inflater.inflate(R.layout.wizard_yesno_list_entry, container, false);
            RadioButton yesButton = view.findViewById(R.id.wizard_yesno_yes);
            RadioButton noButton = view.findViewById(R.id.wizard_yesno_no);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.nextQuestion();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.nextQuestion();
                }
            });
        }
        // common modifications to each question
        title = view.findViewById(R.id.wizard_title);
        subtitle = view.findViewById(R.id.wizard_subtitle);
        title.setText(titleText);
        subtitle.setText(subtitleText);

        // collate with container and return
        container.addView(view);
        return view;
    }

    /**
     * Date page. Next stores the picked date as a dd.MM.yyyy string, and a saved string restores
     * the picker.
     */
    private View dateCell(ViewGroup container, WizardQuestion question) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_date_list_entry, container, false);
        final DatePicker datePicker = view.findViewById(R.id.wizard_date);
        TextView noteView = view.findViewById(R.id.wizard_date_note);
        Button nextButton = view.findViewById(R.id.wizard_next);


        // The picker's month is zero-based, like Calendar's, so its value is copied without
        // adjustment. The current time of day is left in the Calendar but is not part of the
        // formatted string.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, datePicker.getYear());
                cal.set(Calendar.MONTH, datePicker.getMonth());
                cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                delegate.receivedAnswer(question.getSaveIdentifier(), simpleDateFormat.format(cal.getTime()));
                delegate.nextQuestion();

            }
        });

        // For Wef the picker starts on the wizard's minimum date instead of today.
        if (wizardType == WizardType.Wef) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(AlredexHelper.wizardMinDate(wizardType));
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }

        // Future questions get a lower bound from the wizard's minimum date and no upper bound.
        // All other date questions are capped at today and have no lower bound.
        if (question.isInFuture()) {
            datePicker.setMinDate(AlredexHelper.wizardMinDate(wizardType).getTime());
        } else {

            datePicker.setMaxDate(new Date().getTime());

        }

        // The note is a string resource name; a null or empty note hides the view and frees its
        // space.
        if (question.getNote() != null && !question.getNote().isEmpty()) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(ResourceUtil.getStringResourceByName(context, question.getNote()));
        } else {
            noteView.setVisibility(View.GONE);
        }

        // The saved value is cast to String and parsed in the same pattern that Next writes. A
        // parse failure leaves the picker on its initial date.
        if (results.get(question.getSaveIdentifier()) != null) {
            try {

                Date parseDatum = simpleDateFormat.parse((String) results.get(question.getSaveIdentifier()));
                Calendar cal = Calendar.getInstance();
                cal.setTime(parseDatum);
                datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException ignored) {
            }
        }
        return view;
    }

    /**
     * Amount page built on the CHF input layout, with an upper bound taken from the delegate and a
     * prefilled default.
     */
    private View einkaufBetragCell(ViewGroup container, WizardQuestion question) {
        View view;
        final LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_input_chf_list_entry, container, false);
        final EditText editText = view.findViewById(R.id.wizard_inputchf_input);
        Button nextButton = view.findViewById(R.id.wizard_next);
        final TextView errorTextView = view.findViewById(R.id.wizard_inputchf_error);
        // The error text is a format string filled with the maximum, so one message covers both
        // the empty and the too-large case.
        errorTextView.setText(String.format(Locale.getDefault(), question.getErrorText(), NumberFormatters.getIntegerFormatter().format(delegate.calculateMaxBetrag())));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input only shows the error and stays on the page.
                if (editText.getText().toString().isEmpty()) {
                    errorTextView.setVisibility(View.VISIBLE);
                } else {
                    // The typed text and the maximum are compared as whole numbers. The maximum
                    // comes from formatting the delegate's value without grouping and parsing it
                    // back. If that yields "12000", then 12001 is rejected and 12000 is accepted.
                    Long value = Long.valueOf(editText.getText().toString());
                    int max = Integer.valueOf(NumberFormatters.getIntegerNoGroupingFormat().format(delegate.calculateMaxBetrag()));
                    if (value > max) {
                        errorTextView.setVisibility(View.VISIBLE);
                    } else {
                        // The keyboard is hidden before advancing so that it does not stay open
                        // over the next page.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        // The answer is stored as the typed string, not as the parsed number.
                        delegate.receivedAnswer(question.getSaveIdentifier(), editText.getText().toString());
                        delegate.nextQuestion();
                    }
                }
            }
        });
        // Typing hides the error again. INVISIBLE keeps the error's space, so the layout does not
        // jump.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editText.getText().toString().isEmpty()) {
                    errorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // A saved answer wins. Otherwise the field shows the smaller of betrag and the maximum
        // without grouping; for example, betrag 5000 with maximum 3000 shows "3000".
        if (results.get(question.getSaveIdentifier()) != null) {
            editText.setText((String) results.get(question.getSaveIdentifier()));
        } else {
            double value = Math.min(betrag, delegate.calculateMaxBetrag());
            editText.setText(NumberFormatters.getIntegerNoGroupingFormat().format(value));
        }
        return view;
    }

    /**
     * List page: tapping an entry stores that entry and advances at once. A saved choice is not
     * highlighted when the page is rebuilt.
     */
    private View tableViewCell(ViewGroup container, WizardQuestion question) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_table_list_entry, container, false);
        final ListView listView = view.findViewById(R.id.wizard_list);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, question.getValues()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored answer is the adapter item, which is the element of
                // question.getValues at the tapped position.
                delegate.receivedAnswer(question.getSaveIdentifier(), listView.getAdapter().getItem(position));
                delegate.nextQuestion();
            }
        });
        return view;
    }

    /**
     * Address page with street, postcode, city and a country radio group. While an address task is
     * open, every input is disabled, but Next still validates and submits the shown values.
     */
    private View addressCell(ViewGroup container, final WizardQuestion question, boolean openAddressTask) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_address_list_entry, container, false);
        final EditText addressInputStrasse = view.findViewById(R.id.wizard_address_street);
        final TextView addressStrasseError = view.findViewById(R.id.wizard_address_street_error);
        final EditText addressInputPlz = view.findViewById(R.id.wizard_address_plz);
        final TextView addressPlzError = view.findViewById(R.id.wizard_address_plz_error);
        final EditText addressInputOrt = view.findViewById(R.id.wizard_address_ort);
        final TextView addressOrtError = view.findViewById(R.id.wizard_address_ort_error);
        final RadioGroup addressInputLand = view.findViewById(R.id.wizard_address_land);
        final TextView addressLandError = view.findViewById(R.id.wizard_address_land_error);
        Button addressNextButton = view.findViewById(R.id.wizard_next);
        // Each country map supplies a display "name" and a numeric "value"; the name is what gets
        // stored.
        final List<Map<String, Object>> countries = DataHelper.getCountries(context);
        for (Map m : countries) {
            // Buttons are inserted at their country's list index, so a child's index in the group
            // equals its index in countries. The Next handler relies on this to map the checked
            // button back to a country.
            RadioButton rb = (RadioButton) LayoutInflater.from(context).inflate(R.layout.profile_change_radiobutton, addressInputLand, false);
            rb.setText((String) m.get("name"));
            rb.setEnabled(!openAddressTask);
            addressInputLand.addView(rb, countries.indexOf(m));
            // With a saved answer, the country is matched by name; without one, it is matched
            // against basicData's country code.
            if (results.containsKey(question.getSaveIdentifier())) {
                // A saved answer can be a JSONObject restored from storage, or a Map
                // built by this page on submit. Both shapes carry the same keys.
                if (results.get(question.getSaveIdentifier()) instanceof JSONObject) {
                    // A JSONObject answer without "country" is skipped, leaving that button
                    // unchecked.
                    JSONObject jsonAnswer = (JSONObject) results.get(question.getSaveIdentifier());
                    try {
                        if (jsonAnswer.getString("country").equals(m.get("name"))) {
                            rb.setChecked(true);
                        }
                    } catch (JSONException ignored) {
                    }
                } else {
                    // Map answers are the ones built by Next below, which always put a String
                    // under "country".
                    if (((String) ((Map) results.get(question.getSaveIdentifier())).get("country")).equals(m.get("name"))) {
                        rb.setChecked(true);
                    }
                }
            } else {
                if (basicData != null) {
                    // The country's "value" is unboxed to double and compared with the land code,
                    // so a code of 3 matches a value of 3.0.
                    if (basicData.getLandCd() == ((Double) m.get("value")).doubleValue()) {
                        rb.setChecked(true);
                    }
                }
            }
        }

        // Text fields follow the same rule as the country: the saved answer if present, otherwise
        // the address from basicData.
        if (results.containsKey(question.getSaveIdentifier())) {
            if (results.get(question.getSaveIdentifier()) instanceof JSONObject) {
                JSONObject jsonAnswer = (JSONObject) results.get(question.getSaveIdentifier());
                try {
                    // A missing key aborts the remaining lookups: without "street", city and plz
                    // stay empty too.
                    addressInputStrasse.setText(jsonAnswer.getString("street"));
                    addressInputOrt.setText(jsonAnswer.getString("city"));
                    addressInputPlz.setText(jsonAnswer.getString("plz"));
                } catch (JSONException ignored) {
                }
            } else {
                Map answer = (Map) results.get(question.getSaveIdentifier());
                addressInputStrasse.setText((CharSequence) answer.get("street"));
                addressInputOrt.setText((CharSequence) answer.get("city"));
                addressInputPlz.setText((CharSequence) answer.get("plz"));
            }
        } else {
            addressInputStrasse.setText(basicData.getStrasse());
            addressInputPlz.setText(basicData.getPlz());
            addressInputOrt.setText(basicData.getOrt());
        }
        // Disabling follows the pre-fill, so a pending address change is still shown but cannot be
        // edited.
        addressInputStrasse.setEnabled(!openAddressTask);
        addressInputPlz.setEnabled(!openAddressTask);
        addressInputOrt.setEnabled(!openAddressTask);
        // Returning false leaves the keyboard action to the default handling.
        addressInputStrasse.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                return false;
            }
        });
        // These watchers hide each field's error as soon as it has text; they never show an error,
        // which only Next does.
        addressInputStrasse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!addressInputStrasse.getText().toString().isEmpty()) {
                    addressStrasseError.setVisibility(View.INVISIBLE);
                }
            }
        });
        addressInputOrt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!addressInputOrt.getText().toString().isEmpty()) {
                    addressOrtError.setVisibility(View.INVISIBLE);
                }
            }
        });
        addressInputPlz.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!addressInputPlz.getText().toString().isEmpty()) {
                    addressPlzError.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Any selection clears the country error. GONE removes its space, unlike the text errors,
        // which use INVISIBLE.
        addressInputLand.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                addressLandError.setVisibility(View.GONE);
            }
        });


        // Next checks every field before deciding, so all errors show at once instead of stopping
        // at the first one.
        addressNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canSend = true;
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if (addressInputStrasse.getText().toString().isEmpty()) {
                    addressStrasseError.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                // The postcode needs at least four characters: "800" fails and "8000" passes. The
                // length test also covers empty input.
                if (addressInputPlz.getText().toString().isEmpty() || addressInputPlz.getText().toString().length() < 4) {
                    addressPlzError.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                if (addressInputOrt.getText().toString().isEmpty()) {
                    addressOrtError.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                // With nothing checked the id is -1, findViewById returns null and indexOfChild
                // gives -1, which shows the country error.
                int radioButtonID = addressInputLand.getCheckedRadioButtonId();
                View radioButton = addressInputLand.findViewById(radioButtonID);
                int idx = addressInputLand.indexOfChild(radioButton);
                if (idx < 0) {
                    addressLandError.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                if (canSend) {
                    // The keys written here are the ones the restore code above reads back, and
                    // the country is stored by name.
                    Map<String, String> map = new HashMap<>();

                    map.put("street", addressInputStrasse.getText().toString());
                    map.put("city", addressInputOrt.getText().toString());
                    map.put("plz", addressInputPlz.getText().toString());
                    map.put("country", (String) countries.get(idx).get("name"));

                    delegate.receivedAnswer(question.getSaveIdentifier(), map);
                    delegate.nextQuestion();
                }
            }
        });
        return view;
    }

    /**
     * Civil-status page. Yes and No each record an answer; when a civil task is open, only a Save
     * button is offered.
     */
    private View zivilstandCell(ViewGroup container, final WizardQuestion question) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_civilstatus_list_entry, container, false);
        final RadioGroup buttonGroup = view.findViewById(R.id.wizard_civilstate_group);
        final RadioButton civilYesButton = view.findViewById(R.id.wizard_civilstate_yes);
        final RadioButton civilNoButton = view.findViewById(R.id.wizard_civilstate_no);
        final Button saveButton = view.findViewById(R.id.wizard_next);
        // Only the strings "true" and "false" restore a selection; any other value, or none,
        // leaves both buttons unchecked.
        if (results.get(question.getSaveIdentifier()) != null && results.get(question.getSaveIdentifier()).equals("true")) {
            civilYesButton.setChecked(true);
            civilNoButton.setChecked(false);
        } else if (results.get(question.getSaveIdentifier()) != null && results.get(question.getSaveIdentifier()).equals("false")) {
            civilYesButton.setChecked(false);
            civilNoButton.setChecked(true);
        } else {
            civilYesButton.setChecked(false);
            civilNoButton.setChecked(false);
        }
        // With an open civil task the choice is hidden, so Save is the only way forward and it
        // records "false".
        if (basicData.isOpenCivilTask()) {
            buttonGroup.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            buttonGroup.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.receivedAnswer(question.getSaveIdentifier(), "false");
                delegate.nextQuestion();
            }
        });
        civilYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes records "true" and advances without a prompt.
                delegate.receivedAnswer(question.getSaveIdentifier(), "true");
                delegate.nextQuestion();
            }
        });
        civilNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No stores "false" before the dialog, so the answer is recorded even if the user
                // never confirms. The page advances only from the dialog's positive callback. The
                // context is cast to AppCompatActivity to reach its fragment manager, so this page
                // needs one.
                delegate.receivedAnswer(question.getSaveIdentifier(), "false");
                MessageAlertDialogFragment.showMessageFragment(context.getString(R.string.warning), context.getString(R.string.profile_change_zivilstand_info), context.getString(R.string.ok), "CHANGE_ZIVILSTAND_INFO", ((AppCompatActivity) context).getSupportFragmentManager(), false, new MessageAlertDialogFragment.MessageAlertCallback() {
                    @Override
                    public void onPositiveResult() {
                        delegate.nextQuestion();
                    }
                });
            }
        });


        return view;
    }

    /**
     * Free CHF amount page: empty input is rejected and any other text is stored as typed. There
     * is no upper bound and no default.
     */
    private View inputChfCell(ViewGroup container, final WizardQuestion question) {
        View view;
        final LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_input_chf_list_entry, container, false);
        final EditText editText = view.findViewById(R.id.wizard_inputchf_input);
        Button nextButton = view.findViewById(R.id.wizard_next);
        final TextView errorTextView = view.findViewById(R.id.wizard_inputchf_error);
        // Unlike einkaufBetragCell, the error text is shown as given, without format arguments.
        errorTextView.setText(question.getErrorText());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().toString().isEmpty()) {
                    errorTextView.setVisibility(View.VISIBLE);
                } else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    delegate.receivedAnswer(question.getSaveIdentifier(), editText.getText().toString());
                    delegate.nextQuestion();
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editText.getText().toString().isEmpty()) {
                    errorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Only a saved answer pre-fills the field; otherwise it starts empty.
        if (results.get(question.getSaveIdentifier()) != null) {
            editText.setText((String) results.get(question.getSaveIdentifier()));
        }
        return view;
    }

    /**
     * Yes/no page for the Säule3a question. The subtitle built in instantiateItem carries the year
     * and the limit, and the answer is stored as "true" or "false".
     */
    private View yesNoSauele3aCell(ViewGroup container, final WizardQuestion question) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_yesno_list_entry, container, false);
        final RadioButton yesButton = view.findViewById(R.id.wizard_yesno_yes);
        final RadioButton noButton = view.findViewById(R.id.wizard_yesno_no);

        // Restores the saved choice from the same "true"/"false" strings that the click handlers
        // store.
        if (results.get(question.getSaveIdentifier()) != null && results.get(question.getSaveIdentifier()).equals("true")) {
            yesButton.setChecked(true);
            noButton.setChecked(false);
        } else if (results.get(question.getSaveIdentifier()) != null && results.get(question.getSaveIdentifier()).equals("false")) {
            yesButton.setChecked(false);
            noButton.setChecked(true);
        } else {
            yesButton.setChecked(false);
            noButton.setChecked(false);
        }
        // The handlers do not touch the checked state; they only record and advance.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.receivedAnswer(question.getSaveIdentifier(), "true");
                delegate.nextQuestion();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.receivedAnswer(question.getSaveIdentifier(), "false");
                delegate.nextQuestion();
            }
        });
        return view;
    }

    /**
     * Plain yes/no page. Answers are the strings "true" and "false", and a saved one is restored
     * as a checked button.
     */
    private View yesNoCell(ViewGroup container, final WizardQuestion question) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.wizard_yesno_list_entry, container, false);
        final RadioButton yesButton = view.findViewById(R.id.wizard_yesno_yes);
        final RadioButton noButton = view.findViewById(R.id.wizard_yesno_no);

        if (results.get(question.getSaveIdentifier()) != null && results.get(question.getSaveIdentifier()).equals("true")) {
            yesButton.setChecked(true);
            noButton.setChecked(false);
        } else if (results.get(question.getSaveIdentifier()) != null && results.get(question.getSaveIdentifier()).equals("false")) {
            yesButton.setChecked(false);
            noButton.setChecked(true);
        } else {
            yesButton.setChecked(false);
            noButton.setChecked(false);
        }
        // Each handler sets both buttons so that only the tapped one is checked before the page
        // advances.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesButton.setChecked(true);
                yesButton.setChecked(true);
                noButton.setChecked(false);
                delegate.receivedAnswer(question.getSaveIdentifier(), "true");
                delegate.nextQuestion();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesButton.setChecked(false);
                noButton.setChecked(true);
                delegate.receivedAnswer(question.getSaveIdentifier(), "false");
                delegate.nextQuestion();
            }
        });
        return view;
    }

    /**
     * Life-partner page: title, names, social-insurance number, birthday, civil status and an
     * optional address. All fields are collected into one map answer.
     */
    private View lebenspartnerCell(ViewGroup container, WizardQuestion question) {
        View view = LayoutInflater.from(context).inflate(R.layout.wizard_lebenspartner_list_entry, container, false);
        final EditText anredeTextField = view.findViewById(R.id.wizard_lebenspartner_anrede);
        final TextView anredeErrorTextView = view.findViewById(R.id.wizard_lebenspartner_anrede_error);

        final EditText nameTextField = view.findViewById(R.id.wizard_lebenspartner_name);
        final TextView nameErrorTextView = view.findViewById(R.id.wizard_lebenspartner_name_error);

        final EditText firstnameTextField = view.findViewById(R.id.wizard_lebenspartner_firstname);
        final TextView firstnameErrorTextView = view.findViewById(R.id.wizard_lebenspartner_firstname_error);

        final DatePicker geburtstagInput = view.findViewById(R.id.wizard_lebenspartner_birthday);

        final EditText ahvsvnTextField = view.findViewById(R.id.wizard_lebenspartner_ahv);
        final TextView ahvsvnErrorTextView = view.findViewById(R.id.wizard_lebenspartner_ahv_error);

        final NumberPicker zivilstandPicker = view.findViewById(R.id.wizard_lebenspartner_zivilstand);

        final EditText stadtTextField = view.findViewById(R.id.wizard_lebenspartner_ort);
        final EditText plzTextField = view.findViewById(R.id.wizard_lebenspartner_plz);
        final EditText strasseTextField = view.findViewById(R.id.wizard_lebenspartner_street);

        final Button nextButton = view.findViewById(R.id.wizard_next);

        // civil status options for the picker
        final List<String> zivilstandNames = new ArrayList<>();
        // The picker's value is the index into this list, and the stored civil status is the
        // localized text at that index.
        zivilstandNames.add(context.getString(R.string.ledig));
        zivilstandNames.add(context.getString(R.string.verheiratet));
        zivilstandNames.add(context.getString(R.string.geschieden));
        zivilstandNames.add(context.getString(R.string.verwitwet));
        zivilstandNames.add(context.getString(R.string.eingetragene_partnerschaft));
        zivilstandNames.add(context.getString(R.string.aufgeloeste_partnerschaft));
        zivilstandNames.add(context.getString(R.string.lebenspartnerschaft));
        zivilstandPicker.setDisplayedValues(zivilstandNames.toArray(new String[0]));
        // Seven entries give picker values 0 to 6.
        zivilstandPicker.setMinValue(0);
        zivilstandPicker.setMaxValue(zivilstandNames.size() - 1);
        // the birthday can't be in the future
        geburtstagInput.setMaxDate(new Date().getTime());

        // initialize fields with previous data
        if (results.containsKey(question.getSaveIdentifier())) {
            // A saved answer is either a JSONObject or a Map built by Next below; both use the
            // same keys.
            if (results.get(question.getSaveIdentifier()) instanceof JSONObject) {
                JSONObject answer = (JSONObject) results.get(question.getSaveIdentifier());
                // Keys are read in this order, and a missing key stops all later fields, including
                // the birthday and civil status.
                try {
                    strasseTextField.setText(answer.getString("strasse"));
                    stadtTextField.setText(answer.getString("stadt"));
                    plzTextField.setText(answer.getString("plz"));
                    anredeTextField.setText(answer.getString("anrede"));
                    firstnameTextField.setText(answer.getString("vorname"));
                    nameTextField.setText(answer.getString("name"));
                    ahvsvnTextField.setText(answer.getString("ahvsvn"));
                    // Birthdays use year-month-day, not the dd.MM.yyyy pattern of dateCell; a
                    // parse failure leaves the picker unchanged.
                    SimpleDateFormat fullfmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Calendar cal = Calendar.getInstance();
                    try {
                        cal.setTime(fullfmt.parse(answer.getString("geburtstag")));
                        geburtstagInput.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String zv = answer.getString("zivilstand");
                    // An unknown civil-status string leaves the picker at its current value.
                    if (zivilstandNames.contains(zv)) {
                        zivilstandPicker.setValue(zivilstandNames.indexOf(answer.getString("zivilstand")));
                    }
                } catch (JSONException ignored) {
                }

            } else {
                // Map answers are those written by Next below, so every key holds a String.
                Map answer = (Map) results.get(question.getSaveIdentifier());
                strasseTextField.setText((CharSequence) answer.get("strasse"));
                stadtTextField.setText((CharSequence) answer.get("stadt"));
                plzTextField.setText((CharSequence) answer.get("plz"));
                anredeTextField.setText((CharSequence) answer.get("anrede"));
                firstnameTextField.setText((CharSequence) answer.get("vorname"));
                nameTextField.setText((CharSequence) answer.get("name"));
                ahvsvnTextField.setText((CharSequence) answer.get("ahvsvn"));
                SimpleDateFormat fullfmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(fullfmt.parse((String) answer.get("geburtstag")));
                    geburtstagInput.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (zivilstandNames.contains(answer.get("zivilstand"))) {
                    zivilstandPicker.setValue(zivilstandNames.indexOf(answer.get("zivilstand")));
                }
            }

        }

        // These watchers hide errors for the four required fields once they have text.
        anredeTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!anredeTextField.getText().toString().isEmpty()) {
                    anredeErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        firstnameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!firstnameTextField.getText().toString().isEmpty()) {
                    firstnameErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        nameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!nameTextField.getText().toString().isEmpty()) {
                    nameErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        ahvsvnTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ahvsvnTextField.getText().toString().isEmpty()) {
                    ahvsvnErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Only title, first name, name and social-insurance number are required; street, city and
        // postcode may stay empty.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canSend = true;

                // Unlike the bank page, the keyboard is hidden before validation, even when errors
                // remain.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if (anredeTextField.getText().toString().isEmpty()) {
                    anredeErrorTextView.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                if (firstnameTextField.getText().toString().isEmpty()) {
                    firstnameErrorTextView.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                if (nameTextField.getText().toString().isEmpty()) {
                    nameErrorTextView.setVisibility(View.VISIBLE);
                    canSend = false;
                }
                if (ahvsvnTextField.getText().toString().isEmpty()) {
                    ahvsvnErrorTextView.setVisibility(View.VISIBLE);
                    canSend = false;
                }


                if (canSend) {
                    Map<String, String> map = new HashMap<>();
                    // A null text falls back to an empty string, so the map always has all three
                    // address keys.
                    if (strasseTextField.getText() != null) {
                        map.put("strasse", strasseTextField.getText().toString());
                    } else {
                        map.put("strasse", "");
                    }
                    if (stadtTextField.getText() != null) {
                        map.put("stadt", stadtTextField.getText().toString());
                    } else {
                        map.put("stadt", "");
                    }
                    if (plzTextField.getText() != null) {
                        map.put("plz", plzTextField.getText().toString());
                    } else {
                        map.put("plz", "");
                    }

                    map.put("anrede", anredeTextField.getText().toString());
                    map.put("name", nameTextField.getText().toString());
                    map.put("vorname", firstnameTextField.getText().toString());
                    map.put("ahvsvn", ahvsvnTextField.getText().toString());
                    // The zero-based picker month is shifted by one and padded; month index 0, day
                    // 5 ends in "-01-05". This is the same pattern that the restore code parses.
                    map.put("geburtstag", String.format(Locale.getDefault(), "%1$04d-%2$02d-%3$02d", geburtstagInput.getYear(), geburtstagInput.getMonth() + 1, geburtstagInput.getDayOfMonth()));

                    // Stores the displayed localized name; the restore code matches it by string.
                    map.put("zivilstand", zivilstandNames.get(zivilstandPicker.getValue()));

                    delegate.receivedAnswer(question.getSaveIdentifier(), map);
                    delegate.nextQuestion();

                }
            }
        });
        return view;
    }

    /**
     * Bank page: four required fields, unless the "later" switch is on, in which case an empty map
     * is submitted.
     */
    private View bankCell(ViewGroup container, WizardQuestion question) {
        View view = LayoutInflater.from(context).inflate(R.layout.wizard_bank_list_entry, container, false);
        final EditText bankNameInput = view.findViewById(R.id.wefrechner_bank_name);
        final TextView bankNameErrorTextView = view.findViewById(R.id.wefrechner_bank_name_error);

        final EditText kontoInput = view.findViewById(R.id.wefrechner_bank_konto);
        final TextView kontoErrorTextView = view.findViewById(R.id.wefrechner_bank_konto_error);

        final EditText kontoinhaberInput = view.findViewById(R.id.wefrechner_bank_kontoinhaber);
        final TextView kontoinhaberErrorTextView = view.findViewById(R.id.wefrechner_bank_kontoinhaber_error);

        final EditText adresseKontoinhaberInput = view.findViewById(R.id.wefrechner_bank_kontoinhaber_address);
        final TextView adresseKontoinhaberErrorTextView = view.findViewById(R.id.wefrechner_bank_kontoinhaber_address_error);

        final Switch laterSwitch = view.findViewById(R.id.wizard_bank_later_switch);
        Button nextButton = view.findViewById(R.id.wizard_next);

        // The switch state is not restored, so an answer saved with the switch on comes back as
        // empty, enabled fields.
        if (results.containsKey(question.getSaveIdentifier())) {
            if (results.get(question.getSaveIdentifier()) instanceof JSONObject) {
                JSONObject answer = (JSONObject) results.get(question.getSaveIdentifier());
                try {
                    bankNameInput.setText(answer.getString("bank"));
                    kontoInput.setText(answer.getString("konto"));
                    kontoinhaberInput.setText(answer.getString("kontoinhaber"));
                    adresseKontoinhaberInput.setText(answer.getString("adresseKontoinhaber"));
                } catch (JSONException ignored) {
                }
            } else {
                Map answer = (Map) results.get(question.getSaveIdentifier());
                // A saved empty map returns null for each key, which leaves the field blank.
                bankNameInput.setText((CharSequence) answer.get("bank"));
                kontoInput.setText((CharSequence) answer.get("konto"));
                kontoinhaberInput.setText((CharSequence) answer.get("kontoinhaber"));
                adresseKontoinhaberInput.setText((CharSequence) answer.get("adresseKontoinhaber"));
            }
        }
        // Turning the switch on clears all four errors and disables and greys the inputs without
        // clearing their text. Turning it off restores them.
        laterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (laterSwitch.isChecked()) {
                    bankNameErrorTextView.setVisibility(View.INVISIBLE);
                    kontoErrorTextView.setVisibility(View.INVISIBLE);
                    kontoinhaberErrorTextView.setVisibility(View.INVISIBLE);
                    adresseKontoinhaberErrorTextView.setVisibility(View.INVISIBLE);

                    bankNameInput.setEnabled(false);
                    kontoInput.setEnabled(false);
                    kontoinhaberInput.setEnabled(false);
                    adresseKontoinhaberInput.setEnabled(false);

                    bankNameInput.setBackgroundResource(R.drawable.border_bottom_gray);
                    kontoInput.setBackgroundResource(R.drawable.border_bottom_gray);
                    kontoinhaberInput.setBackgroundResource(R.drawable.border_bottom_gray);
                    adresseKontoinhaberInput.setBackgroundResource(R.drawable.border_bottom_gray);

                    bankNameInput.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                    kontoInput.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                    kontoinhaberInput.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                    adresseKontoinhaberInput.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));

                } else {
                    bankNameInput.setEnabled(true);
                    kontoInput.setEnabled(true);
                    kontoinhaberInput.setEnabled(true);
                    adresseKontoinhaberInput.setEnabled(true);

                    bankNameInput.setBackgroundResource(R.drawable.border_bottom_textcolor);
                    kontoInput.setBackgroundResource(R.drawable.border_bottom_textcolor);
                    kontoinhaberInput.setBackgroundResource(R.drawable.border_bottom_textcolor);
                    adresseKontoinhaberInput.setBackgroundResource(R.drawable.border_bottom_textcolor);

                    bankNameInput.setTextColor(ContextCompat.getColor(context, R.color.textColor));
                    kontoInput.setTextColor(ContextCompat.getColor(context, R.color.textColor));
                    kontoinhaberInput.setTextColor(ContextCompat.getColor(context, R.color.textColor));
                    adresseKontoinhaberInput.setTextColor(ContextCompat.getColor(context, R.color.textColor));
                }
            }
        });

        bankNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!bankNameInput.getText().toString().isEmpty()) {
                    bankNameErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        kontoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!kontoInput.getText().toString().isEmpty()) {
                    kontoErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        kontoinhaberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!kontoinhaberInput.getText().toString().isEmpty()) {
                    kontoinhaberErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        adresseKontoinhaberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!adresseKontoinhaberInput.getText().toString().isEmpty()) {
                    adresseKontoinhaberErrorTextView.setVisibility(View.INVISIBLE);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canSend = true;

                // Validation runs only with the switch off; with it on, canSend stays true.
                if (!laterSwitch.isChecked()) {
                    if (bankNameInput.getText().toString().isEmpty()) {
                        bankNameErrorTextView.setVisibility(View.VISIBLE);
                        canSend = false;
                    }
                    if (kontoInput.getText().toString().isEmpty()) {
                        kontoErrorTextView.setVisibility(View.VISIBLE);
                        canSend = false;
                    }
                    if (kontoinhaberInput.getText().toString().isEmpty()) {
                        kontoinhaberErrorTextView.setVisibility(View.VISIBLE);
                        canSend = false;
                    }

                    if (adresseKontoinhaberInput.getText().toString().isEmpty()) {
                        adresseKontoinhaberErrorTextView.setVisibility(View.VISIBLE);
                        canSend = false;
                    }
                }

                // The keyboard is hidden only when the page is about to advance.
                if (canSend) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    Map<String, String> map = new HashMap<>();
                    // With the switch on, the map stays empty but is still stored, so the answer
                    // exists yet holds no bank keys.
                    if (!laterSwitch.isChecked()) {
                        map.put("bank", bankNameInput.getText().toString());
                        map.put("konto", kontoInput.getText().toString());
                        map.put("kontoinhaber", kontoinhaberInput.getText().toString());
                        map.put("adresseKontoinhaber", adresseKontoinhaberInput.getText().toString());
                    }
                    delegate.receivedAnswer(question.getSaveIdentifier(), map);
                    delegate.nextQuestion();
                }
            }
        });
        return view;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        // The object is the view added in instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    /**
     * Replaces the map that pages read. Pages already built keep their contents until the pager
     * rebuilds them.
     */
    void setResults(Map<String, Object> results) {
        this.results = results;
    }

    /**
     * Used by later builds for defaults, civil status, address and open-task flags.
     */
    public void setBasicData(BasicData basicData) {
        this.basicData = basicData;
    }

    boolean isMailSent() {
        return mailSent;
    }

    /**
     * Only affects the resume page the next time it is instantiated.
     */
    void setMailSent(boolean mailSent) {
        this.mailSent = mailSent;
    }

    /**
     * Callbacks that the pages use to hand over answers and move on. Every submitting handler
     * calls receivedAnswer before nextQuestion.
     */
    interface WizardPagerDelegate {
        void nextQuestion();

        void receivedAnswer(String answerIdentifier, Object answer);

        /**
         * Used for the einkaufBetrag subtitle, its error text, its upper bound and its default.
         */
        double calculateMaxBetrag();

        /**
         * Must provide a "fragen" list of maps with "frage" and "antwort" for the resume page.
         */
        Map<String, Object> prepareSendableData();

        void sendAntrag(Button button);
    }

}
