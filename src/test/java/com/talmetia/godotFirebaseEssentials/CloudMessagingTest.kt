package com.talmetia.godotFirebaseEssentials

import android.app.NotificationManager
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import example.GameHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudMessagingTest {
	private val notificationMessage = Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "New level!") }

	private fun workStates() =
		WorkManager.getInstance(GameHost.app).getWorkInfosByTag(CloudMessagingWorker::class.java.name).get().map { it.state }

	@Test
	fun topicSignalsWaitForFirebasesAnswer() {
		val game = GameHost.startGame()
		GameHost.call(game, "cloudmessaging_subscribe_to_topic", "news")
		GameHost.call(game, "cloudmessaging_unsubscribe_from_topic", "news")
		assertEquals(emptyList<String>(), game.godot.signals)
	}

	@Test
	fun notificationMessageInTheForegroundIsASignal() {
		val game = GameHost.startGame()
		GameHost.deliverCloudMessage(notificationMessage, foreground = true)
		assertEquals(listOf("cloud_messaging_message_received [New level!]"), game.godot.signals)
		assertEquals(0, shadowOf(GameHost.app.getSystemService(NotificationManager::class.java)).size())
	}

	@Test
	fun notificationWithoutABodyInTheForegroundIsAnEmptyText() {
		val game = GameHost.startGame()
		GameHost.deliverCloudMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Gold") }, foreground = true)
		assertEquals(listOf("cloud_messaging_message_received []"), game.godot.signals)
	}

	@Test
	fun notificationMessageInTheBackgroundIsPosted() {
		val game = GameHost.startGame()
		GameHost.deliverCloudMessage(notificationMessage, foreground = false)
		val notification = shadowOf(GameHost.app.getSystemService(NotificationManager::class.java)).getNotification(0)
		assertEquals(listOf("fcm_default_channel", "FCM Message", "New level!"), listOf(notification.channelId,
			notification.extras.getCharSequence("android.title"), notification.extras.getCharSequence("android.text")))
		assertEquals(emptyList<String>(), game.godot.signals)
	}

	@Test
	fun dataMessageEnqueuesWorkAndReachesTheGame() {
		val game = GameHost.startGame()
		GameHost.deliverCloudMessage(Bundle().apply { putString("reward", "gems") }, foreground = true)
		assertEquals(listOf("""cloud_messaging_data_received [{"reward":"gems"}]"""), game.godot.signals)
		assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates())
	}

	@Test
	fun dataMessageInAProcessWithoutThePluginOnlyEnqueuesWork() {
		GameHost.startGame()
		GodotFirebaseEssentials.essentials = null // as in a process that Firebase started for the service alone
		GameHost.deliverCloudMessage(Bundle().apply { putString("reward", "gems") }, foreground = false)
		assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates())
	}
}
