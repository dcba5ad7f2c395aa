/*
 * Hosts the history tabs: a MyViewPager filled by HistoryTabsAdapter and a TabLayout tied to it.
 * onCreateView inflates the layout, lets ButterKnife set both fields, then wires the pager, so
 * setupViewPager must run after binding.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.ui.adapter.HistoryTabsAdapter;
import com.renvorio.android.arziroqrplus.ui.views.MyViewPager;
import com.google.android.material.tabs.TabLayout;

public class HistoryFragmentsContainer extends BaseFragment {
    @BindView(R.id.history_viewpager)
    MyViewPager viewPager;
    @BindView(R.id.history_tab_layout)
    TabLayout historyTabs;

    private View rootView;
    public static final String TAG=HistoryFragmentsContainer.class.getSimpleName();
    private void setupViewPager(){
        // Passing getChildFragmentManager ties the adapter's fragments to this fragment rather
        // than to the activity.
        viewPager.setAdapter(new HistoryTabsAdapter(getLifecycleActivity(), getChildFragmentManager()));
        // setupWithViewPager takes tab titles and selection from the pager's adapter, so the
        // adapter is set on the line before.
        historyTabs.setupWithViewPager(viewPager);
        viewPager.setNoScroll(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView()");
        rootView = inflater.inflate(R.layout.history_main, container, false);
        ButterKnife.bind(this, rootView);
        setupViewPager();
        return rootView;
    }

}
