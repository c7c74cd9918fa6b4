/*
 * Connects the Godot plugin to Firebase Cloud Messaging topics and keeps this installation's auth
 * token. Construction starts an asynchronous token fetch that later fills `token`. Each subscribe
 * or unsubscribe call reports its outcome once, from the task's completion listener, as a signal
 * carrying the topic name and a success flag.
 */
package com.talmetia.godotFirebaseEssentials

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class GodotCloudMessaging internal constructor(private var godot: Godot) {
    companion object {
        /**
         * The flag is declared as the boxed Boolean type, which is what the `true`, `false` or
         * `task.isSuccessful` arguments become when passed to emitSignal.
         */
        val subscribedSignal = SignalInfo("cloud_messaging_subscribed", String::class.java, Boolean::class.javaObjectType)
        val unsubscribedSignal = SignalInfo("cloud_messaging_unsubscribed", String::class.java, Boolean::class.javaObjectType)
    }

    /**
     * Holds "" until the fetch started in init succeeds, and stays "" if it fails, so callers must
     * handle an empty value.
     */
    var token: String = ""

    /**
     * The `true` argument forces a fresh token rather than a cached one; the listener runs after
     * the constructor has returned.
     */
    init {
        // Firebase Installations SDK retrieves the token for this client application instance
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                // Token retrieval succeeded
                this.token = task.result!!.token
                Utils.logDebug("CloudMessaging: Installation auth token received")
            } else {
                // Unable to get Installation authentication token.
                Utils.logDebug("CloudMessaging: Unable to get Installation auth token")
            }
        }

        Utils.logDebug("Firebase Cloud Messaging initialized!")
    }

    fun subscribeToTopic(topicName: String) {
        // There is no retry: a failed subscription only emits the signal with false, leaving any
        // retry to the Godot side.
        FirebaseMessaging.getInstance().subscribeToTopic(topicName)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, subscribedSignal, topicName, true)
                    Utils.logDebug("CloudMessaging subscribeToTopic() ${topicName}")
                } else {
                    GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, subscribedSignal, topicName, false)
                    Utils.logDebug("CloudMessaging subscribeToTopic() Failed to subscribe to ${topicName}")
                }
            }
    }

    fun unsubscribeFromTopic(topicName: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
            .addOnCompleteListener { task ->
                // Sent from the completion listener with the task's outcome, as for subscribing.
                GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, unsubscribedSignal, topicName, task.isSuccessful)
                Utils.logDebug("CloudMessaging unsubscribeFromTopic() ${topicName}")
            }
    }
}
