package com.urbanairship.channel;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Urban Airship's tag editor (see UAirship): collects tags, apply() stores them. */
public class TagEditor {
    private final AirshipChannel channel;
    private final Set<String> toAdd = new HashSet<>();

    TagEditor(AirshipChannel channel) {
        this.channel = channel;
    }

    public TagEditor addTags(Set<String> tags) {
        toAdd.addAll(tags);
        return this;
    }

    public void apply() {
        channel.addTags(toAdd);
    }
}
