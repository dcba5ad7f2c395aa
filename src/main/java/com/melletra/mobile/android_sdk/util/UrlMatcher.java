/*
 * Classifies a scanned string as a regular code URL or a proofsheet code using one precompiled
 * two-branch pattern held by a single shared instance, and packs the captured parts into a
 * MatcherResult.
 */
package com.melletra.mobile.android_sdk.util;

import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.MatcherResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlMatcher {

    private static final UrlMatcher INSTANCE = new UrlMatcher();

    private final String REGEX = "^(?i)(HTTP[S]?)://" +
                         "(api.demo.sample.example|api.dev.sample.example|s1.example|s2.example|codes.example|staging.codes.example|dev.codes.example)" +
                         "/(?:API/)?Q/([A-Z_0-9]+)" +
                         "(?:/([\\w]{1,16})?[/]?)?$|" +
                         "^(?i)ST://" +
                         "PROOFSHEET/([\\d]+)/" +
                         "(?:S([\\d]+)/)?" +
                         "R([\\d]+)/" +
                         "C([\\d]+)/$";

    private Pattern regexPattern;

    private UrlMatcher() {
        regexPattern = Pattern.compile(REGEX);
    }

    public static UrlMatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Groups 1–4 are scheme, host, id and key. Groups 5–8 are proofsheet id, substrate, row and
     * column. A null url, or a proofsheet number above 2147483647, is reported as UNKNOWN rather
     * than throwing.
     */
    public MatcherResult belongsToMelleTra(final String url) {

        if (url == null) {
            return new MatcherResult.Builder(url, false, CodeOrigin.UNKNOWN).build();
        }

        final Matcher matcher = regexPattern.matcher(url);

        if (matcher.matches()) {
            // Group 3 is required in the first branch and absent from the second, so it tells the
            // branches apart; e.g. with scheme https, host codes.example and path Q/AB12/k1, the
            // base URL is scheme plus host, the id is AB12 and the key is k1.
            if (matcher.group(3) != null) { // regular
                final String host = matcher.group(2);
                final String extendedId = matcher.group(3);
                final String customKey = matcher.group(4);

                return new MatcherResult.Builder(url, true, CodeOrigin.REGULAR)
                        .extendedId(extendedId)
                        .customKey(customKey)
                        .baseUrl(matcher.group(1) + "://" + host)
                        .host(host)
                        .build();
            } else try { // proofsheet
                if (matcher.group(6) != null) {
                    return new MatcherResult.Builder(url, true, CodeOrigin.PROOFSHEET)
                            .proofsheetId(Integer.parseInt(matcher.group(5)))
                            .equipmentSubstrateId(Integer.parseInt(matcher.group(6)))
                            .psRow(Integer.parseInt(matcher.group(7)))
                            .psColumn(Integer.parseInt(matcher.group(8)))
                            .build();
                } else {
                    return new MatcherResult.Builder(url, true, CodeOrigin.PROOFSHEET)
                            .proofsheetId(Integer.parseInt(matcher.group(5)))
                            .psRow(Integer.parseInt(matcher.group(7)))
                            .psColumn(Integer.parseInt(matcher.group(8)))
                            .build();
                }
            } catch (NumberFormatException e) {
                // such a number makes no proofsheet code
                return new MatcherResult.Builder(url, false, CodeOrigin.UNKNOWN).build();
            }
        } else {
            // Anything outside both branches, such as a proofsheet code lacking its final slash,
            // is reported as not belonging.
            return new MatcherResult.Builder(url, false, CodeOrigin.UNKNOWN).build();
        }

    }

}
