/*
 * Stores the largest long as the next prompt time, a value System.currentTimeMillis never reaches.
 */
package com.prilato.android.gamecenter.activity

import android.content.SharedPreferences

internal object NoThanksEditor : (SharedPreferences.Editor) -> Unit {
  override fun invoke(editor: SharedPreferences.Editor) {
    editor.putLong("nextReviewPromptMillis", Long.MAX_VALUE)
  }
}
