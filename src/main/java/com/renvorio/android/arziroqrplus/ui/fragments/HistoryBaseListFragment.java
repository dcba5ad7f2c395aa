/*
 * Lists history records from the local database in a RecyclerView, filtered and ordered by each
 * subclass's createQuery, and keeps the list current. setUp builds the query, then the adapter,
 * then the swipe handler. reloadItems reruns the query and refills the shared items list on the
 * main thread. It runs on first display, after a swipe-delete is confirmed, and whenever a
 * sync-done broadcast arrives; the broadcast receiver is registered on the host activity.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.data.services.SyncIntentService;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.adapter.HistoryItemAdapter;
import com.renvorio.android.arziroqrplus.ui.views.MyMaterialDialogBuilderFactory;
import com.renvorio.android.arziroqrplus.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.rx.RxQuery;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class HistoryBaseListFragment extends BaseFragment {
    private static final String TAG = HistoryBaseListFragment.class.getSimpleName();
    @BindView(R.id.history_list_view)
    RecyclerView listView;

    /**
     * Backing list handed to the adapter. reloadItems clears and refills this same object rather
     * than assigning a new list, and swipe-delete looks up records in it by position.
     */
    List<DBHistoryRecordBean> items = new ArrayList<>();
    HistoryItemAdapter adapter;
    /**
     * Built once by initQuery from the subclass, and must be set before the first reloadItems.
     */
    RxQuery<DBHistoryRecordBean> query;


    private View rootView;


    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreateView carries only ACTION_SYNC_DONE; a match reruns
            // the query so newly synced records appear.
            if (intent.getAction().equals(SyncIntentService.ACTION_SYNC_DONE)) {
                MyLogger.d(TAG, "yep, catch the broadcast");

                reloadItems();

            }
        }
    };

    private void initSwipeToDelete() {
        // Drag flags 0 and swipe flag LEFT: rows cannot be reordered, and only a leftward swipe
        // reaches onSwiped.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                return false;
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // The index is taken from the holder now and is used later, when the user confirms
                // the dialog.
                final int position = ((HistoryItemAdapter.HistoryItemViewHolder) holder).getCurrentIndex();


                MyMaterialDialogBuilderFactory.get(getLifecycleActivity())
                        .content(R.string.do_you_want_to_del)
                        .positiveText(R.string.string_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Deletes the swiped record by its primary key, then reloads so
                                // the row leaves both items and the adapter.
                                DBHelper.getDaoSession(getContext())
                                        .getDBHistoryRecordBeanDao()
                                        .rx()
                                        .deleteByKey(items.get(position).get_id())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<Void>() {
                                            @Override
                                            public void call(Void aVoid) {
                                                reloadItems();

                                            }
                                        });
                            }
                        })
                        .negativeText(R.string.cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Rebinding every row draws the swiped-away row back into place,
                                // since ItemTouchHelper leaves it off-screen after the swipe.
                                adapter.notifyDataSetChanged();
                            }
                        }).show();


                // These logs run as soon as the dialog is shown, before the user picks either
                // button.
                MyLogger.d(TAG, direction + " new:" + position);
                MyLogger.d(TAG, "" + items.size());

            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(listView);
    }

    private void initQuery() {
        query = createQuery();
    }


    private void setupList() {
        adapter = new HistoryItemAdapter(getContext(), items);
        listView.setHasFixedSize(true);

        // use a linear layout manager
        listView.setLayoutManager(new LinearLayoutManager(getContext()));


        listView.setAdapter(adapter);
        reloadItems();
    }


    private void setUp() {
        // initQuery must come first, because setupList calls reloadItems, which reads query.
        initQuery();
        setupList();
        initSwipeToDelete();
    }

    private void reloadItems() {
        // observeOn the main thread keeps clearing items and notifying the adapter on the UI
        // thread; an empty result leaves an empty list.
        query.list()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<DBHistoryRecordBean>>() {
                    @Override
                    public void call(List<DBHistoryRecordBean> dbHistoryRecordBeans) {
                        items.clear();
                        items.addAll(dbHistoryRecordBeans);
                        adapter.notifyDataSetChanged();
                    }
                });


    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.history_list_layout, container, false);
        ButterKnife.bind(this, rootView);
        setUp();
        // Registered on the activity rather than the fragment, so onDestroy unregisters it from
        // the same activity.
        getLifecycleActivity().registerReceiver(syncReceiver, new IntentFilter(SyncIntentService.ACTION_SYNC_DONE));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLifecycleActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Each subclass supplies its filter and ordering here; setUp calls it once.
     */
    abstract RxQuery<DBHistoryRecordBean> createQuery();

}
