/*
 * Builds a bar holding one message TextView and adds it to the parent found by walking up from the
 * given view. It removes the bar by a delayed post unless the duration is LENGTH_INDEFINITE.
 * Unlike the library, the bar has no action button and does not animate in or out.
 */
package com.androidadvance.topsnackbar;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.R;

/**
 * Stand-in for the TopSnackbar library (not served): a bar with a message (id snackbar_text) laid
 * at the top of the given view's CoordinatorLayout or FrameLayout, removed after its duration.
 */
public class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2, LENGTH_SHORT = -1, LENGTH_LONG = 0;
    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView text;
    private int duration;

    private TSnackbar(ViewGroup parent, CharSequence message, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        text = new TextView(parent.getContext());
        text.setId(R.id.snackbar_text);
        text.setText(message);
        view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            view.setLayoutParams(lp);
        } else {
            view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public static TSnackbar make(View view, int resId, int duration) {
        return new TSnackbar(findParent(view), view.getResources().getText(resId), duration);
    }

    /** The view itself or its nearest ancestor that can stack the bar on top of the content. */
    private static ViewGroup findParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) return (ViewGroup) view;
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) return (ViewGroup) view;
                if (fallback == null) fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    /** The bar has no action button; the colour goes to its message. */
    public TSnackbar setActionTextColor(int color) {
        text.setTextColor(color);
        return this;
    }

    public TSnackbar setIconRight(int drawableRes, float sizeDp) {
        Drawable icon = parent.getResources().getDrawable(drawableRes, parent.getContext().getTheme()).mutate();
        int size = (int) (sizeDp * parent.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        Drawable[] d = text.getCompoundDrawables();
        text.setCompoundDrawables(d[0], d[1], icon, d[3]);
        return this;
    }

    public TSnackbar setIconPadding(int padding) {
        text.setCompoundDrawablePadding(padding);
        return this;
    }

    public TSnackbar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (view.getParent() == null) parent.addView(view);
        if (duration == LENGTH_INDEFINITE) return;
        view.postDelayed(this::dismiss, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
    }

    public void dismiss() {
        parent.removeView(view);
    }

    public boolean isShown() {
        return view.getParent() != null;
    }
}
