/*
 * Shows a bottom sheet with a rewards button and an optional chat button; each button starts its
 * screen and then closes the sheet. Whether the chat button appears is fixed when the sheet is
 * constructed. However the sheet is closed, super.onDismiss runs first and then the listener set
 * through customizedOnDismiss, if one was set.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.rn.YMChat;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Rewards sheet on the camera screen: opens My rewards, and the chat when it is offered. The
 * camera screen is told when the sheet goes away.
 */
public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface onDismissListener {
        void onDismiss();
    }

    private boolean isShowYellowMessage;
    private onDismissListener dismissListener;

    /**
     * The fragment manager uses this constructor when it recreates the sheet. A recreated sheet
     * therefore starts with the chat button hidden and no dismiss listener, whatever was set
     * before.
     */
    public CustomBottomSheetDialogFragment() {
        this(false);
    }

    public CustomBottomSheetDialogFragment(boolean isShowYellowMessage) {
        this.isShowYellowMessage = isShowYellowMessage;
    }

    public void customizedOnDismiss(onDismissListener listener) {
        dismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_bottom_sheet_layout, container, false);
        view.findViewById(R.id.bottom_sheet_rewards_button).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), MyRewardsActivity.class));
            // dismiss() comes after startActivity so the sheet closes behind the new screen.
            // Closing it also runs onDismiss and so the listener.
            dismiss();
        });
        View chat = view.findViewById(R.id.bottom_sheet_chat_button);
        chat.setVisibility(isShowYellowMessage ? View.VISIBLE : View.GONE);
        chat.setOnClickListener(v -> {
            YMChat.getInstance().startYMChat(getActivity());
            dismiss();
        });
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // super runs first so the dialog has finished dismissing before the listener is told.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
