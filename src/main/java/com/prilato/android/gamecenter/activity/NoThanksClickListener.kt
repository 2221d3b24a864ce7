package com.prilato.android.gamecenter.activity

import android.content.DialogInterface
import f.a.a.a.d.a

internal class NoThanksClickListener(private val prompt: RatePromptDialogBuilder)
  : ((DialogInterface, Int) -> Unit) {

  /**
   * Ignores the dialog and the button index; only saves the permanent opt-out.
   */
  override fun invoke(dialog: DialogInterface, which: Int) {
    prompt.activity.sharedPrefs.a(NoThanksEditor)
  }
}
