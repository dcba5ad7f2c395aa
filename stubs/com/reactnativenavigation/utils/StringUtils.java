package com.reactnativenavigation.utils;

/** Stand-in for react-native-navigation's StringUtils (the library needs React Native): null-safe equality. */
public class StringUtils {
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
