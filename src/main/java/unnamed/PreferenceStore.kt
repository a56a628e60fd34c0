/*
 * Wraps one SharedPreferences: reads return the stored value or the given default, and each put
 * opens its own editor and saves with apply(), which writes to disk asynchronously.
 */
package unnamed

import android.content.SharedPreferences

class PreferenceStore constructor(private val preferences: SharedPreferences) {

    fun getString(key: String, defaultValue: String): String? {
        return preferences.getString(key, defaultValue)
    }


    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
