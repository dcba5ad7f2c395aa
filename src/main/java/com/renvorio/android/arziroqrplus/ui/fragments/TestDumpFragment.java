/*
 * Shows a full-screen TextView with large red centered text reading "DUMP fragment", followed by
 * the fragmentID argument when that argument is non-empty.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TestDumpFragment extends BaseFragment {

    public static final String TAG = TestDumpFragment.class.getSimpleName();

    String fragmentId = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.i(TAG, "TestDumpFragment");

        TextView tv = new TextView(getContext());
        tv.setTextSize(60);
        tv.setTextColor(Color.RED);
        tv.setGravity(Gravity.CENTER);

        // Needs an arguments bundle to be set; a missing key returns null, and null or empty gives
        // the plain label.
        fragmentId = getArguments().getString("fragmentID");
        if (TextUtils.isEmpty(fragmentId)) {
            tv.setText("DUMP fragment");
        } else {
            tv.setText("DUMP fragment " + fragmentId);
        }

        return tv;
    }
}
