/*
 * Wraps Firebase Remote Config for Godot. Construction sets a one-hour minimum fetch interval, and
 * only after that succeeds does it start fetchAndActivate. A successful fetch sets the loaded flag
 * and emits remote_config_loaded. The getters read the currently active values at call time, so
 * before loading finishes they return defaults.
 */
package com.talmetia.godotFirebaseEssentials

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class GodotRemoteConfig internal constructor(private var godot: Godot) {
    private val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    private var _loaded = false

    init {
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        // Both listeners are bound to the activity, so Tasks drops them when the activity stops.
        // The initialized log below runs as soon as the fetch starts, not when it ends.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(
            godot.requireActivity()
        ) { task ->
            if (task.isSuccessful) {
                mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(
                    godot.requireActivity()
                ) { task2 ->
                    if (task2.isSuccessful) {
                        val updated = task2.result
                        Utils.logDebug("RemoteConfig params updated: $updated")
                        // Set only on fetch success, so loaded() stays false after any failure.
                        _loaded = true
                        GodotPlugin.emitSignal(
                            godot,
                            GodotFirebaseEssentials.TAG,
                            loadedSignal
                        )
                    } else {
                        Utils.logDebug("RemoteConfig update failed!")
                    }
                }
                Utils.logDebug("Firebase Remote Config initialized!")
            }
        }
    }

    fun getBoolean(pname: String): Boolean {
        return mFirebaseRemoteConfig.getBoolean(pname)
    }

    fun getDouble(pname: String): Float {
        // The double is narrowed to Float, losing precision beyond about seven digits.
        return mFirebaseRemoteConfig.getDouble(pname).toFloat()
    }

    fun getInt(pname: String): Int {
        // The Long is narrowed with toInt, which keeps only its low 32 bits.
        return mFirebaseRemoteConfig.getLong(pname).toInt()
    }

    fun getString(pname: String): String {
        return mFirebaseRemoteConfig.getString(pname)
    }

    fun loaded(): Boolean {
        return _loaded
    }

    fun setDefaults(defs: Dictionary) {
        val defaults = HashMap<String, Any>()
        val keys = defs.get_keys()
        for (key in keys) {
            val value = defs[key] as Any
            defaults[key] = value
        }
        // Values are copied as they are from the Godot Dictionary. setDefaultsAsync isn't awaited,
        // so a get right after this call may not see them yet.
        mFirebaseRemoteConfig.setDefaultsAsync(defaults)
    }

    companion object {
        val loadedSignal = SignalInfo("remote_config_loaded")
    }
}
