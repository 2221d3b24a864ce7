/*
 * Handles the neutral button: inside a shared preferences edit block, which applies the change
 * asynchronously, it runs NotNowEditor to defer the prompt.
 */
package com.prilato.android.gamecenter.activity

import android.content.DialogInterface
import androidx.core.content.edit

internal class NotNowClickListener(private val prompt : RatePromptDialogBuilder)
  : ((DialogInterface, Int) -> Unit) {
  override fun invoke(dialog: DialogInterface, which: Int) {
    prompt.activity.sharedPrefs.edit(action = NotNowEditor)
  }
}
