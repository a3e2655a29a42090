package ch.alredex.android;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class RessessionTmpTest {
    private void check(boolean tablet, int tabs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context ctx = new ContextThemeWrapper(app, R.style.AppTheme);
        assertEquals(tablet, ctx.getResources().getBoolean(R.bool.isTablet));
        LayoutInflater inf = LayoutInflater.from(ctx);
        for (int id : new int[]{R.layout.activity_login, R.layout.activity_main, R.layout.activity_termsofuse, R.layout.activity_web_view}) {
            System.out.println("INFLATE " + ctx.getResources().getResourceEntryName(id)); assertNotNull(inf.inflate(id, null));
        }
        View main = inf.inflate(R.layout.activity_main, null);
        BottomBar bar = main.findViewById(R.id.navigation);
        assertEquals(tabs, bar.getChildCount());
        assertEquals(tablet ? R.id.navigation_documents : R.id.navigation_documents_phone, bar.getTabAtPosition(tablet ? 4 : 3).getId());
        System.out.println("TAB " + bar.getTabAtPosition(0).getTitle() + " / " + bar.getTabWithId(tablet ? R.id.navigation_glossary : R.id.navigation_tools_themen_phone).getTitle());
        PopupMenu pm = new PopupMenu(ctx, main);
        Menu m = pm.getMenu();
        new MenuInflater(ctx).inflate(R.menu.main_menu, m);
        assertEquals(tablet ? 0 : 1, m.size());
        new MenuInflater(ctx).inflate(R.menu.document_menu, m);
        new MenuInflater(ctx).inflate(R.menu.web_view_menu, m);
        assertNotNull(m.findItem(R.id.menu_share));
        assertNotNull(m.findItem(R.id.menu_close));
        assertEquals(7, ctx.getResources().getIntArray(R.array.chartColors).length);
        assertEquals(0xFF005A9C, ctx.getResources().getIntArray(R.array.chartColors)[0]);
        assertEquals(7, ctx.getResources().getIntArray(R.array.contrastChartColors).length);
        assertEquals("general.contact", ctx.getResources().getStringArray(R.array.configValues)[0]);
        System.out.println("PKG " + app.getPackageName());
        File f = new File(app.getCacheDir(), "t.pdf");
        try (FileWriter w = new FileWriter(f)) { w.write("x"); }
        Uri u = FileProvider.getUriForFile(app, BuildConfig.APPLICATION_ID + ".my.package.name.provider", f);
        System.out.println("URI " + u);
        try {
            System.out.println("URI2 " + FileProvider.getUriForFile(app, app.getPackageName() + ".my.package.name.provider", f));
        } catch (Exception e) { System.out.println("URI2 fails " + e); }
        for (String s : new String[]{"ch.alredex.android.prosperita://oidc_callback?code=1", "ch.alredex.android.prosperita://oidregistercallback", "ch.alredex.android.prosperita://oidlogoutcallback"}) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s)).addCategory(Intent.CATEGORY_BROWSABLE);
            i.setPackage(app.getPackageName());
            System.out.println("RESOLVE " + s + " -> " + app.getPackageManager().queryIntentActivities(i, 0));
        }
        Intent svc = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        System.out.println("SVC " + app.getPackageManager().queryIntentServices(svc, 0));
        new android.app.AlertDialog.Builder(app, R.style.FullscreenDialog).setTitle("x").create();
    }

    @Test public void phone() throws Exception { check(false, 5); }

    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    @Test public void tablet() throws Exception { check(true, 8); }
}
