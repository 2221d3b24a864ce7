/*
 * Runs when the user chooses to rate, and stores Long.MAX_VALUE exactly as declining does.
 */
package com.prilato.android.gamecenter.activity

import android.content.SharedPreferences

internal object RateAcceptedEditor : (SharedPreferences.Editor) -> Unit {
  override fun invoke(editor: SharedPreferences.Editor) {
    editor.putLong("nextReviewPromptMillis", Long.MAX_VALUE)
  }
}
