/*
 * Exposes the Firebase and Play helper modules to Godot scripts as one Android plugin. The
 * constructor builds one helper per module, and each @UsedByGodot method forwards its arguments to
 * the matching helper. Calls that start work or touch the UI are posted with godot.runOnUiThread,
 * so they return to the script at once and report outcomes later through the signals listed in
 * getPluginSignals. Getters answer synchronously on the calling thread. Activity permission
 * results are handed to the share helper.
 */
package com.talmetia.godotFirebaseEssentials

import com.talmetia.godotFirebaseEssentials.Utils.Companion.logDebug
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Every helper is built during plugin construction with the same Godot instance, so any context
 * lookups in their initializers run here; GodotInAppReview, for example, chooses its review
 * manager at this point.
 */
class GodotFirebaseEssentials(godot: Godot) : GodotPlugin(godot) {
	// Module Data
	private val analytics = GodotFirebaseAnalytics(godot)
	private val remoteConfig = GodotRemoteConfig(godot)
	private val share = GodotShare(godot)
	private val cloudMessaging = GodotCloudMessaging(godot)
	private val localNotifications = GodotLocalNotifications(godot)
	private val inAppReview = GodotInAppReview(godot)

	companion object {
		// Module Data
		var essentials: GodotFirebaseEssentials? = null
		// TAG is both the plugin name returned by getPluginName and the name GodotInAppReview
		// passes when emitting signals, so renaming it changes the singleton scripts look up and
		// the target of those signals together.
		const val TAG = "GodotFirebaseEssentials"
	}

	init {
		// This publishes the instance through the companion. essentials stays null until a plugin
		// has been constructed, as in a process started only for the messaging service, and
		// constructing a second plugin replaces the reference.
		essentials = this
		logDebug("$TAG initialized!")
	}

	/**
	 * Godot registers plugin signals from this set, so every SignalInfo a helper emits must be
	 * listed here; the entries come from the helpers' companion objects and from
	 * CloudMessagingService.
	 */
	override fun getPluginSignals(): Set<SignalInfo> {
		return setOf(
			// Remote Config Signals
			GodotRemoteConfig.loadedSignal,

			// Share Signals
			GodotShare.wallpaperSetSignal,

			// Firebase Cloud Messaging Signals
			GodotCloudMessaging.subscribedSignal,
			GodotCloudMessaging.unsubscribedSignal,
			CloudMessagingService.dataReceivedSignal,
			CloudMessagingService.messageReceivedSignal,

			// Local Notifications Signals
			GodotLocalNotifications.recoveredExtrasSignalInfo,

			// In App Review Signals
			GodotInAppReview.reviewInfoLoadStatus,
			GodotInAppReview.reviewInfoLoadFailed,
			GodotInAppReview.reviewInfoShowStatus
		)
	}

	override fun getPluginName(): String {
		return TAG
	}

	/**
	 * Only defers to the base class. The method bodies below reach Godot through this getter via
	 * the godot property, because the constructor parameter of the same name is not stored as a
	 * field.
	 */
	override fun getGodot(): Godot {
		return super.getGodot()
	}

	/************************************************************************************************
	 * Analytics Methods
	 ***********************************************************************************************/
	@UsedByGodot
	fun analytics_send_custom(key: String, value: String) {
		// The event is sent from the posted block, so the call returns to the script before the
		// helper runs, and nothing comes back to the caller.
		godot.runOnUiThread {
			analytics.analyticsSendCustom(key, value)
		}
	}

	@UsedByGodot
	fun analytics_send_events(key: String, data: Dictionary) {
		godot.runOnUiThread {
			analytics.analyticsSendEvents(key, data)
		}
	}

	@UsedByGodot
	fun test_crash() {
		// The exception is thrown only in debuggable builds, so release builds ignore the call. It
		// is thrown directly on the calling thread, not posted like the other calls.
		if (Utils.isDebuggable(godot.requireContext()))
			throw RuntimeException("This is a test crash!")
	}

