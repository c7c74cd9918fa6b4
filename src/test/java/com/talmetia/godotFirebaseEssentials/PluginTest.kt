package com.talmetia.godotFirebaseEssentials

import example.GameHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
	@Test
	fun gameLoadsThePluginFromTheManifestWithAllItsSignals() {
		val godot = GameHost.startGame().godot
		assertEquals(listOf(GodotFirebaseEssentials.TAG), godot.plugins.map { it.pluginName })
		assertEquals(setOf("remote_config_loaded", "share_wallpaper_set", "cloud_messaging_subscribed",
			"cloud_messaging_unsubscribed", "cloud_messaging_data_received", "cloud_messaging_message_received",
			"local_notifications_recovered_extras", "inapp_review_review_info_load_status",
			"inapp_review_review_info_load_failed", "inapp_review_shown_status"),
			godot.getRegisteredSignals(GodotFirebaseEssentials.TAG).map { it.name }.toSet())
	}

	@Test
	fun testCrashThrowsOnlyInADebuggableBuild() {
		val error = assertThrows(RuntimeException::class.java) { GameHost.call(GameHost.startGame(), "test_crash") }
		assertEquals("This is a test crash!", error.message)
		GameHost.call(GameHost.startGame(release = true), "test_crash")
	}
}
