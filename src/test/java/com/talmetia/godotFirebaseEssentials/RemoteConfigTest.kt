package com.talmetia.godotFirebaseEssentials

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import example.GameHost
import java.io.File
import org.godotengine.godot.Dictionary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
	@After
	fun noBackend() {
		System.clearProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY)
	}

	@Test
	fun gettersReturnTheDefaultsByType() {
		val game = GameHost.startGame()
		GameHost.call(game, "remote_config_set_defaults", Dictionary().apply {
			put("sale", true); put("speed", 1.5); put("lives", 3); put("welcome", "Hello")
		})
		assertEquals(true, GameHost.call(game, "remote_config_get_boolean", "sale"))
		assertEquals(1.5f, GameHost.call(game, "remote_config_get_double", "speed"))
		assertEquals(3, GameHost.call(game, "remote_config_get_int", "lives"))
		assertEquals("Hello", GameHost.call(game, "remote_config_get_string", "welcome"))
	}

	@Test
	fun fetchedValuesAreActivatedAtStartAndWinOverDefaults() {
		val template = File.createTempFile("template", ".json").apply { writeText("""{"title": "From the backend"}""") }
		System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, template.path)
		val game = GameHost.startGame()
		assertEquals(listOf("remote_config_loaded []"), game.godot.signals)
		GameHost.call(game, "remote_config_set_defaults", Dictionary().apply { put("title", "Default") })
		assertEquals(true, GameHost.call(game, "remote_config_loaded"))
		assertEquals("From the backend", GameHost.call(game, "remote_config_get_string", "title"))
	}

	@Test
	fun failedFetchSendsNoSignalAndLeavesConfigNotLoaded() {
		val game = GameHost.startGame()
		assertEquals(emptyList<String>(), game.godot.signals)
		assertEquals(false, GameHost.call(game, "remote_config_loaded"))
	}
}
