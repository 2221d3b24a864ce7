/*
 * Snoozes the review prompt for a short fixed delay from now, replacing any stored next-prompt
 * time.
 */
package com.prilato.android.gamecenter.activity

import android.content.SharedPreferences

internal object SnoozeEditor : (SharedPreferences.Editor) -> Unit {
  override fun invoke(editor: SharedPreferences.Editor) {
    // Ask again in 6 hours
    editor.putLong("nextReviewPromptMillis", System.currentTimeMillis() + 21600000L)
  }
}
