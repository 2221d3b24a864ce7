package com.prilato.android.gamecenter.activity

import com.prilato.android.gamecenter.R
import f.a.a.a.a.f_2

internal class RatePromptDialogBuilder(internal val activity: MainActivity)
  : ((f_2) -> Unit) {

  /**
   * Each listener keeps this builder to reach the activity's shared preferences when clicked.
   */
  override fun invoke(builder: f_2) {
    builder.f().a(R.string.rate, RateClickListener(this))
    builder.e().a(R.string.not_now, NotNowClickListener(this))
    builder.d().a(R.string.no_thanks, NoThanksClickListener(this))
  }
}
