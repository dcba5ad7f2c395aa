/*
 * Bottom-sheet dialog with one button, which calls the listener set through
 * setOnButtonClickListener and then dismisses the sheet. setupDialog inflates the content and sets
 * the sheet's design background to transparent, so only the layout's own background shows.
 * getRewardsBt returns null until setupDialog has run.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.renvorio.android.arziroqrplus.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class QuickScanBottomSheetDialogFragment extends BottomSheetDialogFragment {

    Button rewardsButton;
    onButtonClickListener clickListener;

    public Button getRewardsBt() {
        return rewardsButton;
    }

    interface onButtonClickListener {
        public void onClick();
    }

    /**
     * Must be called before the button is clicked, since the click calls the listener with no null
     * check.
     */
    public void setOnButtonClickListener(onButtonClickListener listener){
        clickListener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.quick_scan_bottom_dialog_layout, null);

        rewardsButton = contentView.findViewById(R.id.scan_bottom_dialog_button);

        rewardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener runs before dismiss, so it sees the dialog still open.
                clickListener.onClick();
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);

        dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
    }
}
