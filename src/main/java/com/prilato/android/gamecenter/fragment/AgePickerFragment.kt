/*
 * Shows a dialog where the user enters a positive whole number, checks it with a regex
 * FormValidator, and hands the parsed value to the host activity if it implements
 * OnAgePickedListener. onCreateView builds the validator and wires the button, and onResume and
 * onPause start and stop its monitoring.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.utility.FormValidator

/**
 * Dialog fragment for picking a number (in years).
 */
class AgePickerFragment: DialogFragment() {
    interface OnAgePickedListener {
        fun onAgePicked(age: Int)
    }

    private var formValidator = FormValidator()

    private var ageField: EditText? = null
    private var confirmButton: Button? = null

    private fun validateAndSubmit() {
        val validated = formValidator.validate()
        if (validated.success()) {
            val ageString = ageField!!.text?.toString()
            // The regex passes only digits, but a number too large for Int makes toIntOrNull
            // return null, so 0 is sent.
            val age = ageString?.toIntOrNull() ?: 0
            (activity as? OnAgePickedListener)?.onAgePicked(age)
            dismiss()
        } else {
            // On failure, focus moves to the view of the first invalid entry.
            validated.firstInvalidSnapshot()?.view?.requestFocus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_age_picker, container, false)
        ageField = rootView.findViewById(R.id.age_field)
        formValidator = FormValidator()
        // The pattern accepts 42 but rejects 0, 007 and empty input.
        formValidator.newRegexValidator(ageField!!, R.string.enter_valid_number, "^[1-9][0-9]*$")
        confirmButton = rootView.findViewById(R.id.confirm_button)
        confirmButton!!.setOnClickListener { _ ->
            validateAndSubmit()
        }
        return rootView
    }

    override fun onPause() {
        super.onPause()
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
