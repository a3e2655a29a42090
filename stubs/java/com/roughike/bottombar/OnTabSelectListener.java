// Stand-in for the BottomBar library's OnTabSelectListener (a navigation bar, not served here).
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
