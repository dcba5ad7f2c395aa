/*
 * Maps a menu item id to a new fragment instance; only the home water id is recognised, and any
 * other id yields null, which callers must handle.
 */
package com.renvorio.android.arziroqrplus.ui;

import android.content.Context;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.ui.fragments.BaseFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.DowHomeWaterFragment;

public class FlexFragments {
    public static BaseFragment getFragmentById(Context context,int id) {
        if (id == R.id.drawer_dow_Home_water) {
            return new DowHomeWaterFragment();
        }
        return null;
    }
}
