/*
 * Binds and releases the listView field of a HistoryBaseListFragment through ButterKnife. The
 * constructor finds the RecyclerView with id history_list_view in the given view and stores it on
 * the target. unbind clears that field and the target, and a second unbind throws
 * IllegalStateException.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvorio.android.arziroqrplus.R;

public class HistoryBaseListFragment_ViewBinding implements Unbinder {
    private HistoryBaseListFragment target;

    @UiThread
    public HistoryBaseListFragment_ViewBinding(HistoryBaseListFragment target, View source) {
        this.target = target;

        target.listView = Utils.findRequiredViewAsType(source, R.id.history_list_view, "field 'listView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HistoryBaseListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listView = null;
    }
}
