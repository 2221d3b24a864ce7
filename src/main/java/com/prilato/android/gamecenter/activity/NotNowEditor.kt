/*
 * Sets the next prompt time to a fixed interval after the current time, replacing any value
 * already stored.
 */
package com.prilato.android.gamecenter.activity

import android.content.SharedPreferences

internal object NotNowEditor : (SharedPreferences.Editor) -> Unit {
  override fun invoke(editor: SharedPreferences.Editor) {
    // Ask again in 7 days
    editor.putLong("nextReviewPromptMillis", System.currentTimeMillis() + 604800000L)
  }
}
