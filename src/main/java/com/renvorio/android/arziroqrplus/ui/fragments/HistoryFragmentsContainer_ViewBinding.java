/*
 * Binds and releases the two views of a HistoryFragmentsContainer for ButterKnife. The constructor
 * finds the pager with id history_viewpager and the tab layout with id history_tab_layout in the
 * given view; each lookup throws if the view is missing or of the wrong type. unbind nulls both
 * fields and the target, and calling it twice throws IllegalStateException.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.ui.views.MyViewPager;
import com.google.android.material.tabs.TabLayout;

public class HistoryFragmentsContainer_ViewBinding implements Unbinder {
    private HistoryFragmentsContainer target;

    @UiThread
    public HistoryFragmentsContainer_ViewBinding(HistoryFragmentsContainer target, View source) {
        this.target = target;

        target.viewPager = Utils.findRequiredViewAsType(source, R.id.history_viewpager, "field 'viewPager'", MyViewPager.class);
        target.historyTabs = Utils.findRequiredViewAsType(source, R.id.history_tab_layout, "field 'historyTabs'", TabLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HistoryFragmentsContainer target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewPager = null;
        target.historyTabs = null;
    }
}
