/*
 * Backs a pager with a list of fragments: callers add pages through addFragments, and the pager
 * reads getCount and getItem to build them by index.
 */
package ch.alredex.android;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.helper.SmartFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the main screen, in the order they were added.
 */
public class NavigationAdapter extends SmartFragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public NavigationAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragments(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Position must be below getCount, or the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
