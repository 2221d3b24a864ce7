/*
 * Adds rate, not-now and no-thanks buttons to an alert dialog builder; each listener gets this
 * object so it can reach the activity's preferences and startActivity.
 */
package com.prilato.android.gamecenter.activity

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.AlertDialogBuilder

internal class RatePromptDialogBuilder(internal val activity: MainActivity)
  : ((AlertDialogBuilder) -> Unit) {

  override fun invoke(builder: AlertDialogBuilder) {
    builder.positiveButton.set(R.string.rate, RateClickListener(this))
    builder.neutralButton.set(R.string.not_now, NotNowClickListener(this))
    builder.negativeButton.set(R.string.no_thanks, NoThanksClickListener(this))
  }
}
