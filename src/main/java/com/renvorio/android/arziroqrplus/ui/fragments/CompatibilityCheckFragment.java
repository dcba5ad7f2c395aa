/*
 * Runs each check once while the view is built and writes the outcome into its row. The SDK's
 * model check decides the authentication row and is also saved through SharedPreferencesHelper.
 * Camera support comes from the package manager, and location and NFC come from the SDK. The show
 * helper sets the text and picks the colour from the chosen string, so text and colour always
 * match.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melletra.mobile.android_sdk.util.PhoneCompatibilityManager;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

/** Checks this phone's model, camera, location and NFC, shows each result and stores the model's. */
public class CompatibilityCheckFragment extends BaseFragment {
    public static final String TAG = CompatibilityCheckFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.compatibility_check_layout, container, false);
        boolean supported = PhoneCompatibilityManager.checkPhoneCompatibility(getLifecycleActivity());
        // Saved before anything is displayed, so the stored status is rewritten each time this
        // view is created.
        SharedPreferencesHelper.setPhoneSupportedStatus(getLifecycleActivity(), supported);
        ((TextView) root.findViewById(R.id.compatibility_model)).setText(Build.MODEL);
        show(root, R.id.compatibility_auth, supported ? R.string.compatibility_supported : R.string.compatibility_not_supported);
        // FEATURE_CAMERA_ANY counts a camera facing either way or an external one, so a phone with
        // only a front camera passes.
        boolean camera = getLifecycleActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        show(root, R.id.compatibility_camera, camera ? R.string.compatibility_supported : R.string.compatibility_not_supported);
        show(root, R.id.compatibility_location, PhoneCompatibilityManager.isLocationSupported(getLifecycleActivity())
                ? R.string.compatibility_enabled : R.string.compatibility_disabled);
        PhoneCompatibilityManager.NfcStatus nfc = PhoneCompatibilityManager.checkNfcStatus(getLifecycleActivity());
        // There are three outcomes: ENABLED shows enabled, DISABLED shows disabled, and any other
        // status, null included, shows not supported.
        show(root, R.id.compatibility_nfc, nfc == PhoneCompatibilityManager.NfcStatus.ENABLED ? R.string.compatibility_enabled
                : nfc == PhoneCompatibilityManager.NfcStatus.DISABLED ? R.string.compatibility_disabled : R.string.compatibility_not_supported);
        return root;
    }

    private void show(View root, int id, int text) {
        TextView view = root.findViewById(id);
        view.setText(text);
        // Only the supported and enabled strings get the ok colour, so not supported and disabled
        // both get the warning colour.
        view.setTextColor(getResources().getColor(text == R.string.compatibility_supported || text == R.string.compatibility_enabled
                ? R.color.shell_ok : R.color.shell_warning));
    }
}
