package com.renvorio.android.arziroqrplus.ui.fragments;

/**
 * Contract between the camera screen and its presenter.
 */
public interface CameraFragmentContract {

    interface Presenter {
        void subscribe();

        void unSubscribe();
    }
}
