package com.renvorio.android.arziroqrplus;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.renvorio.android.arziroqrplus.rn.AndroidNativesPackage;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The rewards program's screen: tells a member from a visitor by the stored loyalty token. As the
 * React Native host it loads the app's React package, whose modules its JavaScript calls by name.
 */
public class MyRewardsActivity extends AppCompatActivity {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(this);
        for (NativeModule module : new AndroidNativesPackage().createNativeModules(reactContext)) {
            nativeModules.put(module.getName(), module);
        }
        setContentView(R.layout.my_rewards_layout);
        Toolbar toolbar = findViewById(R.id.my_rewards_toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(v -> finish());
        boolean member = !TextUtils.isEmpty(SharedPreferencesHelper.getLoyaltyToken(this));
        ((TextView) findViewById(R.id.my_rewards_message)).setText(member ? R.string.my_rewards_member : R.string.my_rewards_join);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Modules that need the screen (the chat) get it as the context's current activity.
        reactContext.onHostResume(this);
    }

    /** The loaded native module JavaScript knows by this name, or null. */
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }
}
