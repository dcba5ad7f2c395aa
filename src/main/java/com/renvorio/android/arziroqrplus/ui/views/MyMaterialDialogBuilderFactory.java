package com.renvorio.android.arziroqrplus.ui.views;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/** One place for the look of the app's dialogs. */
public class MyMaterialDialogBuilderFactory {

    public static MaterialDialog.Builder get(Context context) {
        return new MaterialDialog.Builder(context).theme(Theme.LIGHT);
    }
}
