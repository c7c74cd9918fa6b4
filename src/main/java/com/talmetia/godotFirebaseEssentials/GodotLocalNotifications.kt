/*
 * Schedules local notifications with AlarmManager and passes launch data back to Godot. Each
 * public show method drops a call with a non-positive delay or empty required text. Otherwise it
 * packs its arguments as extras into a broadcast PendingIntent aimed at one of two receivers and
 * hands that to an exact or a repeating alarm. The int tag serves as both the PendingIntent
 * request code and the notification id. That lets a cancel method rebuild a matching PendingIntent
 * from the tag alone and clear both the pending alarm and any posted notification. The permission
 * helpers cover POST_NOTIFICATIONS, which is a runtime permission from API 33 up.
 */
package com.talmetia.godotFirebaseEssentials

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

/**
 * Keeps the Godot instance and asks it for the activity or context at each call instead of caching
 * either one.
 */
class GodotLocalNotifications(var godot: Godot) {

    companion object {
        /**
         * Emitted by getStartupExtras with the app_value string found on the launching intent.
         */
        val recoveredExtrasSignalInfo = SignalInfo("local_notifications_recovered_extras", String::class.java)
        /**
         * Identifies the POST_NOTIFICATIONS request in the activity's permission result callback.
         */
        val PERMISSION_REQUEST_CODE = 112
    }

    init {
        Utils.logDebug("LocalNotifications initialized")
    }

