/*
 * Turns a broadcast Intent's extras into a chat-style notification. onReceive reads the id, title,
 * names, message list, image path, app value and channel name, makes sure the channel exists on
 * Android O and later, and passes everything to recreateBuilderWithMessagingStyle. That method
 * loads the sender avatar from the app's assets and falls back to a library drawable if it can't.
 * It credits every message to a bot Person and wires a tap back to the Godot activity class with
 * app_value attached. The result is posted under the same id, so an id that is already showing
 * gets replaced.
 */
package com.talmetia.godotFirebaseEssentials

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.talmetia.godotFirebaseAnalytics.R

class LocalNotificationReceiverMessage : BroadcastReceiver() {

    private val TAG = "Notification"
    /**
     * LocalNotificationReceiverNormal uses the same ID, so both kinds of notification land in one
     * channel. Re-creating a channel that already exists does not add a second one or raise its
     * importance.
     */
    val NOTIFICATION_CHANNEL_ID = "10001"

    override fun onReceive(context: Context, intent: Intent) {
        // A missing notification_id extra yields 0, so all such notifications share id 0 and
        // replace one another.
        val id = intent.getIntExtra("notification_id", 0)
        val title = intent.getStringExtra("content_title")
        val userName = intent.getStringExtra("user_name")
        val senderName = intent.getStringExtra("sender_name")
        // A missing list becomes empty, which gives a notification with no messages and empty
        // collapsed text.
        val msg = intent.getStringArrayExtra("message_list") ?: arrayOf()
        val imgPath = intent.getStringExtra("sender_img_path")
        val appValue = intent.getStringExtra("app_value")
        val channelName = intent.getStringExtra("notification_channel_name")

        // The class is resolved by name at run time. If it isn't in the app, the receiver returns
        // before logging or posting anything.
        val mainAppClass = try {
            Class.forName("com.godot.game.GodotApp")
        } catch (e: ClassNotFoundException) {
            return
        }

        Log.i(TAG, "Receive notification: " + title)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH

            // This runs on every broadcast; creating a channel whose ID already exists leaves the
            // existing channel in place.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance)
            notificationChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // id is passed along so that it also serves as the PendingIntent request code.
        val notification = recreateBuilderWithMessagingStyle(context, title, userName, senderName, msg, imgPath, appValue, mainAppClass, id).build()

        notificationManager.notify(id, notification)
    }

    private fun recreateBuilderWithMessagingStyle(
        context: Context,
        title: String?,
        userName: String?,
        senderName: String?,
        msg: Array<String>,
        imgPath: String?,
        appValue: String?,
        mainAppClass: Class<*>,
        id: Int
    ): NotificationCompat.Builder {
        var userBitmap: Bitmap? = null
        var imagePath = imgPath

        if (imagePath!!.startsWith("res://")) {
            imagePath = imagePath.replaceFirst("res://".toRegex(), "")
        }

        // Any failure to open or decode is only logged; userBitmap stays null and the fallback
        // below applies.
        try {
            val assetManager = context.resources.assets

            val istr = assetManager.open(imagePath)
            // decodeStream returns null for data it can't decode, which also leads to the
            // fallback.
            userBitmap = BitmapFactory.decodeStream(istr)
            istr.close()
        } catch (e: Exception) {
            Utils.logDebug("Reading failed: $e")
        }

        if (userBitmap == null) {
            userBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_stat_ic_notification)
        }

        // This is the local user of the conversation; MessagingStyle takes this Person as its own
        // identity.
        val person = Person.Builder().apply {
            setName(userName)
        }.build()

        // Every message is credited to this sender, which is marked as a bot and uses the avatar
        // bitmap as its icon.
        val bot = Person.Builder().apply {
            setName(senderName)
            setBot(true)
            setIcon(IconCompat.createWithBitmap(userBitmap!!))
        }.build()

        val messagingStyle = NotificationCompat.MessagingStyle(person).setConversationTitle(title)

        // Messages are appended with no separator, so ["Hi", "Bye"] gives "HiBye" as the collapsed
        // content text.
        val collapsedText: StringBuilder = StringBuilder()

        // putting message data
        for (i in msg.indices) {
            collapsedText.append(msg[i])
            // Each message is stamped with the time the loop reaches it, so all of them show
            // nearly the same time, in array order.
            val message = NotificationCompat.MessagingStyle.Message(msg[i], System.currentTimeMillis(), bot)
            messagingStyle.addMessage(message)
        }

        messagingStyle.setGroupConversation(false)

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
        // Combined with CLEAR_TASK, any existing task is cleared so the activity starts fresh with
        // the app_value extra.
        val privateIntent = Intent(context, mainAppClass).apply {
            putExtra("app_value", appValue)
            flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }

        // FLAG_IMMUTABLE exists only from Android M. The notification ID is the request code, so
        // UPDATE_CURRENT overwrites the app_value extra only of a notification with the same ID.
        val pendingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        val privatePendingIntent =
            PendingIntent.getActivity(context, id, privateIntent, pendingFlag)

        // getIdentifier returns 0 when the app lacks the named resource, and the checks below rely
        // on that.
        val iconID = context.resources.getIdentifier("icon", "mipmap", context.packageName)
        val iconNotificationID = context.resources.getIdentifier("notification_icon", "mipmap", context.packageName)
        val notificationColor = context.resources.getIdentifier("notification_color", "color", context.packageName)

        val mBuilder = NotificationCompat
            .Builder(context, NOTIFICATION_CHANNEL_ID).apply {
                setStyle(messagingStyle)
                setContentTitle(title)
                setContentText(collapsedText.toString())
                // This is the same bitmap as the bot icon, so the collapsed view also shows the
                // sender avatar.
                setLargeIcon(userBitmap)
                setContentIntent(privatePendingIntent)
                setDefaults(Notification.DEFAULT_ALL)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                setVibrate(longArrayOf(10, 10))
            }

        when {
            // Small icon priority: the app's notification_icon mipmap first, then its icon mipmap,
            // then the library's own drawable.
            iconNotificationID > 0 -> mBuilder.setSmallIcon(iconNotificationID)
            iconID > 0 -> mBuilder.setSmallIcon(iconID)
            else -> mBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
        }

        // Without a notification_color resource the accent is red. getColor with a theme argument
        // exists only from M on, so older versions use the one-argument form.
        val colorInt =
            if (notificationColor > 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    context.resources.getColor(notificationColor)
                else context.resources.getColor(notificationColor, null)
            }
            else Color.RED

        mBuilder.setColor(colorInt)
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

        return mBuilder
    }
}