	/************************************************************************************************
	 * Remote Config Methods
	 ***********************************************************************************************/
	@UsedByGodot
	fun remote_config_get_boolean(pname: String): Boolean {
		// Remote Config getters are not posted: they run on the calling thread and return whatever
		// value the helper holds at that moment.
		return remoteConfig.getBoolean(pname)
	}

	@UsedByGodot
	fun remote_config_get_double(pname: String): Float {
		// The Kotlin signature returns Float, so GodotRemoteConfig.getDouble must already yield a
		// Float, since Kotlin does not convert numeric types implicitly.
		return remoteConfig.getDouble(pname)
	}

	@UsedByGodot
	fun remote_config_get_int(pname: String): Int {
		return remoteConfig.getInt(pname)
	}

	@UsedByGodot
	fun remote_config_get_string(pname: String): String {
		return remoteConfig.getString(pname)
	}

	@UsedByGodot
	fun remote_config_loaded(): Boolean {
		return remoteConfig.loaded()
	}

	@UsedByGodot
	fun remote_config_set_defaults(defs: Dictionary) {
		// Defaults are applied from the posted block. A get call made straight after this one may
		// therefore run before the defaults are in place.
		godot.runOnUiThread {
			remoteConfig.setDefaults(defs)
		}
	}

	/************************************************************************************************
	 * Share Methods
	 ***********************************************************************************************/
	@UsedByGodot
	fun share_text(title: String, subject: String, text: String) {
		godot.runOnUiThread {
			share.shareText(title, subject, text)
		}
	}

	@UsedByGodot
	fun share_pic(path: String, title: String, subject: String, text: String) {
		godot.runOnUiThread {
			share.sharePic(path, title, subject, text)
		}
	}

	@UsedByGodot
	fun share_set_pic_wallpaper(path: String) {
		godot.runOnUiThread {
			share.setPicWallpaper(path)
		}
	}

	@UsedByGodot
	fun can_set_pic_wallpaper(): Boolean {
		// Answers synchronously, so scripts can check it before calling share_set_pic_wallpaper.
		return share.canSetPicWallpaper()
	}

