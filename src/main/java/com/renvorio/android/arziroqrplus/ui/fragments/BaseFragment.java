package com.renvorio.android.arziroqrplus.ui.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of every screen swapped into MainActivity's fragment_root.
 */
public class BaseFragment extends Fragment {

    /** The hosting activity, null while detached. Must not go through getContext(). */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
