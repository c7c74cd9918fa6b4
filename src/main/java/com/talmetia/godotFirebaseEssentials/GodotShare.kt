/*
 * Exposes sharing and wallpaper actions to Godot. Text and images go out through a system chooser
 * with ACTION_SEND, with images sent as a FileProvider content URI. Setting a wallpaper checks
 * SET_WALLPAPER first. When that permission is missing, the path is parked in wallpaperPath and a
 * permission request is sent. onRequestPermissionResult, which must receive the result, then
 * applies the wallpaper or reports failure. Wallpaper outcomes reach Godot through
 * share_wallpaper_set with true or false.
 */
package com.talmetia.godotFirebaseEssentials

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class GodotShare internal constructor(private var godot: Godot) {

    companion object {
        /**
         * Carries a boxed Boolean, via javaObjectType, as the signal's single argument.
         */
        val wallpaperSetSignal = SignalInfo("share_wallpaper_set", Boolean::class.javaObjectType)
    }

    /**
     * The path waiting on the permission answer; it is set only when a request is sent and cleared
     * after each result.
     */
    private var wallpaperPath: String? = null
    private val SET_WALLPAPER_PERMISSION_CODE = 100

    init {
        Utils.logDebug("Share Module initialized!")
    }

    fun shareText(title: String, subject: String, text: String) {
        Utils.logDebug("shareText called")
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
        // Uses godot.startActivity, while sharePic starts the chooser on the activity directly.
        godot.startActivity(Intent.createChooser(sharingIntent, title))

    }

    fun sharePic(path: String, title: String, subject: String, text: String) {
        Utils.logDebug("sharePic called")
        val picFile = File(path)

        val picUri: Uri? = try {
            // The authority is the package name, so the provider has to be declared under it. A
            // file outside the provider's paths throws IllegalArgumentException, and the share is
            // dropped with a warning.
            FileProvider.getUriForFile(
                godot.requireContext(),
                godot.requireActivity().packageName,
                picFile
            )
        } catch (e: IllegalArgumentException) {
            Utils.logWarn("The selected file can't be shared: $path because: $e")
            return
        }

        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_SUBJECT, subject)
        share.putExtra(Intent.EXTRA_TEXT, text)
        share.putExtra(Intent.EXTRA_STREAM, picUri)
        // Lets the chosen app read the content URI without needing its own storage access.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        godot.requireActivity().startActivity(Intent.createChooser(share, title))
    }

    fun setPicWallpaper(path: String) {
        Utils.logDebug("shareSetPicWallpaper called")
        if (ContextCompat.checkSelfPermission(godot.requireActivity(), Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) setWallpaper(path)
        else {
            Utils.requestPermission(godot, Manifest.permission.SET_WALLPAPER, SET_WALLPAPER_PERMISSION_CODE)
            // Stored so onRequestPermissionResult can apply it once the user answers.
            wallpaperPath = path
        }
    }

    fun canSetPicWallpaper(): Boolean {
        return Utils.hasPermissionGranted(Manifest.permission.SET_WALLPAPER, godot)
    }

    fun onRequestPermissionResult(requestCode: Int, grantResults: IntArray?) {
        val path = wallpaperPath
        // A different request code, no pending path, or an empty or denied result emits false;
        // wallpaperPath is reset in every case.
        if (
            requestCode == SET_WALLPAPER_PERMISSION_CODE &&
            path != null && grantResults != null &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            setWallpaper(path)
        } else {
            GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, wallpaperSetSignal, false)
        }
        wallpaperPath = null
    }

    private fun setWallpaper(path: String) {
        // A missing file is reported as false without decoding anything.
        if (File(path).exists()) {
            val bitmap = BitmapFactory.decodeFile(path)
            val wpm = WallpaperManager.getInstance(godot.requireActivity())
            try {
                // An IOException from setBitmap is reported as false instead of propagating.
                wpm.setBitmap(bitmap)
                GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, wallpaperSetSignal, true)
            } catch (e: IOException) {
                Utils.logWarn(e.toString())
                GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, wallpaperSetSignal, false)
            }
        } else {
            Utils.logWarn("File not found: $path")
            GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, wallpaperSetSignal, false)
        }
    }
}
