/*
 * Runs the app's main screen, a pager that cannot be swiped and whose pages are switched by a
 * bottom tab bar. onCreate fills the pager with either eight tablet fragments or five phone
 * fragments, depending on the isTablet resource. It then registers a tab listener that maps each
 * tab id to a pager index, reloads that page, logs an analytics event and sets the action bar
 * title. onCreate also requests the messaging token in the background; once it arrives, the token
 * is kept in newToken and the token-sending loader callback is handed to DataManager, and that
 * callback's loader reads the token.
 */
package ch.alredex.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.InfoAlertDialogFragment;
import ch.alredex.android.helper.NoSwipePager;
import ch.alredex.android.loader.SendDeviceTokenLoader;
import ch.alredex.android.phone.anlagen.AnlagenPhoneFragment;
import ch.alredex.android.phone.dashboard.DashboardPhoneFragment;
import ch.alredex.android.phone.documents.DocumentsPhoneFragment;
import ch.alredex.android.phone.leistungen.LeistungenPhoneFragment;
import ch.alredex.android.phone.profil.ProfilPhoneActivity;
import ch.alredex.android.phone.thementools.ThemenToolsPhoneFragment;
import ch.alredex.android.tablet.anlagen.AnlagenFragment;
import ch.alredex.android.tablet.dashboard.DashboardFragment;
import ch.alredex.android.tablet.documents.DocumentsFragment;
import ch.alredex.android.tablet.glossary.GlossaryFragment;
import ch.alredex.android.tablet.konto.KontoFragment;
import ch.alredex.android.tablet.leistungen.LeistungenFragment;
import ch.alredex.android.tablet.profil.ProfilFragment;
import ch.alredex.android.tablet.toolsthemen.ThemenToolsFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabSelectListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Key for the token-sending callback in the loader map given to DataManager.
     */
    private static final long SEND_DEVICE_TOKEN_ID = 35234L;

    /**
     * Stays null until onCreate looks up the tab at docPos, so setDocBadgeCount may only be called
     * after onCreate.
     */
    private BottomBarTab documentTab;
    private NoSwipePager viewPager;
    private BottomBar bottomBar;
    /**
     * Written by the token completion listener before performRequest is called, and read by
     * onCreateLoader, so the loader always receives the token that was just fetched.
     */
    private String newToken;
    private NavigationAdapter navigationAdapter;
    private ActionBar actionBar;

    /**
     * Tab ids and pager indices differ between the two layouts. Tablet pages run Dashboard 0,
     * Leistungen 1, Konto 2, Anlagen 3, Documents 4, ThemenTools 5, Profil 6, Glossary 7, and
     * phone pages run Dashboard 0, Leistungen 1, Anlagen 2, Documents 3, ThemenTools 4. Each case
     * casts the page to the class added at that index in onCreate, so any change to the
     * addFragments order must also change these indices and casts.
     */
    private final OnTabSelectListener navigationItemSelectedListener = new OnTabSelectListener() {
        @Override
        public void onTabSelected(@IdRes int tabId) {
            // Stops the account video before leaving that page. The instanceof check is needed
            // because on phones index 2 holds the Anlagen page, not KontoFragment.
            if(viewPager.getCurrentItem() == 2 && (navigationAdapter.getItem(2) instanceof KontoFragment)){
                ((KontoFragment)navigationAdapter.getItem(2)).stopVideo();
            }
            // The tab's own title is the default; only the dashboard and tablet Leistungen cases
            // replace it.
            String title = bottomBar.getTabWithId(tabId).getTitle();
            switch (tabId) {
                case R.id.navigation_dashboard: {
                    // Today's date, formatted as two-digit day and month and a four-digit year, is
                    // put into the dashboardTitle format string.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    title = String.format(Locale.getDefault(), getString(R.string.dashboardTitle), sdf.format(new Date()));
                    viewPager.setCurrentItem(0);
                    ((DashboardFragment) navigationAdapter.getItem(0)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.OverviewDisplay);
                } break;
                case R.id.navigation_dashboard_phone: {
                    // The phone dashboard shows an empty action bar title.
                    title = "";
                    viewPager.setCurrentItem(0);
                    ((DashboardPhoneFragment) navigationAdapter.getItem(0)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.OverviewDisplay);
                } break;
                case R.id.navigation_leistungen: {
                    title = getString(R.string.leistungenTitle);
                    viewPager.setCurrentItem(1);
                    ((LeistungenFragment) navigationAdapter.getItem(1)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.BenefitsDisplay);
                } break;
                // Unlike the tablet case, the tab's own title is kept here.
                case R.id.navigation_leistungen_phone: {
                    viewPager.setCurrentItem(1);
                    ((LeistungenPhoneFragment) navigationAdapter.getItem(1)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.BenefitsDisplay);
                } break;
                case R.id.navigation_anlagen: {
                    viewPager.setCurrentItem(3);
                    ((AnlagenFragment) navigationAdapter.getItem(3)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.InvestmentsDisplay);
                } break;
                case R.id.navigation_anlagen_phone: {
                    viewPager.setCurrentItem(2);
                    ((AnlagenPhoneFragment) navigationAdapter.getItem(2)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.InvestmentsDisplay);
                } break;
                case R.id.navigation_konto: {
                    viewPager.setCurrentItem(2);
                    ((KontoFragment) navigationAdapter.getItem(2)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.AccountDisplay);
                } break;
                case R.id.navigation_documents: {
                    viewPager.setCurrentItem(4);
                    ((DocumentsFragment) navigationAdapter.getItem(4)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsDisplay);
                } break;
                case R.id.navigation_documents_phone: {
                    viewPager.setCurrentItem(3);
                    ((DocumentsPhoneFragment) navigationAdapter.getItem(3)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.DocumentsDisplay);
                } break;
                case R.id.navigation_tools_themen: {
                    viewPager.setCurrentItem(5);
                    ((ThemenToolsFragment) navigationAdapter.getItem(5)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.ToolsDisplay);
                    // Only the tablet tools page logs both the tools and the topics events; the
                    // phone page logs tools only.
                    AnalyticsLogger.logEvent(AnalyticsEvent.TopicsDisplay);
                } break;
                case R.id.navigation_tools_themen_phone: {
                    viewPager.setCurrentItem(4);
                    ((ThemenToolsPhoneFragment) navigationAdapter.getItem(4)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.ToolsDisplay);
                } break;
                case R.id.navigation_profil: {
                    viewPager.setCurrentItem(6);
                    ((ProfilFragment) navigationAdapter.getItem(6)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.ProfileDisplay);
                } break;
                case R.id.navigation_glossary: {
                    viewPager.setCurrentItem(7);
                    ((GlossaryFragment) navigationAdapter.getItem(7)).reloadData();
                    AnalyticsLogger.logEvent(AnalyticsEvent.GlossaryDisplay);
                } break;
            }
            // getSupportActionBar can return null when the theme has no action bar, so the title
            // is only set when one exists. It is uppercased with the default locale.
            if(actionBar != null) {
                actionBar.setTitle(title.toUpperCase());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if(getResources().getBoolean(R.bool.isTablet)){
            // Tablets are locked to landscape, and the sensor may still flip it between the two
            // landscape directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        viewPager = findViewById(R.id.viewPager);
        TextView debugFlag = findViewById(R.id.debug_flag);

        // Turning swiping off means the page can only change through the bottom bar listener.
        viewPager.setPagingEnabled(false);

        navigationAdapter = new NavigationAdapter(getSupportFragmentManager());

        // Position of the documents tab in the bottom bar, which is where the badge goes: 4 on
        // tablets and 3 on phones.
        int docPos = 4;
        if(getResources().getBoolean(R.bool.isTablet)){
            navigationAdapter.addFragments(new DashboardFragment());
            navigationAdapter.addFragments(new LeistungenFragment());
            navigationAdapter.addFragments(new KontoFragment());
            navigationAdapter.addFragments(new AnlagenFragment());
            navigationAdapter.addFragments(new DocumentsFragment());
            navigationAdapter.addFragments(new ThemenToolsFragment());
            navigationAdapter.addFragments(new ProfilFragment());
            navigationAdapter.addFragments(new GlossaryFragment());
        }else{
            docPos = 3;
            navigationAdapter.addFragments(new DashboardPhoneFragment());
            navigationAdapter.addFragments(new LeistungenPhoneFragment());
            navigationAdapter.addFragments(new AnlagenPhoneFragment());
            navigationAdapter.addFragments(new DocumentsPhoneFragment());
            navigationAdapter.addFragments(new ThemenToolsPhoneFragment());
        }

        // There are at most eight pages, so a limit of 7 keeps every page alive around the current
        // one instead of letting distant pages be torn down.
        viewPager.setOffscreenPageLimit(7);
        viewPager.setAdapter(navigationAdapter);

        bottomBar = findViewById(R.id.navigation);
        actionBar = getSupportActionBar();

        // Registered only after viewPager, navigationAdapter and actionBar are assigned, because
        // the listener uses all three.
        bottomBar.setOnTabSelectListener(navigationItemSelectedListener);
        documentTab = bottomBar.getTabAtPosition(docPos);

        String buildType = BuildConfig.BUILD_TYPE;
        // The comparison ignores case because both sides are uppercase. For example, "prod" hides
        // the label, while any other build type is shown in uppercase.
        if(buildType.toUpperCase().equals("PROD")) {
            debugFlag.setVisibility(View.GONE);
        }else{
            debugFlag.setVisibility(View.VISIBLE);
            debugFlag.setText(buildType.toUpperCase());
        }

        // FCM token
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // On failure the error is only logged, and no token is sent during this
                    // onCreate.
                    if (!task.isSuccessful()) {
                        Log.w("", "getInstanceId failed", task.getException());
                        return;
                    }
                    // The token has to be stored before performRequest, because the loader created
                    // through sendDeviceTokenCallback reads newToken.
                    newToken = task.getResult();
                    // DataManager receives a map from loader id to callbacks, together with this
                    // activity's loader manager.
                    LongSparseArray<LoaderManager.LoaderCallbacks> loaderMap = new LongSparseArray<>();
                    loaderMap.put(SEND_DEVICE_TOKEN_ID, sendDeviceTokenCallback);
                    DataManager.getInstance().performRequest(loaderMap, getSupportLoaderManager(), MainActivity.this);
                }
            });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_profil:
                startActivity(new Intent(this, ProfilPhoneActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the tapped view and the fragment manager to InfoAlertDialogFragment, which shows the
     * info dialog.
     */
    public void onInfoButtonClicked(View view) {
        InfoAlertDialogFragment.showInfoFragment(view, getSupportFragmentManager());
    }

    /**
     * The count goes on the tab found at docPos in onCreate.
     */
    public void setDocBadgeCount(int badgeCount) {
        documentTab.setBadgeCount(badgeCount);
    }

    /**
     * Builds a SendDeviceTokenLoader around the current newToken; the loader's Boolean result is
     * not used.
     */
    private final LoaderManager.LoaderCallbacks<Boolean> sendDeviceTokenCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @NonNull
        @Override
        public Loader<Boolean> onCreateLoader(int id, @Nullable Bundle args) {
            return new SendDeviceTokenLoader(MainActivity.this, newToken);
        }

        // Nothing is done with the result, so a failed send has no visible effect here.
        @Override
        public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean data) {
            
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Boolean> loader) {

        }
    };
}
