/*
 * Wraps Firebase Analytics event logging for the Godot plugin, skipping calls whose inputs are
 * empty.
 */
package com.talmetia.godotFirebaseEssentials

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot

class GodotFirebaseAnalytics internal constructor(godot: Godot) {
    private var analytics: FirebaseAnalytics

    init {
        // Obtain the FirebaseAnalytics instance!
        analytics = FirebaseAnalytics.getInstance(godot.requireContext())
        Utils.logDebug("Firebase Analytics initialized!")
    }

    // Api method wrappers

    fun analyticsSendCustom(key: String, value: String) {
        // Every custom value is logged under the fixed event name "appEvent", with `key` as its
        // only parameter.
        if (key.isNotEmpty() && value.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putString(key, value)
            analytics.logEvent("appEvent", bundle)
            Utils.logDebug("Logged event 'appEvent' '$bundle'")
        }
    }

    fun analyticsSendEvents(key: String, data: Dictionary) {
        // Here `key` names the event itself, and the dictionary's entries become its parameters;
        // an empty key or dictionary logs nothing.
        if (key.isNotEmpty() && data.isNotEmpty()) {
            val bundle = Bundle()
            Utils.putAllInDict(bundle, data)
            analytics.logEvent(key, bundle)
            Utils.logDebug("Logged event '$key' '$bundle'")
        }
    }
}
