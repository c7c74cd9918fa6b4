/*
 * Posts a plain title-and-text notification from a broadcast Intent's extras, using the same
 * channel ID as the messaging receiver. onReceive creates the channel on Android O and later,
 * resolves the Godot activity class by name and builds a tap intent carrying app_value. It then
 * picks small and large icons from the app's mipmaps and posts the notification under
 * notification_id. drawableToBitmap is used only on the large-icon path, turning any drawable into
 * a Bitmap.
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
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import com.talmetia.godotFirebaseAnalytics.R

class LocalNotificationReceiverNormal : BroadcastReceiver() {

    private val TAG = "Notification"
    val NOTIFICATION_CHANNEL_ID = "10001"

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("notification_id", 0)
        val message = intent.getStringExtra("message")
        val title = intent.getStringExtra("title")
        val appValue = intent.getStringExtra("app_value")
        val channelName = intent.getStringExtra("notification_channel_name")

        // Logs every extra, null ones included, before any early return.
        Log.i(TAG, "Receive notification: " + id + ", " + message + ", " + title + ", " + appValue + ", " + channelName)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH

            // The channel is created before the class lookup, so it exists even when the receiver
            // returns early below.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance)
            notificationChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // If the class can't be found, no notification is posted.
        val mainAppClass = try {
            Class.forName("com.godot.game.GodotApp")
        } catch (e: ClassNotFoundException) {
            return
        }

        // NEW_TASK lets a receiver context start the activity; with CLEAR_TASK, any existing task
        // of it is cleared first.
        val privateIntent = Intent(context, mainAppClass).apply {
            flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("app_value", appValue)
        }

        val pendingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        // The notification id is the request code, so UPDATE_CURRENT refreshes app_value only in
        // the pending intent for that same id.
        val privatePendingIntent = PendingIntent.getActivity(context, id, privateIntent, pendingFlag)

        val iconID = context.resources.getIdentifier("icon", "mipmap", context.packageName)
        val iconNotificationID = context.resources.getIdentifier("notification_icon", "mipmap", context.packageName)

        // From O on, the drawable route also handles non-bitmap icons such as adaptive icons by
        // drawing them. Before O, decodeResource is used, which yields null for a resource that
        // isn't a bitmap and so leaves no large icon.
        val icon: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ResourcesCompat.getDrawable(context.resources, iconID, null)?.let { drawableToBitmap(it) }
        } else {
            BitmapFactory.decodeResource(context.resources, iconID)
        }

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)

        // This is 0 when the app has no notification_color resource, which selects red below.
        val notificationColor = context.resources.getIdentifier("notification_color", "color", context.packageName)

        builder.apply {
            setShowWhen(false)
            setContentTitle(title)
            setContentText(message)

            // small icon
            when {
                // Same fallback order as the messaging receiver: notification_icon, then icon,
                // then the library drawable.
                iconNotificationID > 0 -> setSmallIcon(iconNotificationID)
                iconID > 0 -> setSmallIcon(iconID)
                else -> setSmallIcon(R.drawable.ic_stat_ic_notification)
            }

            // large icon
            setLargeIcon(icon)

            setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            setTicker(message)
            // Unlike the messaging notification, this one is dismissed when tapped.
            setAutoCancel(true)
            setDefaults(Notification.DEFAULT_ALL)
            setColorized(true)

            val colorInt =
                if (notificationColor > 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        context.resources.getColor(notificationColor)
                    else context.resources.getColor(notificationColor, null)
                }
                else Color.RED

            setColor(colorInt)

            setContentIntent(privatePendingIntent)
            // Badge count, shown by launchers that support badges.
            setNumber(1)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            setVibrate(longArrayOf(10,10))
            setPriority(Notification.PRIORITY_HIGH)
        }

        // set sound
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

        val notification: Notification = builder.build()
        notificationManager.notify(id, notification)
    }

    /**
     * A BitmapDrawable's own bitmap is returned rather than a copy. Anything else is drawn at its
     * intrinsic size, for example a 108×108 vector icon into a 108×108 ARGB_8888 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (bitmap != null) {
                return bitmap
            }
        }

        // Drawables with no fixed size, such as a plain colour drawable reporting -1, get a 1×1
        // bitmap.
        val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bitmap)
        // The bounds must match the canvas; otherwise the drawable paints at whatever bounds it
        // already had, which may fall outside the bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
