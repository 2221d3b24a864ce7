package com.prilato.android.gamecenter.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.R

/**
 * Asks whether games added to the queue should be followed from now on (argument "productId":
 * the game just added). Yes turns auto-follow on and follows that game through the activity;
 * no puts the next prompt off for a week.
 */
class AutoFollowPromptFragment : DialogFragment() {
    interface OnAutoFollowListener {
        fun onAutoFollowEnabled(productId: Long)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val productId = requireArguments().getLong("productId")
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.auto_follow_title)
                .setMessage(R.string.auto_follow_text)
                .setNegativeButton(R.string.no_thanks) { _, _ ->
                    Preferences.sharedPrefs.edit {
                        putLong(Preferences.AUTOFOLLOW_NEXT_PROMPT_MS, System.currentTimeMillis() + NEXT_PROMPT_DELAY_MS)
                    }
                }
                .setPositiveButton(R.string.follow) { _, _ ->
                    Preferences.sharedPrefs.edit { putBoolean(Preferences.AUTOFOLLOW_ENABLED, true) }
                    (activity as? OnAutoFollowListener)?.onAutoFollowEnabled(productId)
                }
                .create()
    }

    companion object {
        private const val NEXT_PROMPT_DELAY_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
