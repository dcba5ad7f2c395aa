/*
 * Holds the views and listener that a VideoEnabledWebChromeClient reads directly. The Builder
 * fills a single instance through chained setters, and build() returns that same instance.
 */
package com.renvorio.android.arziroqrplus.util.htmlVideo;

import android.view.View;
import android.view.ViewGroup;

/** The views a VideoEnabledWebChromeClient swaps when a video goes fullscreen. */
public class VideoEnabledWebChromeClientConfig {
    /**
     * These fields are package-private so the client in this package reads them without getters;
     * nothing here checks them for null.
     */
    View nonVideoLayout;
    ViewGroup videoLayout;
    VideoEnabledWebView webView;
    ToggledFullscreenCallback callback;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final VideoEnabledWebChromeClientConfig config = new VideoEnabledWebChromeClientConfig();

        public Builder mNonVideoLayout(View v) { config.nonVideoLayout = v; return this; }
        public Builder mVideoLayout(ViewGroup v) { config.videoLayout = v; return this; }
        public Builder mWebView(VideoEnabledWebView v) { config.webView = v; return this; }
        public Builder mToggledFullscreenCallback(ToggledFullscreenCallback c) { config.callback = c; return this; }
        /**
         * This is the builder's own object, not a copy, so a later setter call still changes a
         * config that has already been built.
         */
        public VideoEnabledWebChromeClientConfig build() { return config; }
    }
}
