package com.dupont.android;

/** Build settings of the project. */
public class IDupontConfig {
    /** Suffix of the "dev_test_" push tag that marks the testers' devices. */
    public static String tomTestingAirshipTag = "tom";
}
