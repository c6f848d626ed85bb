package com.lorvirix.schemes;

public class IntentKeys {

    /**
     * Scheme id for the delayed message.
     */
    public static String SCHEME_ID = "scheme_id";

}
