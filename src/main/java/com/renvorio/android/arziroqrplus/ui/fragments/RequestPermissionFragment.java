/*
 * Asks for camera, phone-state and both location permissions once each time the fragment resumes
 * after a stop, using request code 100. Only the camera grant decides the outcome: when granted, a
 * CameraFragment replaces fragment_root; when not, a non-cancelable dialog offers app settings or
 * closing the activity. onStop resets the request flag and dismisses the dialog, so returning from
 * settings triggers a new request.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.util.PermissionCheckUtils;

public class RequestPermissionFragment extends BaseFragment {

    public static final String TAG = RequestPermissionFragment.class.getSimpleName();
    String[] permissions;
    private AlertDialog permissionDialog;

    /**
     * Stops onResume from asking again when it fires right after the system permission prompt
     * closes.
     */
    private boolean permissionRequested = false;

    private void openAppSettings() {

        // Opens this app's detail page in system settings, targeted through a package: URI.
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(appSettingsIntent);
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        openAppSettings();
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        getLifecycleActivity().finish();
    }

    private void showPermissionDialog() {

        // Set up dialog about camera permission
        permissionDialog = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.no_camera_permission_message)
                .setPositiveButton(R.string.settings_button, (dialog, which) -> onSettingsClicked(dialog, which))
                .setNegativeButton(R.string.close_app_button, (dialog, which) -> onCloseClicked(dialog, which))
                .create();

        permissionDialog.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 100) {//Camera
            // Camera is checked directly, so the other permissions can be refused without blocking
            // the camera.
            if (!PermissionCheckUtils.hasCameraPermission(getContext())) {
                showPermissionDialog();
            } else {
                getLifecycleActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_root, new CameraFragment(false)).commit();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The flag makes this a single request per resume cycle; without it, each resume after the
        // prompt would re-prompt.
        if (!permissionRequested) {
            requestPermissions(permissions, 100);
            permissionRequested = true;
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Reset so the next resume, such as after returning from settings, requests the
        // permissions again.
        permissionRequested = false;

        if (permissionDialog != null)
            permissionDialog.dismiss();
    }
}
