package com.urbanairship;

import android.app.Application;

import com.urbanairship.channel.AirshipChannel;

/**
 * Stand-in for the Urban Airship push SDK (needs its cloud service): takeOff sets it up, and the
 * channel keeps its tags on the device.
 */
public class UAirship {
    private static UAirship shared;
    private final AirshipChannel channel;

    private UAirship(Application application) {
        channel = new AirshipChannel(application);
    }

    public static synchronized void takeOff(Application application) {
        shared = new UAirship(application);
    }

    public static UAirship shared() {
        if (shared == null) throw new IllegalStateException("takeOff must be called first");
        return shared;
    }

    public AirshipChannel getChannel() {
        return channel;
    }
}
