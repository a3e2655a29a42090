/*
 * Runs a step-by-step questionnaire of one of three kinds (Einkauf, Wef, Lebenspartner), built
 * from a language-specific JSON asset and shown one question per page in a pager the user cannot
 * swipe. Answers come back through the WizardPagerDelegate callbacks into the shared results map,
 * which the adapter, the error check, calculateMaxBetrag and prepareSendableData all read. Startup
 * restores results from saved state or UserStorage, then requests BasicData through a loader; only
 * when that arrives is the adapter built, so most methods assume basicData is set. On the last
 * step the send button starts a loader that submits prepareSendableData; success turns the screen
 * into a read-only summary, may submit an address change, and closing then persists the results so
 * a reopened wizard jumps straight to the sent state.
 */
package ch.alredex.android.tablet.rechner;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.DataHelper;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.NoSwipePager;
import ch.alredex.android.helper.NumberFormatters;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.SendAddressChangeLoader;
import ch.alredex.android.loader.SendWizardAntragLoader;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardActivity extends AppCompatActivity implements WizardQuestionsAdapter.WizardPagerDelegate {

    /**
     * Key for the wizard type name, used both as an intent extra and in saved state; the value is
     * parsed by WizardType.fromString and written back with getName, so the two must agree.
     */
    public static final String WIZARD_TYPE = "wizardType";
    /**
     * Key for the amount, read from the intent and saved state; 0 means none was given, and the
     * BasicData callback then fills in a default for Einkauf and Wef.
     */
    public static final String EINKAUF_BETRAG = "einkaufBetrag";

    private ListView feedbackListView;
    private NoSwipePager viewPager;
    private Button sendButton;
    private Button cancelButton;
    private Button newAntrag;
    private WizardData wizardData;
    private WizardQuestionsAdapter questionsAdapter;
    private String validFrom;

    private WizardType type;
    private Double betrag;

    private TextView titleTextView;
    private TextView subtitleTextView;

    /**
     * Stays null until basicDataCallback delivers a result; the buttons, the error check and the
     * payload builder all dereference it, so they are reachable only after that load.
     */
    private BasicData basicData;
    private String newCivilStatus;
    /**
     * Answers keyed by question save identifier. Simple answers are strings such as "true",
     * "false" or a number; nested answers arrive as Maps from the pages, and onCreate turns those
     * restored from JSON back into Maps.
     */
    private Map<String, Object> results = new HashMap<>();
    /**
     * Values keyed by year as a String; replaced in onCreate from DataManager before the BasicData
     * request, and looked up by birth year wherever a single value is needed.
     */
    private Map<String, Long> currentSauele3aValues = new HashMap<>();
    /**
     * Pager index recorded just before moving forward or jumping to the feedback view;
     * previousQuestion uses it to return from the feedback view to the page the user left.
     */
    private int lastStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        // FLAG_SECURE blanks the window in screenshots and in the recent-apps preview, since the
        // pages show personal and banking data.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar_wizard);
        }

        // Tablets are locked to landscape and phones to portrait; the same isTablet flag later
        // decides whether the feedback list is shown beside the pager or the pager is hidden.
        if (getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        titleTextView = findViewById(R.id.wizard_title);
        subtitleTextView = findViewById(R.id.wizard_subtitle);
        viewPager = findViewById(R.id.wizard_viewpager);
        feedbackListView = findViewById(R.id.wizard_feedback_list);
        sendButton = findViewById(R.id.wizard_send);
        newAntrag = findViewById(R.id.wizard_new);
        cancelButton = findViewById(R.id.wizard_cancel);

        // The send button may be missing from a layout, hence the null checks wherever it is used;
        // it stays hidden until the last visible question is reached.
        if (sendButton != null) {
            sendButton.setVisibility(View.GONE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAntrag(sendButton);
                }
            });
        }
        // The intent sets the starting values; saved state below overrides them after a
        // recreation.
        type = WizardType.fromString(getIntent().getStringExtra(WIZARD_TYPE));
        betrag = getIntent().getDoubleExtra(EINKAUF_BETRAG, 0);

        if (savedInstanceState != null && savedInstanceState.getString(WIZARD_TYPE) != null) {
            type = WizardType.fromString(savedInstanceState.getString(WIZARD_TYPE));
        }
        // Only a positive saved amount overrides, so a saved 0 keeps whatever the intent carried.
        if (savedInstanceState != null && savedInstanceState.getDouble(EINKAUF_BETRAG, 0) > 0) {
            betrag = savedInstanceState.getDouble(EINKAUF_BETRAG, 0);
        }

        // Only one source fills results: saved instance state wins, otherwise the results stored
        // for this type after an earlier successful send, otherwise the map starts empty.
        if (savedInstanceState != null && savedInstanceState.getString("RESULT") != null) {
            try {
                // Values are copied as org.json returns them, so nested answers become JSONObject
                // rather than Map.
                JSONObject jsonObject = new JSONObject(savedInstanceState.getString("RESULT"));

                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    results.put(key, jsonObject.get(key));
                }
            } catch (JSONException e) {
                // A parse failure leaves results holding whatever keys were copied before it, and
                // the wizard continues.
                e.printStackTrace();
            }
        } else if (type == WizardType.Einkauf && UserStorage.getInstance().getEinkaufswizardData() != null) {
            JSONObject jsonObject = UserStorage.getInstance().getEinkaufswizardData();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                // The try is per key here, so one unreadable value is skipped and the remaining
                // keys are still copied.
                try {
                    String key = keys.next();
                    results.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == WizardType.Wef && UserStorage.getInstance().getWefwizardData() != null) {
            JSONObject jsonObject = UserStorage.getInstance().getWefwizardData();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    results.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == WizardType.Lebenspartner && UserStorage.getInstance().getLebenspartnerwizardData() != null) {
            JSONObject jsonObject = UserStorage.getInstance().getLebenspartnerwizardData();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    results.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        for (Map.Entry<String, Object> entry : results.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                entry.setValue(new Gson().fromJson(entry.getValue().toString(), Map.class));
            }
        }

        if (type == WizardType.Einkauf) {
            if (getSupportActionBar() != null) {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    getSupportActionBar().setTitle(R.string.einkaufsrechner_wizard_title);
                } else {
                    getSupportActionBar().setTitle(R.string.einkaufsrechner_wizard_title);
                }
            }

            try {
                // The asset name is the type prefix, the language reported by DataManager and
                // ".json"; Gson maps the file onto WizardData, which supplies titles and the full
                // question list.
                JsonReader jsonReader = new JsonReader(new InputStreamReader(getAssets().open("WizzardEinkauf_" + DataManager.getInstance().getLanguage() + ".json"), StandardCharsets.UTF_8));
                Gson gson = new Gson();
                wizardData = gson.fromJson(jsonReader, WizardData.class);
                jsonReader.close();
            } catch (IOException ex) {
                // finish() does not leave onCreate; the remaining setup still runs with wizardData
                // null, which the title block further down checks for.
                finish();
            }
        } else if (type == WizardType.Wef) {
            if (getSupportActionBar() != null) {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    getSupportActionBar().setTitle(R.string.wefrechner_title);
                } else {
                    getSupportActionBar().setTitle(R.string.wefrechner_title_phone);
                }
            }

            try {
                JsonReader jsonReader = new JsonReader(new InputStreamReader(getAssets().open("WizzardWEF_" + DataManager.getInstance().getLanguage() + ".json"), StandardCharsets.UTF_8));
                Gson gson = new Gson();
                wizardData = gson.fromJson(jsonReader, WizardData.class);
                jsonReader.close();
            } catch (IOException ex) {
                finish();
            }
        } else if (type == WizardType.Lebenspartner) {
            try {
                JsonReader jsonReader = new JsonReader(new InputStreamReader(getAssets().open("WizzardLebenspartner_" + DataManager.getInstance().getLanguage() + ".json"), StandardCharsets.UTF_8));
                Gson gson = new Gson();
                wizardData = gson.fromJson(jsonReader, WizardData.class);
                jsonReader.close();
            } catch (IOException ex) {
                finish();
            }
        } else {
            // An unrecognised type closes the activity.
            finish();
        }

        // Closing stores the answers only once the application has been sent; an unsent wizard
        // leaves the stored data for this type unchanged.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionsAdapter != null && questionsAdapter.isMailSent() && type == WizardType.Einkauf) {
                    UserStorage.getInstance().storeEinkaufswizardData(results);
                } else if (questionsAdapter != null && questionsAdapter.isMailSent() && type == WizardType.Wef) {
                    UserStorage.getInstance().storeWefwizardData(results);
                } else if (questionsAdapter != null && questionsAdapter.isMailSent() && type == WizardType.Lebenspartner) {
                    UserStorage.getInstance().storeLebenspartnerwizardData(results);
                }

                finish();
            }
        });
        // Starts a new application after a send: clears the stored data for this type, resets the
        // answers and lastStep, and builds a fresh adapter on page 0. The button is shown only
        // after BasicData has loaded, so basicData is set here.
        newAntrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setText(getString(R.string.cancel));

                newAntrag.setVisibility(View.GONE);
                feedbackListView.setVisibility(View.GONE);
                if (type == WizardType.Einkauf) {
                    UserStorage.getInstance().storeEinkaufswizardData(null);
                } else if (type == WizardType.Wef) {
                    UserStorage.getInstance().storeWefwizardData(null);
                } else if (type == WizardType.Lebenspartner) {
                    UserStorage.getInstance().storeLebenspartnerwizardData(null);
                }

                // A new map, not a cleared one, is passed to the new adapter below.
                results = new HashMap<>();
                lastStep = 0;
                Calendar cal = Calendar.getInstance();
                cal.setTime(basicData.getGeburtsDate());
                int year = cal.get(Calendar.YEAR);
                long sauele3aWert;
                // Birth-year lookup: the exact year key if present, otherwise the smallest key in
                // string order. With keys "1970" and "1985" and birth year 1980, "1970" is used.
                if (currentSauele3aValues.containsKey(String.valueOf(year))) {
                    sauele3aWert = currentSauele3aValues.get(String.valueOf(year));
                } else {
                    Set<String> keys = currentSauele3aValues.keySet();
                    List<String> sortedKeys = new ArrayList<>(keys);
                    Collections.sort(sortedKeys);
                    sauele3aWert = currentSauele3aValues.get(sortedKeys.get(0));
                }

                // The adapter receives results by reference, together with the looked-up value,
                // the amount and the type.
                questionsAdapter = new WizardQuestionsAdapter(WizardActivity.this, wizardData, WizardActivity.this, results, basicData, sauele3aWert, betrag, type);
                viewPager.setAdapter(questionsAdapter);

                viewPager.setCurrentItem(0);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        });

        // Swiping is off, so pages change only through setCurrentItem in nextQuestion,
        // previousQuestion and the load callback.
        viewPager.setPagingEnabled(false);

        if (wizardData != null) {
            titleTextView.setText(wizardData.getTitle());
            subtitleTextView.setText(wizardData.getSubTitle());
        }

        // Assigned before the request below so that the BasicData callback finds the per-year
        // values filled.
        currentSauele3aValues = DataManager.getInstance().getSaeule3aGuthabenForCurrentYear();

        // The loader id is paired with basicDataCallback; DataManager.performRequest receives the
        // id-to-callback pairs together with the LoaderManager.
        LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacks = new LongSparseArray<>();
        loaderCallbacks.put(5736345L, basicDataCallback);

        DataManager.getInstance().performRequest(loaderCallbacks, getSupportLoaderManager(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs one analytics event per wizard type on every resume, not only on first open.
        switch (type) {
            case Einkauf:
                AnalyticsLogger.logEvent(AnalyticsEvent.BuyInCalculatorOpen);
                break;
            case Wef:
                AnalyticsLogger.logEvent(AnalyticsEvent.ResidentialCalculatorOpen);
                break;
            case Lebenspartner:
                AnalyticsLogger.logEvent(AnalyticsEvent.BeneficiaryPartnerChangeDisplay);
                break;
        }
    }

    /**
     * Receives the user's BasicData and only then builds the question pages; when the application
     * was already sent, it also moves the screen straight into the sent state.
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback = new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {
        @Override
        public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle args) {
            return new BasicDataLoader(WizardActivity.this, false);
        }

        @Override
        public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader, AsyncTaskLoaderResult<BasicData> result) {
            // A null result closes the wizard, since nothing can be shown without the user's data.
            if (result.getResult() != null) {
                basicData = result.getResult();

                Calendar cal = Calendar.getInstance();
                cal.setTime(basicData.getGeburtsDate());
                int year = cal.get(Calendar.YEAR);
                long sauele3aWert;
                if (currentSauele3aValues.containsKey(String.valueOf(year))) {
                    sauele3aWert = currentSauele3aValues.get(String.valueOf(year));
                } else {
                    Set<String> keys = currentSauele3aValues.keySet();
                    List<String> sortedKeys = new ArrayList<>(keys);
                    Collections.sort(sortedKeys);
                    sauele3aWert = currentSauele3aValues.get(sortedKeys.get(0));
                }
                // The first delivery creates the adapter; a later delivery only swaps in the new
                // data and refreshes, keeping the current page.
                if (questionsAdapter == null) {
                    questionsAdapter = new WizardQuestionsAdapter(WizardActivity.this, wizardData, WizardActivity.this, results, result.getResult(), sauele3aWert, betrag, type);
                    viewPager.setAdapter(questionsAdapter);
                } else {
                    questionsAdapter.setBasicData(basicData);
                    questionsAdapter.notifyDataSetChanged();
                }

                // An amount of 0 is replaced with the type's default from BasicData: the maximum
                // buy-in sum for Einkauf, the capital for Wef.
                if (betrag == 0 && type == WizardType.Einkauf) {
                    betrag = basicData.getEinkaufSummeMax();
                } else if (betrag == 0 && type == WizardType.Wef) {
                    betrag = basicData.getKapitalWef();
                }

                // a stored wizard result means the application was already sent
                if ((UserStorage.getInstance().getEinkaufswizardData() != null && type == WizardType.Einkauf) ||
                        (UserStorage.getInstance().getWefwizardData() != null && type == WizardType.Wef) ||
                        (UserStorage.getInstance().getLebenspartnerwizardData() != null && type == WizardType.Lebenspartner)) {
                    // Index equal to the visible question count is one past the last question
                    // page. nextQuestion there finds no error (the index is out of range) and does
                    // not advance, so it only hides feedback, shows the pager and enables the up
                    // arrow, which the lines below then adjust.
                    viewPager.setCurrentItem(WizardQuestionHelper.visibleQuestions(wizardData, results).size());
                    nextQuestion();
                    // The sent flag puts the adapter into its sent state; the rest repeats the
                    // screen set-up of sendSuccess.
                    questionsAdapter.setMailSent(true);
                    questionsAdapter.notifyDataSetChanged();

                    if (getResources().getBoolean(R.bool.isTablet)) {
                        feedbackListView.setVisibility(View.VISIBLE);
                        feedbackListView.setAdapter(new WizardFeedbackAdapter(WizardActivity.this, basicData, false, true, type, results, WizardActivity.this));
                    }
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    if (sendButton != null) {
                        sendButton.setVisibility(View.GONE);
                    }
                    cancelButton.setText(getString(R.string.close));

                    newAntrag.setVisibility(View.VISIBLE);
                }

            } else {
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {

        }
    };

    /**
     * The payload is taken from prepareSendableData when the loader is created, so it reflects the
     * answers as they are when send is pressed.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> antragSendCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {

            return new SendWizardAntragLoader(WizardActivity.this, type, prepareSendableData());
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            // success is a Boolean that is unboxed here.
            if (success) {
                sendSuccess();
            } else {
                sendFailed();
            }
            // Destroys the loader under the same id used by restartLoader in sendAntrag, so its
            // result is not delivered again and the next send builds a new loader.
            getSupportLoaderManager().destroyLoader(54735235);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    /**
     * Submits the address answer as a change, dated today; started only from checkAddressChanged
     * when the answer differs from BasicData.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> addressChangeCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            try {
                // The address answer is cast to a Map and wrapped as JSON to read its fields by
                // name.
                JSONObject jsonobj = new JSONObject((Map) results.get("address"));

                // Today's date in yyyy-MM-dd is passed as the last argument of the change request.
                SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                return new SendAddressChangeLoader(WizardActivity.this, jsonobj.getString("street"), "", jsonobj.getString("plz"), jsonobj.getString("city"), jsonobj.getString("country"), DataHelper.getLandCd(jsonobj.getString("country"), WizardActivity.this), outFormat.format(new Date()));
            } catch (JSONException ignore) {
                // A missing address field yields no loader.
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            // Uses the id registered in checkAddressChanged; the result is not shown to the user.
            getSupportLoaderManager().destroyLoader(457456);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // results is serialised with JSONObject, so nested Map answers are restored as JSONObject
        // in onCreate.
        outState.putString("RESULT", new JSONObject(results).toString());
        outState.putDouble(EINKAUF_BETRAG, betrag);
        outState.putString(WIZARD_TYPE, type.getName());
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity; it steps one page back, does nothing on page 0, and only
        // the cancel button closes the wizard.
        previousQuestion();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow follows the same step-back logic before the default handling runs.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks only the visible question on the current page and only once it has an answer. An Int
     * rule "maxBetrag>0" is an error when calculateMaxBetrag is 0 or less; a Bool rule is an error
     * when the answer differs from the expected value. Any index outside the visible questions,
     * including the page past the last one, counts as no error.
     */
    private boolean currentQuestionHasError() {
        if ((viewPager.getCurrentItem() >= 0) && (viewPager.getCurrentItem() < WizardQuestionHelper.visibleQuestions(wizardData, results).size())) {
            WizardQuestion question = WizardQuestionHelper.visibleQuestions(wizardData, results).get(viewPager.getCurrentItem());

            if (question.getError() != null) {
                if (question.getError().getErrorValueType().equals("Int") && results.containsKey(question.getSaveIdentifier())) {
                    if (question.getError().getErrorValue().equals("maxBetrag>0")) {
                        return (calculateMaxBetrag() <= 0);
                    }
                } else if (question.getError().getErrorValueType().equals("Bool") && results.containsKey(question.getSaveIdentifier())) {
                    // Compares the stored answer object with the rule's value, so both must be
                    // equal strings such as "true", not a string and a boolean.
                    return !results.get(question.getSaveIdentifier()).equals(question.getError().getErrorValue());
                }
            }
        }

        return false;
    }

    private void previousQuestion() {
        // The last-step view replaces the title and subtitle, so stepping back restores the ones
        // from the question set.
        titleTextView.setText(wizardData.getTitle());
        subtitleTextView.setText(wizardData.getSubTitle());

        viewPager.setVisibility(View.VISIBLE);

        // Leaving the feedback view first moves to lastStep + 1 so that the decrement below lands
        // on lastStep. For example, an error on page 3 sets lastStep to 3 and jumps past the
        // questions; back then goes to 4 and then to 3.
        if (feedbackListView.getVisibility() == View.VISIBLE) {
            feedbackListView.setVisibility(View.GONE);

            viewPager.setCurrentItem(lastStep + 1);
        }

        if (sendButton != null) {
            sendButton.setVisibility(View.GONE);
        }

        // From page 1 the target is page 0, where there is nothing to go back to, so the up arrow
        // is hidden.
        if (viewPager.getCurrentItem() > 0) {
            if (viewPager.getCurrentItem() == 1) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            // Refreshes before moving so the target page reflects the current answers.
            questionsAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Compares the address answer with BasicData: a different street, city, plz (compared as a
     * string) or a country code from DataHelper that differs starts the address change loader. A
     * missing field or a non-map answer makes it skip the change without any message.
     */
    private void checkAddressChanged() {
        try {
            JSONObject jsonobj = new JSONObject((Map) results.get("address"));

            if (!jsonobj.getString("street").equals(basicData.getStrasse()) ||
                    !jsonobj.getString("city").equals(basicData.getOrt()) ||
                    !jsonobj.getString("plz").equals(String.valueOf(basicData.getPlz())) ||
                    DataHelper.getLandCd(jsonobj.getString("country"), WizardActivity.this) != basicData.getLandCd()) {
                LongSparseArray<LoaderManager.LoaderCallbacks> loaderCallbacks = new LongSparseArray<>();
                loaderCallbacks.put(457456L, addressChangeCallback);

                DataManager.getInstance().performRequest(loaderCallbacks, getSupportLoaderManager(), WizardActivity.this);
            }
        } catch (JSONException ignore) {

        }
    }

    /**
     * Marking as sent and the address check run only on the first success; the screen changes
     * below repeat each time.
     */
    private void sendSuccess() {
        if (!questionsAdapter.isMailSent()) {
            // Lebenspartner applications never trigger an address change.
            if (type == WizardType.Einkauf || type == WizardType.Wef) {
                checkAddressChanged();
            }

            questionsAdapter.setMailSent(true);
            questionsAdapter.notifyDataSetChanged();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            feedbackListView.setVisibility(View.VISIBLE);
            feedbackListView.setAdapter(new WizardFeedbackAdapter(WizardActivity.this, basicData, false, true, type, results, WizardActivity.this));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        if (sendButton != null) {
            sendButton.setVisibility(View.GONE);
        }
        // After a send the cancel button closes the wizard and, with the sent flag set, stores the
        // answers on the way out.
        cancelButton.setText(getString(R.string.close));

        newAntrag.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables and shows the send button so the user can retry, clears the sent flag and shows
     * an alert.
     */
    private void sendFailed() {
        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);
        }
        questionsAdapter.setMailSent(false);
        questionsAdapter.notifyDataSetChanged();

        MessageAlertDialogFragment.showMessageFragment(getString(R.string.einkaufsrechner_email_not_sent_title), getString(R.string.einkaufsrechner_email_not_sent_text), getString(R.string.ok), "NO_PLAN_MESSAGE_TAG", getSupportFragmentManager(), true);
    }

    /**
     * Called by the adapter to advance. When the current answer breaks its rule, records the page,
     * shows the feedback list in error mode and jumps past the last question; phones then hide the
     * pager, tablets keep it beside the list. Otherwise it steps forward one page, and on the last
     * visible question also shows the send button, the tablet summary and the final title.
     */
    @Override
    public void nextQuestion() {
        if (currentQuestionHasError()) {
            lastStep = viewPager.getCurrentItem();
            feedbackListView.setVisibility(View.VISIBLE);
            feedbackListView.setAdapter(new WizardFeedbackAdapter(WizardActivity.this, basicData, true, false, type, results, WizardActivity.this));

            if (getResources().getBoolean(R.bool.isTablet)) {
                viewPager.setVisibility(View.VISIBLE);
            } else {
                viewPager.setVisibility(View.GONE);
            }
            // The visible question count is one past the last question page.
            viewPager.setCurrentItem(WizardQuestionHelper.visibleQuestions(wizardData, results).size());
        } else {
            feedbackListView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // At or beyond the visible question count there is no next page, so nothing moves.
            if (viewPager.getCurrentItem() < WizardQuestionHelper.visibleQuestions(wizardData, results).size()) {
                // Reaching the last visible question means the next page is the send step.
                if (viewPager.getCurrentItem() == (WizardQuestionHelper.visibleQuestions(wizardData, results).size() - 1)) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        feedbackListView.setVisibility(View.VISIBLE);
                        feedbackListView.setAdapter(new WizardFeedbackAdapter(WizardActivity.this, basicData, false, false, type, results, WizardActivity.this));
                    }
                    if (sendButton != null) {
                        sendButton.setVisibility(View.VISIBLE);
                    }

                    // The default branch covers Einkauf, whose subtitle is a template filled with
                    // the einkaufsBetrag answer, which must be a String.
                    switch (type) {
                        default:
                            titleTextView.setText(getString(R.string.einkaufsrechner_antrag_title));
                            subtitleTextView.setText(String.format(Locale.getDefault(), getString(R.string.einkaufsrechner_antrag_info), (String) results.get("einkaufsBetrag")));
                            break;
                        case Wef:
                            titleTextView.setText("");
                            subtitleTextView.setText("");
                            break;
                        case Lebenspartner:
                            titleTextView.setText("");
                            subtitleTextView.setText("");
                            break;
                    }
                }
                // lastStep records the page being left so previousQuestion can come back to it.
                lastStep = viewPager.getCurrentItem();
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Stores or overwrites the answer, then hands the same map to the adapter and refreshes,
     * because which questions are visible depends on the answers.
     */
    @Override
    public void receivedAnswer(String answerIdentifier, Object answer) {
        results.put(answerIdentifier, answer);

        if (questionsAdapter != null) {
            questionsAdapter.setResults(results);
            questionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wef returns the capital directly. Einkauf starts from the maximum buy-in sum, subtracts the
     * excess of the sauele3aBetrag answer over the year value when saeule3a is "false", subtracts
     * zweitesaeulebetrag when zweitesaeule is "false", caps the result at 20% of LohnSpar when
     * schweizWohnhaft5Jahre is "false", and never goes below 0. Example: 50000, answer 40000 over
     * a value of 30000 gives 40000, minus 5000 gives 35000, and LohnSpar 100000 caps it at 20000.
     */
    @Override
    public double calculateMaxBetrag() {
        if (type == WizardType.Wef) {
            return basicData.getKapitalWef();
        }

        double maxBetrag = basicData.getEinkaufSummeMax();

        if (results.containsKey("saeule3a") && results.get("saeule3a").equals("false")) {
            if (results.containsKey("sauele3aBetrag")) {
                String saeule3aBetrag = (String) results.get("sauele3aBetrag");

                Calendar cal = Calendar.getInstance();
                cal.setTime(basicData.getGeburtsDate());
                int year = cal.get(Calendar.YEAR);
                long sauele3aWert;
                if (currentSauele3aValues.containsKey(String.valueOf(year))) {
                    sauele3aWert = currentSauele3aValues.get(String.valueOf(year));
                } else {
                    Set<String> keys = currentSauele3aValues.keySet();
                    List<String> sortedKeys = new ArrayList<>(keys);
                    Collections.sort(sortedKeys);
                    sauele3aWert = currentSauele3aValues.get(sortedKeys.get(0));
                }

                // Only the part above the year value is deducted; an answer at or below it leaves
                // the sum unchanged.
                if (Long.valueOf(saeule3aBetrag) > sauele3aWert) {
                    maxBetrag = maxBetrag - (Long.valueOf(saeule3aBetrag) - sauele3aWert);
                }
            }
        }
        if (results.containsKey("zweitesaeule") && results.get("zweitesaeule").equals("false")) {
            // Expects zweitesaeulebetrag to be stored as a numeric string whenever zweitesaeule is
            // "false".
            maxBetrag = maxBetrag - Double.valueOf((String) results.get("zweitesaeulebetrag"));
        }
        if (results.containsKey("schweizWohnhaft5Jahre") && results.get("schweizWohnhaft5Jahre").equals("false")) {
            double hoechstbetrag = basicData.getLohnSpar() * 0.2;

            // Math.min keeps the lower of the cap and the sum so far.
            maxBetrag = Math.min(hoechstbetrag, maxBetrag);
        }

        return Math.max(0, maxBetrag);
    }

    /**
     * Builds the submission map. Questions marked for the summary are sorted by resume order, and
     * each one visible for the current answers becomes a frage/antwort/saveIdentifier entry; then
     * personal fields from BasicData are added and finally fields that depend on the type.
     */
    @Override
    public Map<String, Object> prepareSendableData() {
        SimpleDateFormat outFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        Map<String, Object> sendableData = new HashMap<>();

        List<Map<String, String>> questionList = new ArrayList<>();

        double einkaufsBetrag = 0;

        // Null entries and questions not marked for the summary are left out before sorting.
        List<WizardQuestion> questions = Lists.newArrayList(Iterables.filter(wizardData.getQuestions(), new Predicate<WizardQuestion>() {
            @Override
            public boolean apply(@Nullable WizardQuestion question) {
                return (question != null) && (question.isShowOnResume());
            }
        }));

        Collections.sort(questions, new Comparator<WizardQuestion>() {
            public int compare(WizardQuestion wizardQuestion1, WizardQuestion wizardQuestion2) {
                return wizardQuestion1.getResumeOrder().compareTo(wizardQuestion2.getResumeOrder());
            }
        });
        for (WizardQuestion question : questions) {
            if (WizardQuestionHelper.questionVisible(question, results)) {
                Map<String, String> jsonQuestion = new HashMap<>();

                String questionText = question.getResumeText();

                Object answerObject = results.get(question.getSaveIdentifier());
                String answer = "";

                // For this question type the summary text is a format template filled with the
                // current calendar year and the formatted value looked up by birth year.
                if (question.getType().equals("yesNoSäule3a")) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(basicData.getGeburtsDate());
                    int year = cal.get(Calendar.YEAR);
                    long sauele3aWert;
                    if (currentSauele3aValues.containsKey(String.valueOf(year))) {
                        sauele3aWert = currentSauele3aValues.get(String.valueOf(year));
                    } else {
                        Set<String> keys = currentSauele3aValues.keySet();
                        List<String> sortedKeys = new ArrayList<>(keys);
                        Collections.sort(sortedKeys);
                        sauele3aWert = currentSauele3aValues.get(sortedKeys.get(0));
                    }
                    questionText = String.format(Locale.getDefault(), questionText, Calendar.getInstance().get(Calendar.YEAR), NumberFormatters.getIntegerFormatter().format(sauele3aWert));
                }

                // Strings are used as they are; amount types are formatted as currency; "true" and
                // "false" become localized yes and no; a partner answer becomes first name plus
                // name. Unanswered questions keep an empty answer.
                if (answerObject != null) {
                    if (answerObject instanceof String) {
                        answer = (String) answerObject;
                    }
                    // The einkaufBetrag answer is also kept as a number for the einkaufsBetrag
                    // field below.
                    if (question.getType().equals("einkaufBetrag") || question.getType().equals("inputCHF")) {
                        answer = NumberFormatters.getCurrencyFormatter().format(Double.valueOf(answer));

                        if (question.getType().equals("einkaufBetrag")) {
                            einkaufsBetrag = Double.valueOf((String) answerObject);
                        }
                    } else if (answerObject.equals("true")) {
                        answer = getString(R.string.yes);
                    } else if (answerObject.equals("false")) {
                        answer = getString(R.string.no);
                    } else if (question.getType().equals("lebenspartner")) {

                        // Fresh answers are Maps, while answers restored from JSON are
                        // JSONObjects, so both forms are read.
                        if (!(answerObject instanceof JSONObject)) {
                            answer = (((Map<String, String>) answerObject).get("vorname") + " " + ((Map<String, String>) answerObject).get("name"));
                        } else {
                            // A missing name field leaves the answer empty.
                            try {
                                answer = (((JSONObject) answerObject).getString("vorname") + " " + ((JSONObject) answerObject).getString("name"));
                            } catch (JSONException ex) {
                            }
                        }
                    }
                }

                jsonQuestion.put("frage", questionText);
                jsonQuestion.put("antwort", answer);
                jsonQuestion.put("saveIdentifier", question.getSaveIdentifier());

                questionList.add(jsonQuestion);
            }
        }

        // Fields sent for every wizard type.
        sendableData.put("fragen", questionList);
        sendableData.put("vorname", basicData.getVorname());
        sendableData.put("nachname", basicData.getName());
        sendableData.put("arbeitgeberId", basicData.getArbeitgeberId());
        sendableData.put("arbeitgeber", basicData.getArbeitgeber());
        sendableData.put("planOid", DataManager.getInstance().getSelectedPlan().getOid());

        // docuList is added only when an einzahlungGrund answer exists, whatever the type.
        if (results.containsKey("einzahlungGrund")) {
            sendableData.put("docuList", DataHelper.getWefDocuList(this, (String) results.get("einzahlungGrund")));
        }

        // The default branch covers Einkauf.
        switch (type) {
            default:
                // The civil status from DataManager's BasicData takes precedence over the one
                // loaded here.
                if (DataManager.getInstance().getBasicData() != null) {
                    sendableData.put("zivilstand", DataManager.getInstance().getBasicData().getZivilstand());
                } else {
                    sendableData.put("zivilstand", basicData.getZivilstand());
                }

                // A missing svn or ahv is sent as an empty string rather than left out.
                if (basicData.getSvn() == null) {
                    sendableData.put("svn", "");
                } else {
                    sendableData.put("svn", basicData.getSvn());
                }

                if (basicData.getAhv() == null) {
                    sendableData.put("ahv", "");
                } else {
                    sendableData.put("ahv", basicData.getAhv());
                }

                // Einkauf sends the amount entered in the einkaufBetrag question, or 0 when no
                // such answer was seen.
                sendableData.put("einkaufsBetrag", NumberFormatters.getCurrencyFormatter().format(einkaufsBetrag));
                sendableData.put("geburtstag", outFormat.format(basicData.getGeburtsDate()));
                sendableData.put("bank", basicData.getBank());
                sendableData.put("iban", basicData.getIban());
                sendableData.put("kontoinhaber", basicData.getStiftungName());
                sendableData.put("address", results.get("address"));

                // The payment note template receives the einzahlungGrund answer (empty if none),
                // then first name and name.
                String zahlungsvermerk = (results.containsKey("einzahlungGrund")) ? (String) results.get("einzahlungGrund") : "";

                sendableData.put("zahlungsvermerk", String.format(Locale.getDefault(), getString(R.string.wizard_bank_zahlungsvermerk), zahlungsvermerk, basicData.getVorname(), basicData.getName()));

                break;
            case Wef:
                if (DataManager.getInstance().getBasicData() != null) {
                    sendableData.put("zivilstand", DataManager.getInstance().getBasicData().getZivilstand());
                } else {
                    sendableData.put("zivilstand", basicData.getZivilstand());
                }
                if (basicData.getAhv() == null) {
                    sendableData.put("ahv", "");
                } else {
                    sendableData.put("ahv", basicData.getAhv());
                }

                if (basicData.getSvn() == null) {
                    sendableData.put("svn", "");
                } else {
                    sendableData.put("svn", basicData.getSvn());
                }

                // Wef sends the betrag field instead, which may hold the default capital set after
                // loading.
                sendableData.put("einkaufsBetrag", NumberFormatters.getCurrencyFormatter().format(betrag));
                sendableData.put("geburtstag", outFormat.format(basicData.getGeburtsDate()));
                sendableData.put("bank", basicData.getBank());
                sendableData.put("iban", basicData.getIban());
                sendableData.put("address", results.get("address"));
                sendableData.put("ueberweisungsadresse", results.get("ueberweisungsadresse"));
                sendableData.put("auszahlungsdatum", results.get("auszahlungsTermin"));
                break;
            // Lebenspartner adds only the plan id under poId and the partner data answer.
            case Lebenspartner:
                sendableData.put("poId", DataManager.getInstance().getSelectedPlan().getOid());
                sendableData.put("partnerDaten", results.get("partnerDaten"));
                break;
        }

        return sendableData;
    }

    /**
     * Hides the button to block repeat taps; restartLoader discards any earlier loader under this
     * id, so each send builds a new one with the current answers.
     */
    @Override
    public void sendAntrag(Button button) {
        button.setVisibility(View.GONE);

        getSupportLoaderManager().restartLoader(54735235, null, antragSendCallback);
    }
}
