package com.prilato.android.gamecenter.utility

import android.widget.Spinner

/**
 * Position 0 and -1 both count as no state chosen. A value not in the list leaves the selection
 * unchanged.
 */
var Spinner.stateAbbreviation: String?
    get() = selectedItemPosition.let { position -> if (position == 0 || position == -1) null else StateAdapter.stateAbbreviations[position] }
    set(value) {
        StateAdapter.stateAbbreviations.indexOf(value).let { position -> if (position != -1) setSelection(position) }
    }
