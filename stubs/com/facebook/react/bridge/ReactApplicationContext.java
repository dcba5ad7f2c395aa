package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

/**
 * Stand-in for React Native's ReactApplicationContext (its bridge needs a JS runtime that can't
 * run here): the application context, plus the activity the React host last resumed.
 */
public class ReactApplicationContext extends ContextWrapper {
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
