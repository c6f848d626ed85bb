package com.lorvirix.schemes.utils;

import android.telephony.PhoneNumberUtils;

public class PhoneUtils {

    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }

    public static boolean isValidNumber(String number) {
        return PhoneNumberUtils.isGlobalPhoneNumber(number);
    }
}
