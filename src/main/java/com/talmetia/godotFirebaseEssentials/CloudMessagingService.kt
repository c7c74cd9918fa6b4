package com.talmetia.godotFirebaseEssentials

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talmetia.godotFirebaseAnalytics.R
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.json.JSONObject

/**
 * Data payloads go to WorkManager and a Godot signal. Notification payloads become a Godot signal
 * when the app is in the foreground, or a system notification otherwise.
 */
class CloudMessagingService : FirebaseMessagingService() {
    private val TAG = "FbCloudMessagingService"

    companion object {
        val messageReceivedSignal = SignalInfo("cloud_messaging_message_received", String::class.java)
        val dataReceivedSignal = SignalInfo("cloud_messaging_data_received", String::class.java)
    }

    // Called when a new message is received from FCM
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with both data and notification payloads takes only the data path; this flag
        // keeps the notification branch from also running.
        var received = false

        // Data Messages (Data payload)
        if (remoteMessage.data.isNotEmpty()) {
            received = true
            // Data payloads are handed to WorkManager
            scheduleJob(remoteMessage.data)
        }

        // Notification Message (Notification payload)
        if (!received && remoteMessage.notification != null) {
            // Display Notification
            if (isForeground(this)) {
                // The notification was checked for null above, but its body can still be null; it is
                // then sent as "", since the signal takes a String.
                GodotFirebaseEssentials.essentials?.let { GodotPlugin.emitSignal(it.godot, GodotFirebaseEssentials.TAG, messageReceivedSignal, remoteMessage.notification!!.body ?: "") }
            } else {
                sendNotification(remoteMessage.notification!!.body, this)
            }
            Log.d(TAG, "Cloud Message received! ${remoteMessage.notification!!.body}")
        }
    }

    // Called when a new token for the default FirebaseApp is generated.
    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
    }

    // Schedule async work using WorkManager.
    private fun scheduleJob(new_data: Map<String, String>) {
        // The work request carries no input data, so the payload reaches the game only through the
        // signal below.
        val work = OneTimeWorkRequest.Builder(CloudMessagingWorker::class.java).build()
        WorkManager.getInstance(applicationContext).beginWith(work).enqueue()

        // Emitted right after enqueueing, without waiting for the worker to run, with the payload as
        // JSON text, the String the signal declares. A process without the plugin only enqueues.
        GodotFirebaseEssentials.essentials?.let { GodotPlugin.emitSignal(it.godot, GodotFirebaseEssentials.TAG, dataReceivedSignal, JSONObject(new_data).toString()) }
    }

    private fun handleNow() {

    }

    // Placeholder for sending the token to an app server.
    private fun sendRegistrationToServer(token: String) {
    }

    private fun sendNotification(messageBody: String?, context: Context) {
        val intent = Intent(context, Class.forName("com.godot.game.GodotApp"))
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE exists only from API 23 (M); older releases get FLAG_ONE_SHOT alone.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(context.getString(R.string.fcm_message))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(longArrayOf(10, 10))

        // getIdentifier returns 0 when no resource has that name, so a "notification_icon" mipmap
        // wins over the app's "icon".
        val iconID = context.resources.getIdentifier("icon", "mipmap", context.packageName)
        val notificationIconID = context.resources.getIdentifier("notification_icon", "mipmap", context.packageName)
        // check if the app has set a notification icon, if not use the icon they have set for the app
        if (notificationIconID <= 0) {
            notificationBuilder.setSmallIcon(iconID)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, iconID))
        } else {
            notificationBuilder.setSmallIcon(notificationIconID)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, notificationIconID))
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist from API 26 (O). Creating a channel with an existing id does
        // not add a duplicate, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "CloudMessagingChannel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The last setSound call on the builder wins, so this ringtone URI replaces the
        // notification sound set above.
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

        // A fixed id means each new notification replaces the previous one instead of stacking.
        val notifyId = 0
        notificationManager.notify(notifyId, notificationBuilder.build())
    }

    /**
     * The app counts as foreground when the first process ActivityManager reports (an app is shown
     * only its own) has this package's name and foreground importance.
     */
    private fun isForeground(context: Context): Boolean {
        val runningProcesses = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses

        Log.d(TAG, "Task selected PID: ${runningProcesses[0].processName}")
        Log.d(TAG, "Context package name: ${context.packageName}")
        val hasProcessName = runningProcesses[0].processName != null
        Log.d(TAG, "There is a component info: $hasProcessName")

        return runningProcesses[0].processName != null && runningProcesses[0].processName == context.packageName &&
            runningProcesses[0].importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
