package com.urbanairship.channel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Urban Airship's channel (see UAirship): its tags live in a preferences file. */
public class AirshipChannel {
    private final SharedPreferences prefs;

    public AirshipChannel(Context context) {
        prefs = context.getSharedPreferences("airship_channel", Context.MODE_PRIVATE);
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    void addTags(Set<String> tags) {
        Set<String> all = new HashSet<>(prefs.getStringSet("tags", new HashSet<>()));
        all.addAll(tags);
        prefs.edit().putStringSet("tags", all).apply();
    }
}
