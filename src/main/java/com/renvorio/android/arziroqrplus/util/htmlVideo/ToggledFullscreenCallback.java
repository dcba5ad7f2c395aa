package com.renvorio.android.arziroqrplus.util.htmlVideo;

/** Told when the web page's video enters or leaves fullscreen. */
public interface ToggledFullscreenCallback {
    void toggledFullscreen(boolean fullscreen);
}
