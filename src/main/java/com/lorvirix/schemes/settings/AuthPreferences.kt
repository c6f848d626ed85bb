/*
 * Keeps an access key and secret in the private "AuthPrefs" preference file. The getters return an
 * empty string when a key is unset, and each setter writes asynchronously through one shared
 * helper.
 */
package com.lorvirix.schemes.settings

import android.content.Context
import android.content.SharedPreferences

class AuthPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("AuthPrefs", Context.MODE_PRIVATE)

    val accessKey: String
        get() = prefs.getString("accesskey", "")!!

    fun setAccessKey(value: String) {
        putString("accesskey", value)
    }

    val accessSecret: String
        get() = prefs.getString("accesssecret", "")!!

    fun setAccessSecret(value: String) {
        putString("accesssecret", value)
    }


    fun clearTwitterLogin() {
        // Wipes every entry in this file, so both the key and the secret read as empty afterwards.
        prefs.edit().clear().apply()
    }

    private fun putString(key: String, value: String?) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

}
