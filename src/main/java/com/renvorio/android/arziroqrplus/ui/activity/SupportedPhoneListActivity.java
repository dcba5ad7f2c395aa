/*
 * Reads the SDK's raw resource of phone models, splits it on commas, and shows the trimmed,
 * non-empty names in a plain list. The back button closes the screen.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvorio.android.arziroqrplus.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Lists the phone models that can authenticate codes (the SDK's comma-separated model list).
 */
public class SupportedPhoneListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supported_phone_list_layout);
        findViewById(R.id.supported_phone_list_back).setOnClickListener(v -> finish());
        List<String> models = new ArrayList<>();
        try (InputStream in = getResources().openRawResource(com.melletra.mobile.android_sdk.R.raw.phone_supported_list)) {
            // For example, the text "A, B,,C" gives the rows A, B and C: whitespace is trimmed and
            // the empty piece between the two commas is skipped.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(",");
            while (scanner.hasNext()) {
                String model = scanner.next().trim();
                if (!model.isEmpty()) {
                    models.add(model);
                }
            }
        } catch (IOException e) {
            // On failure the models collected so far are still shown, because the adapter is set
            // after the try block.
            e.printStackTrace();
        }
        ((ListView) findViewById(R.id.supported_phone_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, models));
    }
}
