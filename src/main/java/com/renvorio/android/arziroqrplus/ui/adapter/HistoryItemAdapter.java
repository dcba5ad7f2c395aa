/*
 * Binds history records from a list the caller owns to row views. Each row shows a title, the
 * result type's name, the image time and a pending marker. The adapter keeps a reference to the
 * list rather than a copy, so the owner's changes appear once the adapter is notified.
 */
package com.renvorio.android.arziroqrplus.ui.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;

import java.util.List;

/** Rows of a History tab: product (or the code's text), result, time, and whether it is synced. */
public class HistoryItemAdapter extends RecyclerView.Adapter<HistoryItemAdapter.HistoryItemViewHolder> {
    private final Context context;
    private final List<DBHistoryRecordBean> items;

    public HistoryItemAdapter(Context context, List<DBHistoryRecordBean> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's params apply.
        return new HistoryItemViewHolder(LayoutInflater.from(context).inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryItemViewHolder holder, int position) {
        DBHistoryRecordBean item = items.get(position);
        String title = item.getProductName();
        // When the product name is the text "NONE" and the local result holds code data, the
        // code's message is shown instead. Otherwise the name is shown as it is, even if null.
        if ("NONE".equals(title) && item.getLocalResultBean() != null && item.getLocalResultBean().getQrCodeData() != null) {
            title = item.getLocalResultBean().getQrCodeData().getMessage();
        }
        holder.title.setText(title);
        // A null result type leaves the field blank instead of failing on name().
        holder.result.setText(item.getResultType() == null ? "" : item.getResultType().name());
        String time = "";
        try {
            // The stamp is read as epoch milliseconds; for example, "0" formats as 1970-01-01
            // 00:00 in UTC, shifted by the phone's time zone. A null or non-numeric stamp throws
            // NumberFormatException, and the field stays empty.
            time = DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(item.getImgTimeStamp())).toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        holder.time.setText(time);
        // The marker depends only on the cropped image's transfer state; the base image's state is
        // not checked.
        holder.pending.setVisibility(item.getCropSync() == ScanTransferState.PENDING ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title, result, time, pending;

        HistoryItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.history_item_title);
            result = view.findViewById(R.id.history_item_result);
            time = view.findViewById(R.id.history_item_time);
            pending = view.findViewById(R.id.history_item_pending);
        }

        /** Index of the shown row in the adapter's list. */
        public int getCurrentIndex() {
            // Returns NO_POSITION (-1) while the row is pending layout or being removed, so
            // callers should check before indexing the list.
            return getAdapterPosition();
        }
    }
}
