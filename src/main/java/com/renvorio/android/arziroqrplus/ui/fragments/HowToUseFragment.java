/*
 * Shows the scanning tutorial: animated GIFs from the app's assets rendered in WebViews, a header
 * that opens HowToVideoActivity, and on first launch a button that jumps to the scan screen.
 * onCreateView reads the first-launch flag and clears it straight away, so the button appears only
 * the first time the fragment is created. When the fragment is opened from the action bar or on
 * first launch, onResume locks the host's drawer and onPause unlocks it. The host must implement
 * DrawerLocker for those casts.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.activity.HowToVideoActivity;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;

/**
 * @desc: Html5 tutorial
 **/
public class HowToUseFragment extends BaseFragment {

    private View rootView;
    private String fpvGifName="howtoscan_fpv2_3d.gif";
    private String moveGifName="howtoscan_move.gif";
    private String angleGifName="howtoscan_angle.gif";


    private String htmlTemplate = "<HTML><body bgcolor='#FFFFFF'><div align=center><IMG width=\"98%%\" src='file:///android_asset/%s'/></div></body></html>";

    /**
     * Read from the CameraFragment.SOURCE_ACTION_BAR argument; false when the fragment has no
     * arguments.
     */
    private boolean fromActionBar = false;

    public static final String TAG = HowToUseFragment.class.getSimpleName();

    public interface DrawerLocker {
        void setDrawerEnabled(boolean enabled);
        void setDisplayHomeAsUpEnabled(boolean isShow);
    }

    private void initButton() {

        Button button = rootView.findViewById(R.id.how_to_use_button);
        if (isFirstLaunch)
        {
            button.setVisibility(View.VISIBLE);
            // The click casts the host to MainActivity, so this button works only inside that
            // activity.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((MainActivity)getLifecycleActivity()).switchFragmentByRid(R.id.drawer_scan);
                }
            });
        }
        else{
            button.setVisibility(View.GONE);

        }
    }

    private boolean isFirstLaunch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.how_to_use_layout, null);
        fromActionBar = getArguments() != null &&  getArguments().getBoolean(CameraFragment.SOURCE_ACTION_BAR);
        // Read before the write on the next line, so this creation still sees true on the very
        // first run.
        isFirstLaunch = SharedPreferencesHelper.isFirstLaunch(getLifecycleActivity());
        SharedPreferencesHelper.setIsFirstLaunch(getLifecycleActivity(),false);
        initButton();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getLifecycleActivity() != null)
        {
            if (fromActionBar || isFirstLaunch)
            {
                ((DrawerLocker)getLifecycleActivity()).setDrawerEnabled(true);

                // Only the action-bar case turned the up arrow on in onResume, so only that case
                // turns it back off.
                if (fromActionBar)
                ((DrawerLocker)getLifecycleActivity()).setDisplayHomeAsUpEnabled(false);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        if (fromActionBar || isFirstLaunch)
        {
            ((DrawerLocker)getLifecycleActivity()).setDrawerEnabled(false);
            if (fromActionBar)
            ((DrawerLocker)getLifecycleActivity()).setDisplayHomeAsUpEnabled(true);
        }


        final WebView webView1 = rootView.findViewById(R.id.how_to_use_1);
        final WebView webView2 = rootView.findViewById(R.id.how_to_use_2);
        final WebView webView3 = rootView.findViewById(R.id.how_to_use_3);

        Handler handler = new Handler();
        LinearLayout videoHeader=rootView.findViewById(R.id.videoHeader);
        videoHeader.setVisibility(View.VISIBLE);
        videoHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLifecycleActivity().startActivity(new Intent(getLifecycleActivity(), HowToVideoActivity.class));

            }
        });
        // Reassigned on every resume before use, so the second WebView shows scan.gif.
        moveGifName="scan.gif";
        webView1.loadDataWithBaseURL(null, String.format(htmlTemplate, fpvGifName), "text/html", "UTF-8", null);
        // The second GIF is posted 200 ms later on a Handler created in onResume, so it runs on
        // the main thread, as WebView calls require.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView2.loadDataWithBaseURL(null, String.format(htmlTemplate, moveGifName), "text/html", "UTF-8", null);
            }
        }, 200);
    }



}
