/*
 * Supplies a fixed two-page pager: page 0 holds the genuine-history fragment and page 1 the
 * other-history fragment. Titles come from string resources through the activity.
 */
package com.renvorio.android.arziroqrplus.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.ui.fragments.HistoryGenuineFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.HistoryOtherFragment;

/** The two History tabs: authenticated codes and all other scans. */
public class HistoryTabsAdapter extends FragmentPagerAdapter {
    private final FragmentActivity activity;

    public HistoryTabsAdapter(FragmentActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the other tab, and the pager only asks for positions
        // below getCount. FragmentPagerAdapter calls this only when it holds no fragment for the
        // position yet.
        return position == 0 ? new HistoryGenuineFragment() : new HistoryOtherFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.history_tab_genuine : R.string.history_tab_other);
    }
}
