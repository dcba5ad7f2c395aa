/*
 * Shows the power_saving layout with the toolbar hidden, and a tap anywhere on it asks
 * MainActivity to switch from this fragment back to the camera fragment.
 */
package com.renvorio.android.arziroqrplus.mvp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.fragments.BaseFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;

import java.util.Objects;

public class PowerSavingFragment extends BaseFragment {

    public static final String TAG = PowerSavingFragment.class.getSimpleName();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The toolbar is hidden only while attached, and the cast assumes the host is a
        // MainActivity.
        if (getLifecycleActivity() != null)
            ((MainActivity) getLifecycleActivity()).hideToolbar(true);

        View view = inflater.inflate(R.layout.power_saving, container, false);

        // The whole root view is the tap target. The empty extra argument passes no source marker,
        // unlike scanAgain on the result screen, which passes fromNativeScan.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) Objects.requireNonNull(getLifecycleActivity())).switchFragment(TAG,
                        CameraFragment.TAG, "");
            }
        });

        return view;
    }
}
