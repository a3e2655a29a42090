package ch.alredex.android.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.BuildConfig;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.data.Plan;
import ch.alredex.android.data.TermsOfUseVerifyData;
import ch.alredex.android.data.exceptions.MaintenanceException;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.InfoAlertDialogFragment;
import ch.alredex.android.helper.LogoutHelper;
import ch.alredex.android.helper.MessageAlertDialogFragment;
import ch.alredex.android.helper.SelectionAlertDialogFragment;
import ch.alredex.android.loader.ActivePlansLoader;
import ch.alredex.android.loader.AsyncTaskLoaderResult;
import ch.alredex.android.loader.BasicDataLoader;
import ch.alredex.android.loader.TermsOfUseAcceptLoader;
import ch.alredex.android.loader.TermsOfUseVerifyLoader;

import com.google.common.collect.Iterables;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements SelectionAlertDialogFragment.SelectionAlertCallback {

    /**
     * Request code for the terms activity. onActivityResult checks for it.
     */
    static final int ACCEPT_TERMS_OF_USE_REQUEST = 1;

    private JSONObject statusJson;

    private Button loginButton;
    private Button registerButton;
    private Button tryAgainButton;

    private VideoView videoView;
    private MediaController mediaController;
    private ImageButton playButton;
    private ImageView thumbnailImage;

    private List<Plan> plans;
    private String termsOfUseId;
    private boolean isLoadingPlans = false;

    /**
     * callback for the TermsOfUseVerifyLoader, based on result show login buttons, plan selector,
     * terms of use dialog or an error message
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<TermsOfUseVerifyData>> termsOfUseVerifyCallback =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<TermsOfUseVerifyData>>() {

                @Override
                public Loader<AsyncTaskLoaderResult<TermsOfUseVerifyData>> onCreateLoader(int id,
                                                                                          Bundle bundle) {
                    return new TermsOfUseVerifyLoader(LoginActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<AsyncTaskLoaderResult<TermsOfUseVerifyData>> loader,
                                           AsyncTaskLoaderResult<TermsOfUseVerifyData> data) {
                    if (data.getResult() != null) {
                        TermsOfUseVerifyData termsOfUseVerifyData = data.getResult();

                        if (termsOfUseVerifyData.isAccepted()) {
                            loginSuccess();
                        } else {
                            showTermsOfUseAlert(termsOfUseVerifyData.getDocumentUrl(),
                                    String.valueOf(termsOfUseVerifyData.getId()));
                        }
                    } else {
                        errorCheckTermsOfUse();
                    }
                }

                @Override
                public void onLoaderReset(Loader<AsyncTaskLoaderResult<TermsOfUseVerifyData>> loader) {

                }
            };

    /**
     * callback for the TermsOfUseAcceptLoader, based on result proceed to loading the active plans or
     * error dialog
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>> termsOfUseAcceptCallBack =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<Boolean>>() {

                @Override
                public Loader<AsyncTaskLoaderResult<Boolean>> onCreateLoader(int id, Bundle bundle) {
                    // Reads termsOfUseId when the loader is created, so the field must be set
                    // before acceptTermsOfUse runs.
                    return new TermsOfUseAcceptLoader(LoginActivity.this, termsOfUseId);
                }

                @Override
                public void onLoadFinished(Loader<AsyncTaskLoaderResult<Boolean>> loader,
                                           AsyncTaskLoaderResult<Boolean> data) {
                    // A null result and false are handled the same way, as a failed acceptance.
                    if (data.getResult() != null && data.getResult()) {
                        loginSuccess();
                    } else {
                        errorCheckTermsOfUse();
                    }
                }

                @Override
                public void onLoaderReset(Loader<AsyncTaskLoaderResult<Boolean>> loader) {

                }
            };

    /**
     * callback for the BasicDataLoader to start mainActivity when result is returned or show error dialog
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>> basicDataCallback =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<BasicData>>() {

                @Override
                public Loader<AsyncTaskLoaderResult<BasicData>> onCreateLoader(int id, Bundle bundle) {
                    // Basic data is only requested after a plan has been selected.
                    return new BasicDataLoader(LoginActivity.this, true);
                }

                @Override
                public void onLoadFinished(Loader<AsyncTaskLoaderResult<BasicData>> loader,
                                           AsyncTaskLoaderResult<BasicData> data) {
                    if (data.getResult() != null) {
                        // success

                        startMainActivity();
                    } else {
                        // error

                        errorCheckTermsOfUse();
                    }
                }

                @Override
                public void onLoaderReset(Loader<AsyncTaskLoaderResult<BasicData>> loader) {

                }
            };

    /**
     * callback for the ActivePlansLoader, show maintenance dialog on a maintenance exception, show general
     * error message if someone is not allowed or has not any plans, else store plans and show selector
     * or auto-select if there is only one
     */
    private final LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Plan>>> activePlansCallback =
            new LoaderManager.LoaderCallbacks<AsyncTaskLoaderResult<List<Plan>>>() {

                @Override
                public Loader<AsyncTaskLoaderResult<List<Plan>>> onCreateLoader(int id, Bundle bundle) {
                    return new ActivePlansLoader(LoginActivity.this, true);
                }

                @Override
                public void onLoadFinished(Loader<AsyncTaskLoaderResult<List<Plan>>> loader,
                                           AsyncTaskLoaderResult<List<Plan>> data) {
                    // after the active plans request has finished, check if login buttons can be enabled or not

                    isLoadingPlans = false;
                    // Buttons are only re-evaluated once the status has arrived. Before that, the
                    // status callback keeps control of their visibility.
                    if (statusJson != null) {
                        if (canShowLoginButtons()) {
                            loginButton.setVisibility(View.VISIBLE);
                            registerButton.setVisibility(View.VISIBLE);
                            tryAgainButton.setVisibility(View.GONE);
                        } else {
                            loginButton.setVisibility(View.GONE);
                            registerButton.setVisibility(View.GONE);
                            tryAgainButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (data.getResult() != null) {
                        // success

                        plans = data.getResult();
                        // More than one plan needs a user choice, which comes back through
                        // onSelection. Exactly one plan is selected directly, and an empty list
                        // ends in an error dialog.
                        if (data.getResult().size() > 1) {
                            SelectionAlertDialogFragment fragment = SelectionAlertDialogFragment
                                    .createSelectionFragment(data.getResult(), "",
                                            getString(R.string.login_plan_title), "",
                                            LoginActivity.this);

                            // Allowing state loss lets the dialog be shown even when the loader
                            // delivers after the activity state was saved.
                            fragment.showAllowingStateLoss(getSupportFragmentManager(),
                                    "ACTIVE_PLAN_SELECTION");
                        } else if (data.getResult().size() == 1) {
                            DataManager.getInstance().setSelectedPlan(data.getResult().get(0));
                            loadBasicData();
                        } else {
                            MessageAlertDialogFragment
                                    .showMessageFragment(getString(R.string.error),
                                            getString(R.string.login_error_no_plan),
                                            getString(R.string.ok), "NO_PLAN_MESSAGE_TAG",
                                            getSupportFragmentManager(), true);
                        }
                    } else if (data.getException() instanceof MaintenanceException) {
                        // result was null because of maintenance
                        MessageAlertDialogFragment
                                .showMessageFragment(getString(R.string.error),
                                        getString(R.string.maintenance_message),
                                        getString(R.string.ok),
                                        "MAINTENANCE_MESSAGE_TAG",
                                        getSupportFragmentManager(), true);
                    } else {

                        // error

                        MessageAlertDialogFragment.showMessageFragment(getString(R.string.error),
                                getString(R.string.login_error_account_problem), getString(R.string.ok),
                                "ACCOUNT_PROBLEM_MESSAGE_TAG", getSupportFragmentManager(), true);
                    }
                }

                @Override
                public void onLoaderReset(Loader<AsyncTaskLoaderResult<List<Plan>>> loader) {

                }
            };

    /**
     * callback for the StatusLoader, on failure show maintenance message, show a message from the status
     * if there is one, otherwise check for an allowLogin flag and show login buttons or a try-again button
     */
    private final LoaderManager.LoaderCallbacks<String> statusCallback =
            new LoaderManager.LoaderCallbacks<String>() {

                @Override
                public Loader<String> onCreateLoader(int id, Bundle bundle) {
                    return new StatusLoader(LoginActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<String> loader, String data) {
                    // A null status is treated as maintenance or no connection. The login buttons
                    // are made INVISIBLE rather than GONE, and only the try-again button is
                    // offered.
                    if (data == null) {
                        // error when loading status
                        // maintenance enabled or connection problem

                        tryAgainButton.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.INVISIBLE);
                        registerButton.setVisibility(View.INVISIBLE);
                        MessageAlertDialogFragment
                                .showMessageFragment(getString(R.string.error),
                                        getString(R.string.maintenance_message),
                                        getString(R.string.ok),
                                        "MAINTENANCE_MESSAGE_TAG",
                                        getSupportFragmentManager(), true);
                    } else {
                        // success
                        try {
                            // Kept in a field because canShowLoginButtons parses it again whenever
                            // the buttons are re-evaluated.
                            statusJson = new JSONObject(data);

                            /* parse status.json message
                            {
                               "Android": {
                                    "1.2.5": {
                                        "allowLogin": true,
                                        "message": "..."
                                    }
                                }
                            }
                            */

                            PackageManager manager = getPackageManager();
                            try {
                                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                                String version = info.versionName;

                                JSONObject exclusionJson = statusJson.getJSONObject("Android");
                                // The lookup uses the exact versionName of the installed package.
                                // Versions without their own entry throw here and fall through to
                                // the catch below.
                                exclusionJson = exclusionJson.getJSONObject(version);

                                try {
                                    String message = exclusionJson.getString("message");
                                    // An empty message shows no dialog, so an entry can carry only
                                    // allowLogin.
                                    if (message.length() > 0) {
                                        MessageAlertDialogFragment
                                                .showMessageFragment(getString(R.string.error),
                                                        message, getString(R.string.ok),
                                                        "MAINTENANCE_MESSAGE_TAG",
                                                        getSupportFragmentManager(), true);
                                    }
                                } catch (JSONException jsonException) {
                                    Log.i("StatusLoader", "message not found in status.json");
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("StatusLoader", "could not parse version string from package manager");
                            }

                        } catch (JSONException e) {
                            Log.i("StatusLoader", "no android / version tag found in status.json");
                        }

                        // simple flag to show login button
                        // enable/disable the login buttons based on the flag and if the plan request has finished
                        if (canShowLoginButtons()) {
                            loginButton.setVisibility(View.VISIBLE);
                            registerButton.setVisibility(View.VISIBLE);
                            tryAgainButton.setVisibility(View.GONE);
                        } else {
                            loginButton.setVisibility(View.GONE);
                            registerButton.setVisibility(View.GONE);
                            tryAgainButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<String> loader) {
                }
            };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so no frame of the login screen can be captured in screenshots
        // or the recent apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // disable screenshots of application

        setContentView(R.layout.activity_login);

        // changes orientation to landscape for tablets and to portrait for smartphones
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The callback runs after AppAuth is set up from the launch intent. It only continues when
        // the user is authorized.
        AppAuth.createInstance(getIntent(), this, () -> {
            // check the terms of use as soon as user is authorized
            if (AppAuth.getInstance().isAuthorized()) {

                checkTermsOfUse();

                AnalyticsLogger.logEvent(AnalyticsEvent.LoginSuccess);
            }
        });

        // Perform logout when requested by the intent
        if (getIntent().getBooleanExtra("LOGOUT", false)) {
            // Revoke tokens
            new LogoutHelper().execute(AppAuth.getInstance().getLastIdToken(),
                    AppAuth.getInstance().getLastAccessToken());
            // Forget authstatestorage
            AppAuth.getInstance().clearAppState();
        }

        /* If the user comes back from the registration link, the intent data points to the register callback.
        In that case redirect again to the server so they can go back to the registration page.
        */
        if (getIntent() != null && getIntent().getData() != null &&
                getIntent().getData().getHost() != null && getIntent().getData().getHost().equals("oidregistercallback")) {
            AppAuth.getInstance().requestAuthorization();
        }

        /* Each button has a corresponding listener to initiate its action.*/

        loginButton = findViewById(R.id.login_button);
        registerButton = findViewById(R.id.login_register);
        tryAgainButton = findViewById(R.id.login_tryAgain);

        videoView = findViewById(R.id.login_video_view);
        thumbnailImage = findViewById(R.id.login_video_image);
        playButton = findViewById(R.id.login_video_play_button);

        ImageButton infobutton = findViewById(R.id.login_infobutton);
        ImageButton termsButton = findViewById(R.id.login_termsofusebutton);
        TextView debugFlagTextView = findViewById(R.id.debug_flag);

        // Authorization is requested first, then any running video is stopped and the thumbnail
        // restored, so the video does not keep playing behind the auth flow.
        loginButton.setOnClickListener(view -> {
            AppAuth.getInstance().requestAuthorization();
            videoView.stopPlayback();
            // The controller is released so the next tap on play builds a new one anchored to the
            // view.
            if (mediaController != null) {
                mediaController.hide();
                mediaController = null;
            }
            thumbnailImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        });

        registerButton.setOnClickListener(view -> {
            videoView.stopPlayback();
            if (mediaController != null) {
                mediaController.hide();
                mediaController = null;
            }
            thumbnailImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            AppAuth.getInstance().register();
        });

        tryAgainButton.setOnClickListener(view ->  {
            // start active plans request again to trigger the callback which enables the login buttons again after the loading has finished
            isLoadingPlans = true;
            LongSparseArray<LoaderManager.LoaderCallbacks> callbacksWithIds = new LongSparseArray<>();
            // Id 100 must match the id that loadBasicData destroys, or the plans loader would not
            // be dropped.
            callbacksWithIds.put(100, activePlansCallback);

            DataManager.getInstance().performRequestWithCallback(callbacksWithIds, getSupportLoaderManager(), LoginActivity.this,
                    () -> {
                        isLoadingPlans = false;

                        // still failing, show try again button
                        if (canShowLoginButtons()) {
                            loginButton.setVisibility(View.VISIBLE);
                            registerButton.setVisibility(View.VISIBLE);
                            tryAgainButton.setVisibility(View.GONE);
                        } else {
                            loginButton.setVisibility(View.GONE);
                            registerButton.setVisibility(View.GONE);
                            tryAgainButton.setVisibility(View.VISIBLE);
                        }
                    });

            // load status and show login button when status.json is available again
            getSupportLoaderManager().restartLoader(200, null, statusCallback);
        });

        infobutton.setOnClickListener(view -> InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager()));

        termsButton.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), TermsOfUseActivity.class);
            intent.putExtra("title", getString(R.string.login_terms_of_use));
            startActivity(intent);
        });

        /*
          Initially, login/register buttons are not visible and the try-again button is visible.
          The thumbnail with the play button is shown instead of the video.
      */

        loginButton.setVisibility(View.INVISIBLE);
        registerButton.setVisibility(View.INVISIBLE);
        tryAgainButton.setVisibility(View.VISIBLE);
        thumbnailImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);

        /* load status as soon as the page is loading
          to check whether server is live or not*/
        getSupportLoaderManager().restartLoader(200, null, statusCallback);

        /*
            Listener to play the video. onclick loads the app video from the server
            for detailed info click "How it works" .
        */
        playButton.setOnClickListener(view -> {
            thumbnailImage.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Places the video surface above the window so it is not hidden behind the layout.
            videoView.setZOrderOnTop(true);
            if (mediaController == null) {
                mediaController = new MediaController(LoginActivity.this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
            }

            // The welcome video resource is a format string that is filled in with the current
            // language before being appended to the server root.
            String videoUrl = String.format(getString(R.string.welcomeVideo),
                    DataManager.getInstance().getLanguage());

            videoView.setVideoPath(DataManager.getServerRootUrl(LoginActivity.this) + videoUrl);
            videoView.requestFocus();
            videoView.start();
            AnalyticsLogger.logEvent(AnalyticsEvent.VideoHowDoesWorkDisplay);
        });

        videoView.setOnCompletionListener(mediaPlayer -> {
            thumbnailImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        });

        Picasso.get()
                .load(DataManager.getServerRootUrl(this) + getString(R.string.welcomePoster))
                .into(thumbnailImage);

        // show the build type label outside of production
        if (BuildConfig.BUILD_TYPE.toUpperCase().equals("PROD")) {
            debugFlagTextView.setVisibility(View.GONE);
        } else {
            debugFlagTextView.setVisibility(View.VISIBLE);
            debugFlagTextView.setText(BuildConfig.BUILD_TYPE.toUpperCase());
        }

        // Covers launches where the user is already authorized, for example returning to the
        // screen with a stored session.
        if (AppAuth.getInstance().isAuthorized()) {
            checkTermsOfUse();
        }
    }

    /**
     * starts verify terms of use loader
     */
    private void checkTermsOfUse() {
        LongSparseArray<LoaderManager.LoaderCallbacks> callbacksWithIds = new LongSparseArray<>();
        callbacksWithIds.put(300, termsOfUseVerifyCallback);
        DataManager.getInstance().performRequestWithCallback(callbacksWithIds,
                getSupportLoaderManager(), LoginActivity.this, this::errorCheckTermsOfUse);
    }

    /**
     * starts accept terms of use loader
     */
    private void acceptTermsOfUse() {
        LongSparseArray<LoaderManager.LoaderCallbacks> callbacksWithIds = new LongSparseArray<>();
        callbacksWithIds.put(400, termsOfUseAcceptCallBack);

        // Dropping loader 300 here means the finished verify loader cannot deliver its
        // not-accepted result again and show the terms alert a second time.
        getSupportLoaderManager().destroyLoader(300);

        DataManager.getInstance().performRequestWithCallback(callbacksWithIds,
                getSupportLoaderManager(), LoginActivity.this, this::errorCheckTermsOfUse);
    }

    /**
     * displays generic alert when terms of use could not be verified or accepted
     */
    private void errorCheckTermsOfUse() {
        MessageAlertDialogFragment.showMessageFragment(getString(R.string.error), getString(R.string.general_error),
                getString(R.string.ok), "TOU_CHECK_ERROR_MESSAGE_TAG", getSupportFragmentManager(),
                true, () -> {
                    // Logout needs the stored auth state for its tokens, so it is skipped when
                    // there is none.
                    if (AppAuth.getInstance().getAuthState() != null) {
                        AppAuth.getInstance().logout(LoginActivity.this,
                                AppAuth.getInstance().getAuthState().getAccessToken(),
                                AppAuth.getInstance().getAuthState().getIdToken());
                    }
                });
    }

    /**
     * displays an alert with only a OK button
     *
     * @param uri of the terms of use document
     * @param termsId of the terms of use document
     */
    private void showTermsOfUseAlert(String uri, String termsId) {
        MessageAlertDialogFragment.showMessageFragment(getString(R.string.tou_pop_up_title),
                getString(R.string.tou_pop_up_text), getString(R.string.wizard_next), null,
                "TOU_ALERT_MESSAGE_TAG", getSupportFragmentManager(), true, () -> {
                    showTermsOfUseActivity(uri, termsId);
                });
    }

    /**
     * displays terms of use activity
     *
     * @param uri relative url of the terms of use document
     * @param termsId id of the terms of use document
     */
    private void showTermsOfUseActivity(String uri, String termsId) {
        Intent intent = new Intent(LoginActivity.this, TermsOfUseActivity.class);
        intent.putExtra("title", getString(R.string.login_terms_of_use));
        intent.putExtra("relativeDocumentUrl", uri);
        intent.putExtra("termsOfUseId", termsId);
        intent.putExtra("isDisplayButtons", true);
        // The document URL is relative to the server and not public, unlike the one opened from
        // the terms button.
        intent.putExtra("isPublicUrl", false);
        startActivityForResult(intent, ACCEPT_TERMS_OF_USE_REQUEST);
    }

    /**
     * onActivityResult of accept/reject terms of use activity
     *
     * @param requestCode the request code the activity was started with
     * @param resultCode the result of the terms of use activity
     * @param data the result intent holding the terms of use id
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the terms activity started in showTermsOfUseActivity are handled here.
        if (requestCode == ACCEPT_TERMS_OF_USE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                AnalyticsLogger.logEvent(AnalyticsEvent.TermsOfUseAccept);
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Acceptance needs the id returned by the terms activity. If the extras are
                    // present but hold no id, nothing happens.
                    if (extras.getString("termsOfUseId") != null) {
                        termsOfUseId = extras.getString("termsOfUseId");
                        acceptTermsOfUse();
                    }
                } else {
                    errorCheckTermsOfUse();
                }
            } else {
                // Any result other than OK, including the back button, counts as a rejection and
                // logs the user out.
                AppAuth.getInstance().logout(LoginActivity.this,
                        AppAuth.getInstance().getAuthState().getAccessToken(),
                        AppAuth.getInstance().getAuthState().getIdToken());
            }
        }
    }

    /**
     * starts active plans loader
     */
    private void loginSuccess() {
        // Marks the plans request as running so the buttons stay hidden until it completes.
        isLoadingPlans = true;

        loginButton.setVisibility(android.view.View.GONE);
        registerButton.setVisibility(android.view.View.GONE);

        // Clears the launcher badge count once login has gone through.
        ShortcutBadger.removeCount(LoginActivity.this);

        LongSparseArray<LoaderManager.LoaderCallbacks> callbacksWithIds = new LongSparseArray<>();

        callbacksWithIds.put(100, activePlansCallback);

        DataManager.getInstance().performRequestWithCallback(callbacksWithIds, getSupportLoaderManager(),
                LoginActivity.this, () -> {
                    isLoadingPlans = false;

                    // show login button
                    if (canShowLoginButtons()) {
                        loginButton.setVisibility(View.VISIBLE);
                        registerButton.setVisibility(View.VISIBLE);
                        tryAgainButton.setVisibility(View.GONE);
                    } else {
                        loginButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                        tryAgainButton.setVisibility(View.VISIBLE);
                    }
                });

    }

    /**
     * starts BasicDataLoader
     */
    private void loadBasicData() {
        LongSparseArray<LoaderManager.LoaderCallbacks> callbacksWithIds = new LongSparseArray<>();
        callbacksWithIds.put(500, basicDataCallback);

        // Dropping loader 100 here means the finished plans loader cannot deliver its list again
        // and reopen the plan selection while basic data loads.
        getSupportLoaderManager().destroyLoader(100);

        DataManager.getInstance().performRequestWithCallback(callbacksWithIds, getSupportLoaderManager(),
                LoginActivity.this, LoginActivity.this::errorCheckTermsOfUse);
    }

    /**
     * starts main activity
     */
    private void startMainActivity() {
        // Finishing before starting MainActivity, together with the clear-task flags, leaves
        // MainActivity as the only activity in a fresh task, so back cannot return here.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * gets called when a plan is selected from the selection fragment, set the app plan and starts
     * basic data loader
     *
     * @param oid oid of the selected plan
     * @param name name of the selected plan
     */
    @Override
    public void onSelection(String oid, String name) {
        // The plans field holds the list from the last successful plans request. The oid is
        // matched against that list, and null entries are skipped.
        Plan selectedPlan = Iterables.find(plans, plan -> plan != null && plan.getOid().equals(oid));
        DataManager.getInstance().setSelectedPlan(selectedPlan);
        loadBasicData();
    }

    /**
     * check if login buttons can be shown based on the status.json flag and if a plan request is running
     *
     * @return true if the login buttons can be shown
     */
    private boolean canShowLoginButtons() {
        if (statusJson != null) {
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                String version = info.versionName;

                JSONObject exclusionJson = statusJson.getJSONObject("Android");
                exclusionJson = exclusionJson.getJSONObject(version);

                try {
                    // Example: allowLogin true with no plans request running gives true;
                    // allowLogin false always gives false, whatever the request state.
                    return (exclusionJson.getBoolean("allowLogin") && !isLoadingPlans);
                } catch (JSONException jsonException) {
                    Log.i("StatusLoader", "allowLogin flag not found in status.json");
                    return !isLoadingPlans;
                }
            } catch (JSONException jsonException) {
                Log.i("StatusLoader", "no android / version tag found in status.json");
                return !isLoadingPlans;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("StatusLoader", "could not parse version string from package manager");
            }
        }

        return !isLoadingPlans;
    }

    @Override
    protected void onPause() {
        // Tells AppAuth whether the login screen is in the foreground. It is reset on pause and
        // set again on resume.
        AppAuth.getInstance().setLoginIsShowing(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppAuth.getInstance().setLoginIsShowing(true);
        super.onResume();
    }

    /**
     * Callback for when a request fails.
     */
    public interface RequestCallback {
        void requestFailed();
    }
}
