package com.prilato.android.gamecenter.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.prilato.android.gamecenter.R

/**
 * Dialog for picking a whole number between the "min" and "max" arguments, starting at "value",
 * under "title". The pick goes to the parent fragment or else the activity, with "requestCode".
 */
class NumberPickerFragment : DialogFragment() {
    interface OnNumberPickedListener {
        fun onNumberPicked(requestCode: Int, value: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val picker = NumberPicker(requireContext()).apply {
            minValue = args.getInt("min", 0)
            maxValue = maxOf(minValue, args.getInt("max", minValue))
            value = args.getInt("value", minValue).coerceIn(minValue, maxValue)
        }
        return AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(picker)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val listener = parentFragment as? OnNumberPickedListener ?: activity as? OnNumberPickedListener
                    listener?.onNumberPicked(args.getInt("requestCode"), picker.value)
                }
                .create()
    }
}
