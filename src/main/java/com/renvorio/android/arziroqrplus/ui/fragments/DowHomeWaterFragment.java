/*
 * Shows one fixed web page in a video-capable WebView under a toolbar whose back arrow finishes
 * the host activity. onCreateView sets up the toolbar, then the progress bar, then the WebView.
 * That order matters: the chrome client's progress callback writes to the progress bar, and the
 * fullscreen callback hides and shows the toolbar. InsideWebViewClient handles link taps: PDF
 * links go to another app, two app-scheme prefixes are dropped, and all other links load in place.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.renvorio.android.arziroqrplus.util.htmlVideo.ToggledFullscreenCallback;
import com.renvorio.android.arziroqrplus.util.htmlVideo.VideoEnabledWebChromeClient;
import com.renvorio.android.arziroqrplus.util.htmlVideo.VideoEnabledWebChromeClientConfig;
import com.renvorio.android.arziroqrplus.util.htmlVideo.VideoEnabledWebView;

public class DowHomeWaterFragment extends BaseFragment{
    public static final String TAG = DowHomeWaterFragment.class.getSimpleName();
    private View rootView;
    private Toolbar toolbar;
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient chromeClient;
    /**
     * Set in showProgressBar and then driven by the chrome client's onProgressChanged, which hides
     * it at 100 and shows it for any lower value.
     */
    public ProgressBar progressbar;

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Either button, and the back key on release, calls cancel on the handler, so the load
            // that raised the certificate error does not go ahead.
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            builder.setMessage(getContext().getResources().getString(R.string.ssl_warning_dialog_msg));
            builder.setPositiveButton(R.string.string_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton(R.string.string_back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int whichButton, KeyEvent event) {
                    // Only the release of the back key is consumed; the press and any other key
                    // return false, so the dialog handles them as usual.
                    if (event.getAction() == KeyEvent.ACTION_UP && whichButton == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every branch returns true, so the WebView never navigates on its own and this method
            // decides each load. The test is a plain substring match: a path such as /doc.pdf?v=2
            // counts as a PDF and is sent out as a VIEW intent with the application/pdf type.
            if (url.contains(".pdf")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If no app accepts the intent, startActivity throws; the exception message is
                // shown in a long toast and the page stays as it was.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else if (url.startsWith("intent") || url.startsWith("youku")) {
                // app schemes are not loaded in the web view
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }


    /**
     * @desc: show progressbar
     */
    private void showProgressBar() {
        // Must run before initWebView, because the chrome client reads this field on its first
        // progress callback.
        progressbar = rootView.findViewById(R.id.dow_home_water_progressbar);
        progressbar.setVisibility(View.VISIBLE);
    }

    private void initToolbar() {
        toolbar = rootView.findViewById(R.id.dow_home_water_titlebar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                getLifecycleActivity().finish();
            }
        });
    }


    /**
     * @desc: set web view client
     */
    private void initWebView() {
        // webView is assigned before createChromeClient because the config built there captures
        // the field's current value.
        webView=rootView.findViewById(R.id.play_video_custom);
        chromeClient=createChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new InsideWebViewClient());
        // The load starts only after both clients are attached, so the first page's progress and
        // links already pass through them.
        webView.loadUrl("https://codes.example/q/8CF537310D043OMQ1GF3O1D14EFA929");

    }
    /**
     * Built at construction, before any view exists. It touches toolbar only when the chrome
     * client fires it, and by then initToolbar has set the field. Entering fullscreen switches the
     * activity through SystemUtil and hides the toolbar; leaving fullscreen reverses both.
     */
    private ToggledFullscreenCallback fullscreenCallback = new ToggledFullscreenCallback()
    {
        @Override
        public void toggledFullscreen(boolean fullscreen)
        {
            if (fullscreen)
            {
                SystemUtil.fullScreen(getLifecycleActivity());

                // 隐藏程序的toolbar
                toolbar.setVisibility(View.GONE);
            }
            else
            {
                SystemUtil.smallScreen(getLifecycleActivity());
                // 显示程序的toolbar
                toolbar.setVisibility(View.VISIBLE);

            }
        }
    };

    private VideoEnabledWebChromeClient createChromeClient() {

        // Both layouts are looked up in rootView, so this needs the inflated view. The config
        // hands them to the chrome client together with the WebView and the fullscreen callback.
        View nonVideoLayout=rootView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout=rootView.findViewById(R.id.videoLayout);

        VideoEnabledWebChromeClientConfig config=VideoEnabledWebChromeClientConfig.newBuilder()
                .mNonVideoLayout(nonVideoLayout)
                .mVideoLayout(videoLayout)
                .mWebView(webView)
                .mToggledFullscreenCallback(fullscreenCallback)
                .build();
        return new VideoEnabledWebChromeClient(config){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: a callback with 40 makes a hidden bar visible again and sets it to 40,
                // and the later callback with 100 hides it. super runs in both cases, so the base
                // client still sees every update.
                if(newProgress==100)
                {
                    progressbar.setVisibility(View.GONE);
                }else{
                    if(View.GONE == progressbar.getVisibility())
                    {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        };
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.dow_home_water_layout, null);
        initToolbar();
        showProgressBar();
        initWebView();

        return rootView;
    }


}
