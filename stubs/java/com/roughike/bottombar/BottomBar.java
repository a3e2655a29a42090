// Stand-in for the BottomBar library's BottomBar (a navigation bar, not served here): a row of
// tabs built from the XML resource named by app:bb_tabXmlResource, in the form
// <tabs><tab id="@+id/..." title="@string/... or text" icon="@drawable/..." />...</tabs>.
// A click selects a tab and reports its id; the first tab starts selected.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import ch.alredex.android.R;

public class BottomBar extends LinearLayout {
    private OnTabSelectListener listener;
    private BottomBarTab selectedTab;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        int tabXml = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (tabXml != 0) addTabs(tabXml);
        if (getChildCount() > 0) selectTab(getTabAtPosition(0), false);
    }

    private void addTabs(int tabXml) {
        try (XmlResourceParser parser = getResources().getXml(tabXml)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) continue;
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                String title = titleRes != 0 ? getResources().getString(titleRes) : parser.getAttributeValue(null, "title");
                BottomBarTab tab = new BottomBarTab(getContext(), title, parser.getAttributeResourceValue(null, "icon", 0));
                tab.setId(parser.getAttributeResourceValue(null, "id", 0));
                tab.setOnClickListener(v -> selectTab((BottomBarTab) v, true));
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("bad tab XML", e);
        }
    }

    private void selectTab(BottomBarTab tab, boolean notify) {
        if (tab == selectedTab) return;
        if (selectedTab != null) selectedTab.setSelected(false);
        selectedTab = tab;
        tab.setSelected(true);
        if (notify && listener != null) listener.onTabSelected(tab.getId());
    }

    /** Also reports the tab selected now, as the callers expect. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (selectedTab != null) listener.onTabSelected(selectedTab.getId());
    }

    public BottomBarTab getTabWithId(int id) {
        return findViewById(id);
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }
}
