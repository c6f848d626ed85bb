/*
 * Reads and writes login flags, usernames, feature toggles and a night-mode value in the app's
 * default shared preferences. Each getter supplies its own default, and each setter goes through a
 * typed helper that commits with apply(). Writes are therefore asynchronous on disk, while a read
 * made right after a write already sees the new in-memory value.
 */
package com.lorvirix.schemes.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatDelegate

class UserPreferences(context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Twitter
     */

    fun isTwitterLoggedIn() = prefs.getBoolean("TWloggedin", false)

    /**
     * Only changes the flag; the username stored under TWusername is left as it was.
     */
    fun setTwitterLoggedIn(loggedIn: Boolean) {
        putBoolean("TWloggedin", loggedIn)
    }

    /**
     * Gmail
     */

    fun isGmailLoggedIn() = prefs.getBoolean("GMloggedin", false)

    fun setGmailLoggedIn(loggedIn: Boolean) {
        putBoolean("GMloggedin", loggedIn)
    }

    /**
     * Twitter
     */

    val twitterUsername: String
        get() = prefs.getString("TWusername", "")!!

    fun setTwitterUsername(username: String) {
        putString("TWusername", username)
    }

    /**
     * Facebook
     */

    val facebookUsername: String
        get() = prefs.getString("FBusername", "")!!

    /**
     * Gmail
     */

    val gmailUsername: String
        get() = prefs.getString("GMusername", "")!!

    fun setGmailUsername(username: String) {
        putString("GMusername", username)
    }

    /**
     * Pro version hider
     */

    fun isHidePro() =
        prefs.getBoolean("hide_pro", false)

    fun setHidePro(hide: Boolean) {
        putBoolean("hide_pro", hide)
    }

    /**
     * Notifications
     */

    fun isNotifsEnabled() = prefs.getBoolean("NotifsEnabled", false)

    fun setNotifsEnabled(enabled: Boolean) {
        putBoolean("NotifsEnabled", enabled)
    }

    /**
     * Active app list visibility
     */

    fun isShowDisabled(): Boolean = prefs.getBoolean("showDisabled", true)

    /**
     * An unset showDisabled reads as true, unlike the other flags here, which default to false.
     */
    fun setShowDisabled(showDisabled: Boolean) {
        putBoolean("showDisabled", showDisabled)
    }

    /**
     * Night mode
     */

    fun getNightMode(): Int {
        // Falls back to MODE_NIGHT_NO when nothing is stored; the stored int is returned without
        // checking it.
        return prefs.getInt("nightMode", AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Any int is stored as given, with no check against the AppCompatDelegate mode constants.
     */
    fun setNightMode(nightmode: Int) {
        putInt("nightMode", nightmode)
    }

    private fun putBoolean(key: String, value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * A null value is accepted, and SharedPreferences treats it as removing the key, so the string
     * getters then return an empty string.
     */
    private fun putString(key: String, value: String?) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun putInt(key: String, value: Int) {
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }
}
