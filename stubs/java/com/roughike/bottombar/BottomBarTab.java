// Stand-in for the BottomBar library's BottomBarTab (a navigation bar, not served here): one tab
// showing its icon, its title and a badge with a count.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {
    private final String title;
    private final TextView badge;

    BottomBarTab(Context context, String title, int iconRes) {
        super(context);
        this.title = title;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        if (iconRes != 0) icon.setImageResource(iconRes);
        addView(icon);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        addView(titleView);
        badge = new TextView(context);
        badge.setBackgroundColor(Color.RED);
        badge.setTextColor(Color.WHITE);
        badge.setVisibility(GONE);
        addView(badge);
        setSelected(false);
    }

    public String getTitle() {
        return title;
    }

    /** Shows the count on the badge; 0 hides the badge. */
    public void setBadgeCount(int count) {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : 0.6f);
    }
}
