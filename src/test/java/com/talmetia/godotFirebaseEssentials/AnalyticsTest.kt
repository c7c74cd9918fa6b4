package com.talmetia.godotFirebaseEssentials

import android.os.Bundle
import example.GameHost
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
	private fun loggedEvents() =
		ShadowLog.getLogsForTag(GodotFirebaseEssentials.TAG).map { it.msg }.filter { it.startsWith("Logged event") }

	@Test
	fun customPairIsLoggedAsAnAppEvent() {
		GameHost.call(GameHost.startGame(), "analytics_send_custom", "level_reached", "5")
		assertEquals(listOf("Logged event 'appEvent' 'Bundle[{level_reached=5}]'"), loggedEvents())
	}

	@Test
	fun namedEventCarriesTheDictionaryAsParameters() {
		GameHost.call(GameHost.startGame(), "analytics_send_events", "purchase", Dictionary().apply { put("item", "sword") })
		assertEquals(listOf("Logged event 'purchase' 'Bundle[{item=sword}]'"), loggedEvents())
	}

	@Test
	fun emptyKeyValueOrDictionaryLogsNothing() {
		val game = GameHost.startGame()
		GameHost.call(game, "analytics_send_custom", "", "5")
		GameHost.call(game, "analytics_send_custom", "level", "")
		GameHost.call(game, "analytics_send_events", "", Dictionary().apply { put("item", "sword") })
		GameHost.call(game, "analytics_send_events", "purchase", Dictionary())
		assertEquals(emptyList<String>(), loggedEvents())
	}

	@Test
	fun dictionaryValuesKeepTheirTypesAndIntsBecomeLongs() {
		val bundle = Bundle()
		Utils.putAllInDict(bundle, Dictionary().apply {
			put("int", 3); put("long", 5000000000L); put("double", 2.5); put("flag", true); put("name", "sword"); put("none", null); put("list", listOf(1))
		})
		assertEquals(3L, bundle.get("int"))
		assertEquals(5000000000L, bundle.get("long"))
		assertEquals(2.5, bundle.get("double"))
		assertEquals(true, bundle.get("flag"))
		assertEquals("sword", bundle.get("name"))
		assertEquals("[1]", bundle.get("list"))
		assertEquals(false, bundle.containsKey("none"))
	}
}
