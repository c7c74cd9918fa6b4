package com.talmetia.godotFirebaseEssentials

import example.GameHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppReviewTest {
	@Test
	fun debugBuildPreloadsAsksAndShowsTheReview() {
		val game = GameHost.startGame()
		assertEquals(false, GameHost.call(game, "inapp_review_can_review"))
		GameHost.call(game, "inapp_review_preload_flow")
		assertEquals(true, GameHost.call(game, "inapp_review_can_review"))
		GameHost.call(game, "inapp_review_show_review")
		assertEquals(listOf("inapp_review_review_info_load_status [true]", "inapp_review_shown_status [true]",
			"inapp_review_review_info_load_status [false]", "inapp_review_shown_status [false]"), game.godot.signals)
		assertEquals(false, GameHost.call(game, "inapp_review_can_review"))
	}

	@Test
	fun releaseBuildUsesPlayAndReportsItsErrorCode() {
		val game = GameHost.startGame(release = true)
		GameHost.call(game, "inapp_review_preload_flow")
		GameHost.call(game, "inapp_review_show_review")
		assertEquals(listOf("inapp_review_review_info_load_failed [-1]"), game.godot.signals)
		assertEquals(false, GameHost.call(game, "inapp_review_can_review"))
	}
}
