package com.prilato.android.gamecenter.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Offers a list of options (ARG_TITLES, with their ids in ARG_IDS) and reports the picked option's
 * id to the host activity's OnOptionSelectedListener. Hosts pass it on to their content fragment;
 * a form may use an id of -1 for "enter a new one".
 */
class SelectOptionFragment : DialogFragment() {
    companion object {
        const val ARG_TITLE = "ARG_TITLE"
        const val ARG_TITLES = "ARG_TITLES"
        const val ARG_IDS = "ARG_IDS"
    }

    interface OnOptionSelectedListener {
        fun onOptionSelected(id: Long)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val titles = arguments?.getStringArray(ARG_TITLES) ?: emptyArray()
        val ids = arguments?.getLongArray(ARG_IDS) ?: LongArray(0)
        return AlertDialog.Builder(requireActivity())
            .setTitle(arguments?.getString(ARG_TITLE))
            .setItems(titles) { _, which ->
                ids.getOrNull(which)?.let { (activity as? OnOptionSelectedListener)?.onOptionSelected(it) }
            }
            .create()
    }
}
