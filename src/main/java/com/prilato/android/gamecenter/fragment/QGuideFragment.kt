package com.prilato.android.gamecenter.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.R

/**
 * The guide to the rental queue, shown once to accounts with the queue walkthrough on; closing it
 * with "Got it" keeps it from showing again (Preferences.Q_HIDE_GUIDE).
 */
class QGuideFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.q_guide_title)
                    .setMessage(R.string.q_guide_text)
                    .setNegativeButton(R.string.later, null)
                    .setPositiveButton(R.string.got_it) { _, _ ->
                        Preferences.sharedPrefs.edit { putBoolean(Preferences.Q_HIDE_GUIDE, true) }
                    }
                    .create()
}
