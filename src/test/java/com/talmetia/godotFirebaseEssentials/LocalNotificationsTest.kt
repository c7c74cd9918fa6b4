package com.talmetia.godotFirebaseEssentials

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import example.GameHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalNotificationsTest {
	private val alarms get() = shadowOf(GameHost.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
	private val notifications get() = shadowOf(GameHost.app.getSystemService(NotificationManager::class.java))
	private val chat = arrayOf("Hi", "there")

	/** [time] is [delay] ms from now, give or take the test's own run time. */
	private fun assertSoon(delay: Long, time: Long) = assertEquals((System.currentTimeMillis() + delay).toDouble(), time.toDouble(), 2000.0)

	@Test
	fun permissionIsAskedForAndThenGranted() {
		val game = GameHost.startGame()
		assertEquals(false, GameHost.call(game, "local_notification_has_permission"))
		GameHost.call(game, "local_notification_request_permission")
		val request = shadowOf(game).lastRequestedPermission
		assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
		GameHost.answerPermission(game, request.requestCode, true)
		assertEquals(true, GameHost.call(game, "local_notification_has_permission"))
	}

	@Test
	fun plainNotificationIsScheduledPostedAndCancelled() {
		val game = GameHost.startGame()
		GameHost.call(game, "schedule_local_notification_normal", "Energy is full", "Come back!", "energy", "Reminders", 60, 1)
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.single().type)
		assertSoon(60_000, alarms.single().triggerAtTime)
		GameHost.fireAlarms()
		val notification = notifications.getNotification(1)
		assertEquals(listOf("10001", "Come back!", "Energy is full"), listOf(notification.channelId,
			notification.extras.getCharSequence("android.title"), notification.extras.getCharSequence("android.text")))
		GameHost.call(game, "schedule_local_repeating_notification_normal", "Energy is full", "Come back!", "energy", "Reminders", 10, 1, 3600)
		assertEquals(listOf(3_600_000L), alarms.map { it.interval })
		GameHost.call(game, "cancel_local_notification_normal", 1)
		assertEquals(0, alarms.size + notifications.size())
	}

	@Test
	fun conversationNotificationShowsTheSenderAndTheMessages() {
		val game = GameHost.startGame()
		GameHost.call(game, "schedule_local_notification_message", "Chat", "Me", "Bot", chat, "res://avatar.png", "chat", "Chats", 30, 7)
		assertSoon(30_000, alarms.single().triggerAtTime)
		GameHost.fireAlarms()
		val notification = notifications.getNotification(7)
		val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
		assertEquals("Chat", style.conversationTitle)
		assertEquals(listOf("Bot: Hi", "Bot: there"), style.messages.map { "${it.person!!.name}: ${it.text}" })
		assertSoon(0, style.messages[0].timestamp)
		assertEquals(32, notification.getLargeIcon().loadDrawable(GameHost.app)!!.intrinsicWidth)
		GameHost.call(game, "schedule_local_repeating_notification_message", "Chat", "Me", "Bot", chat, "res://avatar.png", "chat", "Chats", 30, 7, 60)
		assertEquals(listOf(60_000L), alarms.map { it.interval })
		GameHost.call(game, "cancel_local_notification_message", 7)
		assertEquals(0, alarms.size + notifications.size())
	}

	@Test
	fun missingSenderPictureFallsBackToTheBundledIcon() {
		GameHost.call(GameHost.startGame(), "schedule_local_notification_message", "Chat", "Me", "Bot", chat, "res://none.png", "chat", "Chats", 30, 7)
		GameHost.fireAlarms()
		assertEquals(24, notifications.getNotification(7).getLargeIcon().loadDrawable(GameHost.app)!!.intrinsicWidth)
	}

	@Test
	fun emptyFieldOrNonPositiveIntervalSchedulesNothing() {
		val game = GameHost.startGame()
		GameHost.call(game, "schedule_local_notification_normal", "", "Come back!", "energy", "Reminders", 60, 1)
		GameHost.call(game, "schedule_local_notification_normal", "Energy is full", "Come back!", "energy", "Reminders", 0, 1)
		GameHost.call(game, "schedule_local_repeating_notification_normal", "Energy is full", "", "energy", "Reminders", 10, 1, 60)
		GameHost.call(game, "schedule_local_notification_message", "Chat", "Me", "Bot", chat, "", "chat", "Chats", 30, 7)
		GameHost.call(game, "schedule_local_repeating_notification_message", "Chat", "Me", "Bot", chat, "res://avatar.png", "chat", "Chats", -5, 7, 60)
		assertEquals(0, alarms.size)
	}

	@Test
	fun tappedNotificationHandsItsValueToTheGame() {
		GameHost.call(GameHost.startGame(), "schedule_local_notification_normal", "Energy is full", "Come back!", "energy", "Reminders", 60, 1)
		GameHost.fireAlarms()
		val game = GameHost.tap()
		GameHost.call(game, "local_notification_get_startup_extras")
		assertEquals(listOf("local_notifications_recovered_extras [energy]"), game.godot.signals)
	}
}
