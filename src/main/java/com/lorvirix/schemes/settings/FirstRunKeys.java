/*
 * Holds the preference-file name and key strings used for first-run flags.
 */
package com.lorvirix.schemes.settings;

public class FirstRunKeys {
    public static String prefsName = "RunPrefs";

    public static String firstRunKey = "firstRun";

    public static String firstMessageKey = "firstMessage";
}
