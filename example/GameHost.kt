package example

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.godot.game.GodotApp
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import com.talmetia.godotFirebaseEssentials.CloudMessagingService
import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, for the example and the tests. What a game's Android export brings: Firebase
 * started from its google-services values (demo ones here), WorkManager's start-up, a debuggable or
 * release build, then GodotApp, which loads the plugin. And what Android and Firebase do for the
 * game: call the plugin as a script does, fire alarms, tap a notification, answer a permission
 * request, deliver a cloud message.
 */
object GameHost {
	val app: Application get() = RuntimeEnvironment.getApplication()

	fun startGame(release: Boolean = false): GodotApp {
		val info = app.applicationInfo
		info.flags = if (release) info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv() else info.flags or ApplicationInfo.FLAG_DEBUGGABLE
		if (FirebaseApp.getApps(app).isEmpty()) {
			FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
				.setApplicationId("1:1234567890:android:0123456789abcdef")
				.setApiKey("AIzaDemoKeyForTheExampleGame00000000000")
				.setProjectId("demo-godot-game")
				.setGcmSenderId("1234567890")
				.build())
		}
		WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
		return launch(null)
	}

	private fun launch(intent: Intent?): GodotApp = Robolectric.buildActivity(GodotApp::class.java, intent).setup().get().also { idle() }

	/** A script's call on the plugin's singleton. */
	fun call(game: GodotApp, method: String, vararg args: Any?): Any? =
		game.godot.callPlugin(GodotFirebaseEssentials.TAG, method, *args).also { idle() }

	fun idle() = shadowOf(Looper.getMainLooper()).idle()

	/** Delivers each scheduled alarm once to its receiver; a one-shot alarm is then gone. */
	fun fireAlarms() {
		val alarmManager = app.getSystemService(AlarmManager::class.java)!!
		for (alarm in shadowOf(alarmManager).scheduledAlarms) {
			val intent = shadowOf(alarm.operation).savedIntent
			val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
			receiver.onReceive(app, intent)
			if (alarm.interval == 0L) alarmManager.cancel(alarm.operation!!)
		}
		idle()
	}

	/** Opens the newest posted notification: starts the activity of its content intent in the running game's process. */
	fun tap(): GodotApp {
		val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.maxBy { it.`when` }
		val intent = shadowOf(notification.contentIntent).savedIntent
		check(intent.component?.className == GodotApp::class.java.name) { "The notification opens ${intent.component}, not an activity" }
		return launch(intent)
	}

	/** The user's answer to the pending permission request of that code, handed back as Android does. */
	fun answerPermission(game: GodotApp, requestCode: Int, granted: Boolean) {
		val request = generateSequence { shadowOf(game).nextStartedActivityForResult }.first { it.requestCode == requestCode }
		val permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
		if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
		val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
		val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, answer)
		idle()
	}

	/** Firebase's delivery of a cloud message, with the game's process, the only one Android lists to an app, in the foreground or behind another app. */
	fun deliverCloudMessage(message: Bundle, foreground: Boolean) {
		val own = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
			importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
		}
		shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(own))
		Robolectric.buildService(CloudMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message))
		idle()
	}
}
