/*
 * Runs the Play in-app review in two asynchronous steps that share the reviewInfo field.
 * preloadFlow requests a ReviewInfo and stores it, and showReview launches the review with it,
 * then clears it once the flow finishes. canReview reports whether a stored ReviewInfo is waiting,
 * so each review needs a fresh preload. Outcomes reach scripts as signals emitted under the
 * plugin's TAG.
 */
package com.talmetia.godotFirebaseEssentials

import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.talmetia.godotFirebaseEssentials.Utils.Companion.logDebug
import com.talmetia.godotFirebaseEssentials.Utils.Companion.logWarn

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class GodotInAppReview(private val godot: Godot) {
	companion object {
		/**
		 * javaObjectType yields the boxed Boolean and Integer classes, which match the boxed
		 * values passed to emitSignal.
		 */
		val reviewInfoLoadStatus =
			SignalInfo("inapp_review_review_info_load_status", Boolean::class.javaObjectType)
		val reviewInfoLoadFailed =
			SignalInfo("inapp_review_review_info_load_failed", Int::class.javaObjectType)
		val reviewInfoShowStatus =
			SignalInfo("inapp_review_shown_status", Boolean::class.javaObjectType)
	}
	/**
	 * Null until a preload succeeds, and set back to null when a launched flow completes.
	 */
	private var reviewInfo: ReviewInfo? = null

	// Debuggable builds use the fake ReviewManager, release builds the real one
	private var reviewManager: ReviewManager =
		if (Utils.isDebuggable(godot.requireContext())) FakeReviewManager(godot.requireContext())
		else ReviewManagerFactory.create(godot.requireContext())

	fun preloadFlow() {
		// The request runs asynchronously, and this method returns before the listener fires.
		val request = reviewManager.requestReviewFlow()
		request.addOnCompleteListener { task ->
			if (task.isSuccessful) {
				reviewInfo = task.result
				GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, reviewInfoLoadStatus, true)
				logDebug("InApp Review review info loaded!")
			}
			else {
				// There was some problem, log and report the error code.
				val errorResult = task.exception
				// Failures that are not a ReviewException, including a missing exception, are
				// reported with the fixed code 9999, so the failure signal always carries an Int.
				val errorCode = if (errorResult is ReviewException) errorResult.errorCode
				else 9999
				logWarn("ReviewInfo failed to load with error code ${errorCode}")
				GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, reviewInfoLoadFailed, errorCode)
			}
		}
	}

	fun showReview() {
		// With no stored ReviewInfo, this method does nothing and emits nothing, so calling it
		// before a successful preload is silent.
		if (reviewInfo != null) {
			// This signal is emitted before the launch call, so it does not confirm that a review
			// dialog actually appeared.
			GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, reviewInfoShowStatus, true)
			val flow = reviewManager.launchReviewFlow(godot.requireActivity(), reviewInfo!!)
			flow.addOnCompleteListener { _ ->
				// The flow has finished. No matter the result, we continue our app flow.
				logDebug("InApp Review modal closed!")

				// Done with this ReviewInfo instance, make sure nobody else calls
				// launchReviewFlow()
				reviewInfo = null
				// Both statuses drop to false whatever the flow's result, telling scripts that
				// another preload is needed before the next review.
				GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, reviewInfoLoadStatus, false)
				GodotPlugin.emitSignal(godot, GodotFirebaseEssentials.TAG, reviewInfoShowStatus, false)
			}
		}
	}

	fun canReview() : Boolean {
		return (reviewInfo != null)
	}
}
