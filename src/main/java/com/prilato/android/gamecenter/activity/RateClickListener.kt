/*
 * Handles the rate button: it records acceptance in preferences, then opens the store listing,
 * first through a market URI and then through the web URL if no activity handles it.
 */
package com.prilato.android.gamecenter.activity

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import androidx.core.net.toUri
import androidx.core.content.edit

internal class RateClickListener(private val prompt: RatePromptDialogBuilder)
  : ((DialogInterface, Int) -> Unit) {

  override fun invoke(dialog: DialogInterface, which: Int) {
    // Written before either launch, so the stored time is set even if a startActivity call throws.
    prompt.activity.sharedPrefs.edit(action = RateAcceptedEditor)

    // Fall back to the web store page when no market app is installed
    try {
      prompt.activity.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=com.prilato.android.gamecenter".toUri()))
    } catch (e: ActivityNotFoundException) {
      prompt.activity.startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.prilato.android.gamecenter".toUri()))
    }
  }
}
