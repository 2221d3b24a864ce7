package com.prilato.android.gamecenter.activity

import android.content.SharedPreferences
import f.a.a.a.d.a

internal object NoThanksEditor : (SharedPreferences.Editor) -> Unit {
  override fun invoke(editor: SharedPreferences.Editor) {
    // Same value as RateAcceptedEditor, so declining and rating both stop prompts alike.
    editor.a("nextReviewPromptMillis", Long.MAX_VALUE)
  }
}
