/*
 * Lets a Spinner be read and set by postal code. StateAdapter shows a placeholder and then 51
 * names, and the extension property maps the selected position to the code at the same index of
 * stateAbbreviations. The two lists are linked only by position, so after the placeholder they
 * must stay in the same order.
 */
package com.prilato.android.gamecenter.utility

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.prilato.android.gamecenter.R

var Spinner.stateAbbreviation: String?
    get() = selectedItemPosition.let { position -> if (position == 0 || position == -1) null else StateAdapter.stateAbbreviations[position] }
    set(value) {
        // For null or an unknown code, indexOf returns -1 and the selection is left unchanged; ""
        // matches position 0 and selects the placeholder.
        StateAdapter.stateAbbreviations.indexOf(value).let { position -> if (position != -1) setSelection(position) }
    }

/**
 * Spinner adapter of the US states (and DC) by name. Position 0 is the "choose a state"
 * placeholder; [stateAbbreviations] holds the postal code of each position.
 */
class StateAdapter(context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
        listOf(context.getString(R.string.choose_state)) + stateNames) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    companion object {
        /** Postal code at each adapter position; position 0, the placeholder, has none. */
        val stateAbbreviations: List<String> = listOf("",
                "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL",
                "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE",
                "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD",
                "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY")

        private val stateNames = listOf(
                "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
                "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho",
                "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine",
                "Maryland", "Massachusetts", "Michigan", "Minnesota", "Mississippi", "Missouri",
                "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico",
                "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon",
                "Pennsylvania", "Rhode Island", "South Carolina", "South Dakota", "Tennessee",
                "Texas", "Utah", "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin",
                "Wyoming")
    }
}