    fun getStartupExtras() {
        // Reads the same app_value key that the scheduling methods put on notification intents;
        // when the extra is absent, no signal is sent.
        val startupExtras = godot.requireActivity().intent.getStringExtra("app_value")
        if (startupExtras != null) {
            Utils.logDebug("Recovered startup extras: '$startupExtras'")
            GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, recoveredExtrasSignalInfo, startupExtras)
        }
    }

    fun hasNotificationPermission(): Boolean {
        // S_V2 is API 32, so the check runs only on API 33 and later; earlier versions always
        // report true.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            ContextCompat.checkSelfPermission(godot.requireActivity(), permission) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            // The system dialog is requested only when no rationale is due; if
            // shouldShowRequestPermissionRationale returns true, nothing is asked.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(godot.requireActivity(), permission)) getNotificationPermission()
        }
    }

    fun showLocalNotificationNormal(message: String, title: String, appExtraValue: String, channelName: String, interval: Int, tag: Int) {
        // A zero or negative delay, or an empty message, title or channel, returns silently;
        // appExtraValue is allowed to be empty.
        if (interval <= 0 || hasEmptyValues(message, title, channelName)) return
        Utils.logDebug("Scheduling LocalNotification Normal: $message, $title, $appExtraValue, $channelName, $interval, $tag")
        // Reusing a tag yields an equal PendingIntent with updated extras, and AlarmManager
        // replaces the earlier alarm for it.
        val pIntent = getPendingIntentNormal(message, title, appExtraValue, channelName, tag)
        showExactNotification(pIntent, interval)
    }

    fun showRepeatingNotificationNormal(message: String, title: String, appExtraValue: String, channelName: String, interval: Int, tag: Int, repeatDuration: Int) {
        if (interval <= 0 || hasEmptyValues(message, title, channelName)) return
        Utils.logDebug("Scheduling Repeating LocalNotification Normal: $message, $title, $appExtraValue, $channelName, $interval, $tag")
        val pIntent = getPendingIntentNormal(message, title, appExtraValue, channelName, tag)
        // repeatDuration becomes the repeat period in seconds, while the first firing still comes
        // after interval seconds.
        showRepeatingNotification(pIntent, interval, repeatDuration)
    }

    fun cancelLocalNotificationNormal(tag: Int) {
        Utils.logDebug("Cancelling LocalNotification Normal: $tag")
        // Extras play no part in PendingIntent matching, so empty strings are enough here: the
        // receiver class and the tag as request code find the scheduled intent.
        val pIntent = getPendingIntentNormal("", "", "", "", tag)
        cancelNotification(pIntent, tag)
    }

    fun showLocalNotificationMessage(contentTitle: String, userName: String, senderName: String, messageList: Array<String>, senderImgPath: String, appExtraValue: String, channelName: String, interval: Int, tag: Int) {
        // joinToString gives an empty string when the array is empty or every entry is empty, so
        // ["", ""] is rejected and ["", "hi"] passes; senderImgPath is required too.
        if (interval <= 0 || hasEmptyValues(contentTitle, userName, senderName, messageList.joinToString(""), senderImgPath, channelName)) return
        Utils.logDebug("Scheduling LocalNotification Message: $contentTitle, $userName, $senderName, ${messageList.contentToString()}, $senderImgPath, $appExtraValue, $channelName, $interval, $tag")
        val pIntent = getPendingIntentMessage(contentTitle, userName, senderName, messageList, senderImgPath, appExtraValue, channelName, tag)
        showExactNotification(pIntent, interval)
    }

    fun showRepeatingNotificationMessage(contentTitle: String, userName: String, senderName: String, messageList: Array<String>, senderImgPath: String, appExtraValue: String, channelName: String, interval: Int, tag: Int, repeatDuration: Int) {
        if (interval <= 0 || hasEmptyValues(contentTitle, userName, senderName, messageList.joinToString(""), senderImgPath, channelName)) return
        Utils.logDebug("Scheduling Repeating LocalNotification Message: $contentTitle, $userName, $senderName, ${messageList.contentToString()}, $senderImgPath, $appExtraValue, $channelName, $interval, $tag")
        val pIntent = getPendingIntentMessage(contentTitle, userName, senderName, messageList, senderImgPath, appExtraValue, channelName, tag)
        showRepeatingNotification(pIntent, interval, repeatDuration)
    }

    fun cancelLocalNotificationMessage(tag: Int) {
        Utils.logDebug("Cancelling LocalNotification Message: $tag")
        // Targets the message receiver, so only a message alarm with this tag matches, not a
        // normal one.
        val pIntent = getPendingIntentMessage("", "", "", arrayOf(), "", "", "", tag)
        cancelNotification(pIntent, tag)
    }

    private fun showExactNotification(sender: PendingIntent, interval: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        // The interval counts seconds from now, so 90 sets the trigger 90 s past the current wall
        // clock time; RTC_WAKEUP wakes the device at that time.
        calendar.add(Calendar.SECOND, interval)
        val alarmManager = godot.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, sender)
    }

    /**
     * The first trigger is offset by interval seconds, and the alarm repeats every repeatInterval
     * seconds.
     */
    private fun showRepeatingNotification(sender: PendingIntent, interval: Int, repeatInterval: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, interval)
        val alarmManager = godot.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Multiplying by 1000L makes the period a Long, so large second counts don't overflow Int;
        // for example, 86400 becomes 86,400,000 ms. setRepeating is inexact, so the system may
        // shift the firings.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            repeatInterval * 1000L,
            sender
        )
    }

    private fun cancelNotification(sender: PendingIntent, notificationId: Int) {
        val alarmManager = godot.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
        // Also removes an already posted notification whose id equals the tag, since cancelling
        // the alarm only stops future firings.
        NotificationManagerCompat.from(godot.requireActivity()).cancel(notificationId)
    }

    private fun getPendingIntentNormal(message: String, title: String, appValue: String, notificationChannel: String, notificationId: Int): PendingIntent {
        val notificationIntent = Intent(godot.requireContext(), LocalNotificationReceiverNormal::class.java)
        notificationIntent.putExtra("notification_id", notificationId)
        notificationIntent.putExtra("message", message)
        notificationIntent.putExtra("title", title)
        notificationIntent.putExtra("app_value", appValue)
        // The Activity fallback is reached only from the cancel path, because scheduling rejects
        // an empty channel name first.
        notificationIntent.putExtra("notification_channel_name", notificationChannel.ifEmpty { "Activity" })
        Utils.logDebug("Generating intent with extras: ${notificationIntent.getIntExtra("notification_id", 0)}, ${notificationIntent.getStringExtra("message")}, ${notificationIntent.getStringExtra("title")}, ${notificationIntent.getStringExtra("app_value")}, ${notificationIntent.getStringExtra("notification_channel_name")}")
        // FLAG_IMMUTABLE exists from API 23; FLAG_UPDATE_CURRENT keeps one PendingIntent per tag
        // and overwrites its extras with the newest values.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Using the tag as request code keeps distinct tags as separate alarms.
        return PendingIntent.getBroadcast(godot.requireContext(), notificationId, notificationIntent, flags)
    }

    private fun getPendingIntentMessage(contentTitle: String, userName: String, senderName: String, messageList: Array<String>, senderImgPath: String, appValue: String, notificationChannel: String, notificationId: Int): PendingIntent {
        val notificationIntent = Intent(godot.requireContext(), LocalNotificationReceiverMessage::class.java)
        notificationIntent.putExtra("notification_id", notificationId)
        notificationIntent.putExtra("content_title", contentTitle)
        notificationIntent.putExtra("user_name", userName)
        notificationIntent.putExtra("sender_name", senderName)
        notificationIntent.putExtra("message_list", messageList)
        notificationIntent.putExtra("sender_img_path", senderImgPath)
        notificationIntent.putExtra("app_value", appValue)
        // As in the normal variant, the fallback name only appears when cancelling.
        notificationIntent.putExtra("notification_channel_name", notificationChannel.ifEmpty { "Activity" })
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(godot.requireContext(), notificationId, notificationIntent, flags)
    }

    /**
     * Only exact empty strings count, so whitespace such as " " passes.
     */
    private fun hasEmptyValues(vararg values: String): Boolean {
        for (value in values) {
            if (value == "") {
                return true
            }
        }
        return false
    }

    private fun getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(godot.requireActivity(), arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
            }
        } catch (e: Exception) {
            Utils.logWarn("Error requesting permission: $e")
        }
    }
}
