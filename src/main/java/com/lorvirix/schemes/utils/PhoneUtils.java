package com.lorvirix.schemes.utils;

import android.telephony.PhoneNumberUtils;

public class PhoneUtils {

    public static String normalizeNumber(String number) {
        // Drops separators only: letters stay, so that isValidNumber refuses them.
        return number.replaceAll("[\\s\\-().]", "");
    }

    public static boolean isValidNumber(String number) {
        return PhoneNumberUtils.isGlobalPhoneNumber(number);
    }
}
