package com.prilato.android.gamecenter.utility

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps a US ZIP code field in the form 12345 or 12345-6789: only digits are kept, at most nine,
 * and a dash goes after the fifth when more follow.
 */
class ZipCodeFormattingTextWatcher : TextWatcher {
    private var selfChange = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (selfChange) return
        val formatted = format(s.toString())
        if (formatted != s.toString()) {
            selfChange = true
            s.replace(0, s.length, formatted)
            selfChange = false
        }
    }

    companion object {
        fun format(text: String): String {
            val digits = text.filter { it in '0'..'9' }.take(9)
            return if (digits.length > 5) digits.substring(0, 5) + "-" + digits.substring(5) else digits
        }
    }
}
