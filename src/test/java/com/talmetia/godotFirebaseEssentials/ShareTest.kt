package com.talmetia.godotFirebaseEssentials

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import example.GameHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
	private fun picture(dir: File) = File(dir, "pic.png").apply {
		outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
	}

	private fun chooser(): Pair<Intent, Intent> {
		val chooser = shadowOf(GameHost.app).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		return chooser to chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
	}

	@Test
	fun textIsSharedThroughAChooser() {
		GameHost.call(GameHost.startGame(), "share_text", "Share with", "My score", "I scored 100!")
		val (chooser, share) = chooser()
		assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "My score", "I scored 100!"),
			listOf(share.action, share.type, share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)))
	}

	@Test
	fun pictureIsSharedAsAContentUriOfTheFileProviderAndOnlyFromItsPaths() {
		val game = GameHost.startGame()
		GameHost.call(game, "share_pic", picture(game.cacheDir).path, "Share with", "Look", "My castle")
		assertNull(shadowOf(GameHost.app).nextStartedActivity)
		GameHost.call(game, "share_pic", picture(game.filesDir).path, "Share with", "Look", "My castle")
		val (chooser, share) = chooser()
		assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		assertEquals(Uri.parse("content://com.godot.game/files/pic.png"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
		assertEquals(listOf("image/*", "Look", "My castle"), listOf(share.type, share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)))
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
	}

	@Test
	fun wallpaperIsSetOnceThePermissionIsGranted() {
		val game = GameHost.startGame()
		assertEquals(true, GameHost.call(game, "can_set_pic_wallpaper"))
		GameHost.call(game, "share_set_pic_wallpaper", picture(game.filesDir).path)
		assertEquals(emptyList<String>(), game.godot.signals)
		GameHost.answerPermission(game, 100, true)
		assertEquals(listOf("share_wallpaper_set [true]"), game.godot.signals)
		WallpaperManager.getInstance(game).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)!!.use {
			assertEquals(4, BitmapFactory.decodeStream(ParcelFileDescriptor.AutoCloseInputStream(it)).width)
		}
	}

	@Test
	fun missingFileOrRefusedPermissionAnswersFalse() {
		val game = GameHost.startGame()
		GameHost.call(game, "share_set_pic_wallpaper", picture(game.filesDir).path)
		GameHost.answerPermission(game, 100, false)
		GameHost.call(game, "share_set_pic_wallpaper", "/no/such/pic.png")
		GameHost.answerPermission(game, 100, true)
		assertEquals(listOf("share_wallpaper_set [false]", "share_wallpaper_set [false]"), game.godot.signals)
	}
}
