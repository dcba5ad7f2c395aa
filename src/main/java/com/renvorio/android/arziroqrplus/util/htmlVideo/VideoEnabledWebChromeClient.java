package com.renvorio.android.arziroqrplus.util.htmlVideo;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's fullscreen video in videoLayout (hiding nonVideoLayout) and puts it back when the
 * page or the Back key leaves fullscreen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    private final VideoEnabledWebChromeClientConfig config;
    private View videoView;
    private CustomViewCallback videoViewCallback;

    public VideoEnabledWebChromeClient(VideoEnabledWebChromeClientConfig config) {
        this.config = config;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        config.nonVideoLayout.setVisibility(View.INVISIBLE);
        config.videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        config.videoLayout.setVisibility(View.VISIBLE);
        if (config.callback != null) config.callback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) return;
        config.videoLayout.setVisibility(View.INVISIBLE);
        config.videoLayout.removeView(videoView);
        config.nonVideoLayout.setVisibility(View.VISIBLE);
        if (videoViewCallback != null) videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        if (config.callback != null) config.callback.toggledFullscreen(false);
    }

    /** Leaves fullscreen if a video is shown; true when that used up the Back press. */
    public boolean onBackPressed() {
        if (videoView == null) return false;
        onHideCustomView();
        return true;
    }
}
