/*
 * Static helpers for the plugin: log wrappers, copying a Godot Dictionary into an Android Bundle,
 * a debuggable-build check, and permission checks and requests through the Godot activity.
 * putAllInDict hands each entry to putGodotValue, which picks a Bundle setter from the value's
 * runtime type. Both permission helpers rely on getManifestPermissions. It in turn calls
 * getPackageInfoCompat to pick the package-manager overload for the running Android version.
 */
package com.talmetia.godotFirebaseEssentials

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot

class Utils {
    companion object {
        /**
         * message must be non-null, because the !! throws otherwise.
         */
        fun logDebug(message: String?) {
            Log.d(GodotFirebaseEssentials.TAG, message!!)
        }

        fun logWarn(message: String?) {
            // Same null precondition as logDebug, logged at warning level.
            Log.w(GodotFirebaseEssentials.TAG, message!!)
        }

        /**
         * Iterates over [keyValues] and puts the values in the given [bundle].
         */
        fun putAllInDict(bundle: Bundle, keyValues: Dictionary) {
            // Every key is copied; a key already present in the bundle is overwritten, and an
            // entry with a null value leaves the bundle as it was.
            val keys = keyValues.get_keys()
            for (key in keys) {
                val value = keyValues[key]
                putGodotValue(bundle, key, value)
            }
        }

        /**
         * Put godot's variant in a [Bundle] instance with the given [key].
         */
        private fun putGodotValue(bundle: Bundle, key: String, value: Any?) {
            // Int is widened to Long, e.g. 5 is stored as 5L, and Long is kept, so readers must use
            // getLong. A null value leaves the key absent.
            when (value) {
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value)
                null -> {
                } // no value, do nothing
                else ->
                    // Unknown value, default to string
                    bundle.putString(key, value.toString())
            }
        }

        fun isDebuggable(context: Context): Boolean {
            // Infix and binds tighter than !=, so this tests whether the FLAG_DEBUGGABLE bit is
            // set in the flags.
            return 0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        }

        /**
         * Returns true only when pName is listed among the permissions the app's manifest
         * requests; it does not check whether the user granted it at run time.
         * NameNotFoundException gives false.
         */
        fun hasPermissionGranted(pName: String, godot: Godot): Boolean {
            var granted = false

            try {
                val activity: Activity = godot.requireActivity()

                val requestedPermissions = getManifestPermissions(activity)
                for (permissions in requestedPermissions) {
                    if (pName == permissions) {
                        granted = true
                        break
                    }
                }
            }
            catch (e: PackageManager.NameNotFoundException) {
                return false
            }

            return granted
        }

        fun requestPermission(godot: Godot, pName: String, code: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below M nothing is requested, since permissions there are granted at install
                // time.
                godot.requireActivity().requestPermissions(arrayOf(pName), code)
            }
        }

        private fun getManifestPermissions(activity: Activity): Array<String> {
            val packageName = activity.packageName
            val pi: PackageInfo = getPackageInfoCompat(activity, packageName, PackageManager.GET_PERMISSIONS)
            // requestedPermissions is null when the manifest requests no permissions. It is mapped
            // to an empty array so the caller's loop finds nothing.
            return pi.requestedPermissions ?: arrayOf()
        }

        private fun getPackageInfoCompat(activity: Activity, packageName: String, flags: Int): PackageInfo {
            val packageManager = activity.packageManager
            // From Android 13 on, the PackageInfoFlags overload is used, because the int-flag form
            // is deprecated there.
            return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()) )
            else packageManager.getPackageInfo(packageName, flags)
        }
    }
}
