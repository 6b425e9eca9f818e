/*
 * Exposes one boolean SharedPreferences entry as LiveData. It reads the stored value when it gains
 * observers, follows changes to that key while active, and writes values set through setValue back
 * to the preferences.
 */
package com.fenmemex.mobilecore.admin

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

class LiveBooleanPreference(
    private val preferences: SharedPreferences,
    private val key: String,
    private val defaultValue: Boolean)
: MutableLiveData<Boolean>(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onActive() {
        super.onActive()
        // super.setValue publishes the stored value without writing it back to the preferences.
        super.setValue(preferences.getValue())
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onInactive() {
        super.onInactive()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Changes to other keys are ignored, and super.setValue avoids storing the value again.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (this.key == key) super.setValue(sharedPreferences.getValue())
    }

    /**
     * A null value is still published to observers but is not stored.
     */
    override fun setValue(value: Boolean?) {
        super.setValue(value)
        value?.let { preferences.edit().putBoolean(key, value).apply() }
    }

    private fun SharedPreferences.getValue() = this.getBoolean(key, defaultValue)

}