	/**
	 * Only the share helper receives permission results. It gets the request code and grant
	 * results, while the permission names are dropped.
	 */
	override fun onMainRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		share.onRequestPermissionResult(requestCode, grantResults)
	}

	/************************************************************************************************
	 * CloudMessaging Methods
	 ***********************************************************************************************/
	@UsedByGodot
	fun cloudmessaging_subscribe_to_topic(topicName: String) {
		godot.runOnUiThread {
			// Subscription runs later on the UI thread. The outcome reaches scripts through the
			// subscribed and unsubscribed signals registered above, not through a return value.
			cloudMessaging.subscribeToTopic(topicName)
		}
	}

	@UsedByGodot
	fun cloudmessaging_unsubscribe_from_topic(topicName: String) {
		godot.runOnUiThread {
			cloudMessaging.unsubscribeFromTopic(topicName)
		}
	}

	/************************************************************************************************
	 * Local Notification Methods
	 ***********************************************************************************************/
	// permission
	@UsedByGodot
	fun local_notification_has_permission(): Boolean {
		// Synchronous, unlike the permission request below, whose answer arrives only after the
		// user responds.
		return localNotifications.hasNotificationPermission()
	}

	@UsedByGodot
	fun local_notification_request_permission() {
		godot.runOnUiThread {
			localNotifications.requestNotificationPermission()
		}
	}

	// app related
	@UsedByGodot
	fun local_notification_get_startup_extras() {
		// Returns nothing to the script, so whatever the helper recovers has to come back through
		// a signal.
		godot.runOnUiThread {
			localNotifications.getStartupExtras()
		}
	}

	// basic notifications
	@UsedByGodot
	fun schedule_local_notification_normal(
		message: String,
		title: String,
		appExtraValue: String,
		channelName: String,
		interval: Int,
		tag: Int
	) {
		logDebug("LocalNotification called with: $message, $interval, $tag")
		godot.runOnUiThread {
			// The script supplies the tag, and the cancel call for normal notifications takes only
			// a tag, so a notification can be cancelled later only by repeating the tag it was
			// given here.
			localNotifications.showLocalNotificationNormal(
				message = message,
				title = title,
				appExtraValue = appExtraValue,
				channelName = channelName,
				interval = interval,
				tag = tag
			)
		}
	}

	@UsedByGodot
	fun schedule_local_repeating_notification_normal(
		message: String,
		title: String,
		appExtraValue: String,
		channelName: String,
		interval: Int,
		tag: Int,
		repeat_duration: Int,
	) {
		logDebug("LocalNotification called with: $message, $interval, $tag")
		godot.runOnUiThread {
			// The snake-case parameter is passed on as repeatDuration. Godot passes script
			// arguments by position, so the order of these parameters is what scripts must follow.
			localNotifications.showRepeatingNotificationNormal(
				message = message,
				title = title,
				appExtraValue = appExtraValue,
				channelName = channelName,
				interval = interval,
				tag = tag,
				repeatDuration = repeat_duration
			)
		}
	}

	@UsedByGodot
	fun cancel_local_notification_normal(tag: Int) {
		logDebug("LocalNotification cancel called with: $tag")
		godot.runOnUiThread { localNotifications.cancelLocalNotificationNormal(tag) }
	}

	// messaging notifications
	@UsedByGodot
	fun schedule_local_notification_message(
		contentTitle: String,
		userName: String,
		senderName: String,
		messageList: Array<String>,
		senderImgPath: String,
		appExtraValue: String,
		channelName: String,
		interval: Int,
		tag: Int
	) {
		logDebug("LocalNotification Message called with: $contentTitle, $interval, $tag")
		godot.runOnUiThread {
			// The message list is passed through as the array received from Godot, with one entry
			// per string.
			localNotifications.showLocalNotificationMessage(
				contentTitle = contentTitle,
				userName = userName,
				senderName = senderName,
				messageList = messageList,
				senderImgPath = senderImgPath,
				appExtraValue = appExtraValue,
				channelName = channelName,
				interval = interval,
				tag = tag
			)
		}
	}

	@UsedByGodot
	fun schedule_local_repeating_notification_message(
		contentTitle: String,
		userName: String,
		senderName: String,
		messageList: Array<String>,
		senderImgPath: String,
		appExtraValue: String,
		channelName: String,
		interval: Int,
		tag: Int,
		repeat_duration: Int
	) {
		logDebug("LocalNotification Message called with: $contentTitle, $interval, $tag")
		godot.runOnUiThread {
			localNotifications.showRepeatingNotificationMessage(
				contentTitle = contentTitle,
				userName = userName,
				senderName = senderName,
				messageList = messageList,
				senderImgPath = senderImgPath,
				appExtraValue = appExtraValue,
				channelName = channelName,
				interval = interval,
				tag = tag,
				repeatDuration = repeat_duration
			)
		}
	}

	@UsedByGodot
	fun cancel_local_notification_message(tag: Int) {
		logDebug("LocalNotification Message cancel called with: $tag")
		godot.runOnUiThread { localNotifications.cancelLocalNotificationMessage(tag) }
	}

	/************************************************************************************************
	 * In App Review Methods
	 ***********************************************************************************************/
	@UsedByGodot
	fun inapp_review_preload_flow() {
		// Preloading must succeed before a review can be shown. The load outcome arrives through
		// the review info load signals, not here.
		godot.runOnUiThread {
			inAppReview.preloadFlow()
		}
	}

	@UsedByGodot
	fun inapp_review_can_review() : Boolean {
		// True only between a successful preload and the end of the next shown review.
		return inAppReview.canReview()
	}

	@UsedByGodot
	fun inapp_review_show_review() {
		godot.runOnUiThread {
			inAppReview.showReview()
		}
	}
}
