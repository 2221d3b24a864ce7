package com.prilato.android.gamecenter.activity

import android.content.SharedPreferences
import f.a.a.a.d.a

internal object NotNowEditor : (SharedPreferences.Editor) -> Unit {
  override fun invoke(editor: SharedPreferences.Editor) {
    // Ask again in 7 days
    editor.a("nextReviewPromptMillis", System.currentTimeMillis() + 604800000L)
  }
}
