package com.renvorio.android.arziroqrplus.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.ui.activity.CreditsActivity;
import com.renvorio.android.arziroqrplus.ui.activity.PrivatePolicyActivity;
import com.renvorio.android.arziroqrplus.util.SystemUtil;

/** App name, version and copyright, with the ways to Credits and the Privacy policy. */
public class AboutFragment extends BaseFragment {
    public static final String TAG = AboutFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.about_layout, container, false);
        ((TextView) root.findViewById(R.id.about_version)).setText(getString(R.string.about_version_format, SystemUtil.getVersionName(getLifecycleActivity())));
        ((TextView) root.findViewById(R.id.about_copyright)).setText(SystemUtil.getSA(getLifecycleActivity()));
        // getLifecycleActivity() is read when the row is tapped, so the Intent is built with
        // whichever activity hosts the fragment at that moment.
        root.findViewById(R.id.about_credits).setOnClickListener(v -> startActivity(new Intent(getLifecycleActivity(), CreditsActivity.class)));
        root.findViewById(R.id.about_privacy_policy).setOnClickListener(v -> startActivity(new Intent(getLifecycleActivity(), PrivatePolicyActivity.class)));
        return root;
    }
}
