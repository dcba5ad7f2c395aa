package com.renvorio.android.arziroqrplus.util;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import retrofit2.Response;

/** Pieces of the crash-report address and the report of failed server calls. */
public class SentryUtils {
    public static final String TempHt = "ht";
    public static final String TempHt2 = "ps:";
    public static final String TempSentyKey = "SENTRY_PUBLIC_KEY";
    private static final SentryUtils instance = new SentryUtils();

    public static SentryUtils getInstance() {
        return instance;
    }

    /** Reports a non-successful answer: method, url and status code. */
    public void logHttpIssueWithNewFormat(Response<?> response) {
        okhttp3.Request request = response.raw().request();
        Sentry.capture(new EventBuilder()
                .withMessage("HTTP " + response.code() + " " + request.method() + " " + request.url().encodedPath())
                .withLevel(Event.Level.ERROR)
                .withTag("http_code", String.valueOf(response.code()))
                .withExtra("url", request.url().toString()));
    }
}
