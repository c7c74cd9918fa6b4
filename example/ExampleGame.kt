package example

import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.godot.game.GodotApp
import com.talmetia.godotFirebaseEssentials.CloudMessagingWorker
import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials
import java.io.File
import org.godotengine.godot.Dictionary
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs a game's script against the plugin as GodotApp loads it, and prints what comes
 * back. Run with `mvn -q test -Dtest=ExampleGame -Dscript=example/game.txt` (add `-Drelease=true`
 * for a release build, `-Dremoteconfig.template=FILE` for the Remote Config backend's values).
 * One JSON array a line: `["method", args...]` calls the plugin; `["@save", "res://A", "user://B"]`
 * saves a packed picture where the game keeps its files, as a game's script would; `["@alarms"]`, `["@tap"]`,
 * `["@permission", code, true|false]` and `["@fcm", message, "foreground"|"background"]` do what
 * Android or Firebase would.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
	private lateinit var game: GodotApp
	private var signalsShown = 0
	private var logsShown = 0
	private val shown = HashSet<Any>()

	@Test
	fun run() {
		game = GameHost.startGame(release = System.getProperty("release").toBoolean())
		report()
		for (line in File(System.getProperty("script", "example/game.txt")).readLines().map { it.trim() }) {
			if (line.isEmpty() || line.startsWith("#")) continue
			println("> $line")
			try {
				step(JSONArray(line))
			} catch (e: Exception) {
				println("  error: $e")
			}
			GameHost.idle()
			report()
		}
	}

	private fun step(line: JSONArray) {
		val args = (1 until line.length()).map { toGodot(line.get(it)) }
		when (line.getString(0)) {
			"@save" -> GameHost.app.assets.open(line.getString(1).removePrefix("res://"))
				.use { input -> File(args[1] as String).outputStream().use { input.copyTo(it) } }
			"@alarms" -> GameHost.fireAlarms()
			"@tap" -> { game = GameHost.tap(); signalsShown = 0 }
			"@permission" -> GameHost.answerPermission(game, line.getInt(1), line.getBoolean(2))
			"@fcm" -> GameHost.deliverCloudMessage(cloudMessage(line.getJSONObject(1)), line.optString(2, "foreground") == "foreground")
			else -> GameHost.call(game, line.getString(0), *args.toTypedArray())?.let { println("  returned $it") }
		}
	}

	/**
	 * A JSON object becomes a Dictionary and an array a String array, as GDScript hands them over; a
	 * user:// path becomes the file's path, as ProjectSettings.globalize_path gives it.
	 */
	private fun toGodot(value: Any): Any = when (value) {
		is String -> if (value.startsWith("user://")) File(game.filesDir, value.removePrefix("user://")).path else value
		is JSONObject -> Dictionary().also { dict -> value.keys().forEach { dict[it] = toGodot(value.get(it)) } }
		is JSONArray -> Array(value.length()) { value.getString(it) }
		else -> value
	}

	/** {"data": {...}} or {"notification": {"body": ...}} as Firebase hands it to the service. */
	private fun cloudMessage(message: JSONObject) = Bundle().apply {
		message.optJSONObject("data")?.let { data -> data.keys().forEach { putString(it, data.getString(it)) } }
		message.optJSONObject("notification")?.let { notification ->
			putString("gcm.n.e", "1")
			notification.keys().forEach { putString("gcm.n.$it", notification.getString(it)) }
		}
	}

	private fun report() {
		val signals = game.godot.signals
		signals.drop(signalsShown).forEach { println("  signal $it") }
		signalsShown = signals.size
		while (true) {
			val started = shadowOf(GameHost.app).nextStartedActivity ?: break
			val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
			println("  activity ${started.action} ${started.getStringExtra(Intent.EXTRA_TITLE) ?: ""} ${describe(inner ?: started)}")
		}
		for (posted in GameHost.app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
			if (!shown.add(posted.notification)) continue
			val extras = posted.notification.extras
			val messages = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted.notification)
				?.messages?.joinToString { "${it.person?.name}: ${it.text}" }
			println("  notification ${posted.id} on ${posted.notification.channelId}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
				"${extras.getCharSequence(Notification.EXTRA_TEXT)}${messages?.let { " | $it" } ?: ""}")
		}
		val wallpapers = WallpaperManager.getInstance(GameHost.app)
		if (shown.add("wallpaper ${wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM)}")) {
			wallpapers.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.let { ParcelFileDescriptor.AutoCloseInputStream(it).use(BitmapFactory::decodeStream) }
				?.let { println("  wallpaper set: ${it.width}x${it.height}") }
		}
		for (work in WorkManager.getInstance(GameHost.app).getWorkInfosByTag(CloudMessagingWorker::class.java.name).get()) {
			if (shown.add(work.id)) println("  work ${CloudMessagingWorker::class.java.simpleName} ${work.state}")
		}
		val logs = ShadowLog.getLogs()
		logs.drop(logsShown).filter { it.tag == GodotFirebaseEssentials.TAG || it.tag == "godot" }.forEach { println("  log ${it.tag}: ${it.msg}") }
		logsShown = logs.size
	}

	private fun describe(intent: Intent) =
		"{action=${intent.action}, type=${intent.type}, extras=${intent.extras?.let { e -> e.keySet().associateWith { (e.get(it) as? Array<*>)?.contentToString() ?: e.get(it) } }}}"
}
