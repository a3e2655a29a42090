package ch.alredex.android;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResdashInflateTmpTest {
    private void run(boolean tablet) {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater li = LayoutInflater.from(c);
        FrameLayout p = new FrameLayout(c);
        int[] ls = {R.layout.activity_contact, R.layout.activity_dashboard_video, R.layout.contact_list_entry,
                R.layout.dashboard_anlagestrategie_legend_entry, R.layout.dashboard_article_list_entry,
                R.layout.dashboard_article_list_entry_phone, R.layout.foundation_list_entry, R.layout.fragment_dashboard,
                R.layout.fragment_dashboard_phone, R.layout.tools_list_entry};
        for (int l : ls) assertNotNull(li.inflate(l, p, false));
        android.view.View v = li.inflate(R.layout.fragment_dashboard, p, false);
        com.google.android.material.tabs.TabLayout t = v.findViewById(R.id.dashboard_tab_layout);
        org.junit.Assert.assertEquals(2, t.getTabCount());
        LinearLayout ll = v.findViewById(R.id.dashboard_legend_layout);
        assertNotNull((CardView) li.inflate(R.layout.dashboard_article_list_entry, p, false).findViewById(R.id.atricle_card_view));
        assertNotNull((ImageView) li.inflate(R.layout.tools_list_entry, p, false).findViewById(R.id.tools_image_view));
        android.widget.Button b = li.inflate(R.layout.contact_list_entry, p, false).findViewById(R.id.contact_button);
        assertNotNull(b);
        PopupMenu pm = new PopupMenu(c, p);
        new MenuInflater(c).inflate(R.menu.dashboard_menu, pm.getMenu());
        if (tablet) { assertNotNull(pm.getMenu().findItem(R.id.menu_feedback)); assertNotNull(pm.getMenu().findItem(R.id.menu_logout)); }
        else assertNotNull(pm.getMenu().findItem(R.id.menu_contact));
        pm = new PopupMenu(c, p);
        new MenuInflater(c).inflate(R.menu.contact_menu, pm.getMenu());
        assertNotNull(pm.getMenu().findItem(R.id.menu_feedback));
        for (int i : new int[]{20, 21}) assertNotNull(c.getString(c.getResources().getIdentifier("info_" + i, "string", c.getPackageName())));
    }

    @Test public void phone() { run(false); }
    @Test @Config(qualifiers = "sw600dp-land") public void tablet() { run(true); }
}
