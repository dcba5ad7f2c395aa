package com.renvorio.android.arziroqrplus;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

/** The rewards program's screen: tells a member from a visitor by the stored loyalty token. */
public class MyRewardsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rewards_layout);
        Toolbar toolbar = findViewById(R.id.my_rewards_toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(v -> finish());
        boolean member = !TextUtils.isEmpty(SharedPreferencesHelper.getLoyaltyToken(this));
        ((TextView) findViewById(R.id.my_rewards_message)).setText(member ? R.string.my_rewards_member : R.string.my_rewards_join);
    }
}
