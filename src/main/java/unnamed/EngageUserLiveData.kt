/*
 * Exposes the engage_user preference as LiveData. The change listener is attached in onActive and
 * removed in onInactive, so values update only while at least one observer is active.
 */
package unnamed

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import com.cybemex.discoverdailymi.R

class EngageUserLiveData(sharedPreferences: SharedPreferences): LiveData<String>() {
    private val preferences: SharedPreferences = sharedPreferences

    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == AppUtils.instance.appContext.getString(R.string.engage_user)) {
                // A removed key yields an empty string. Changes made while inactive are not
                // delivered, and no current value is read when the LiveData becomes active.
                setValue(prefs?.getString(AppUtils.instance.appContext.getString(R.string.engage_user), ""))
            }
        }

    override fun onActive() {
        super.onActive()
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onInactive() {
        super.onInactive()
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
