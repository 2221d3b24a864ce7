/*
 * Shows a single-choice list dialog whose title, items and initial selection come from the
 * fragment arguments. Each Item is Parcelable so the list can travel in the arguments Bundle.
 * Tapping a row only records its index. Pressing OK passes the chosen Item and its index to the
 * host activity, but only if that activity implements OnItemSelectedListener. The current index is
 * saved in onSaveInstanceState and, when the dialog is recreated, read back so it overrides the
 * value from the arguments.
 */
package com.prilato.android.gamecenter.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.prilato.android.gamecenter.R

class ItemSelectionFragment : DialogFragment() {
    companion object {
        const val ARG_TAG = "ARG_TAG"
        const val ARG_TITLE = "ARG_TITLE"
        const val ARG_ITEMS = "ARG_ITEMS"
        const val ARG_SELECTED_INDEX = "ARG_SELECTED_INDEX"
    }

    class Item(val title: String?, val intValue: Int = 0, val stringValue: String? = null) : Parcelable {
        /**
         * Reads fields in the same order writeToParcel writes them (title, intValue, stringValue),
         * so the two must be changed together.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeInt(intValue)
            dest.writeString(stringValue)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Item> {
                override fun createFromParcel(source: Parcel): Item? {
                    return Item(source)
                }

                override fun newArray(size: Int): Array<Item?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(fragment: ItemSelectionFragment, item: Item, index: Int)
    }

    private val items = ArrayList<Item>()
    private var title: String? = null
    /**
     * The index of the checked row, set from the arguments, then from saved state, then by each
     * tap; -1 means no row is checked.
     */
    private var selectedIndex: Int = 0
    var dialogTag: String? = null
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            dialogTag = it.getString(ARG_TAG)
            title = it.getString(ARG_TITLE)
            it.getParcelableArrayList<Item>(ARG_ITEMS)?.let { list ->
                items.addAll(list)
            }
            // Defaults to -1 when no index was passed, so no row starts checked and OK does
            // nothing until the user picks a row.
            selectedIndex = it.getInt(ARG_SELECTED_INDEX, -1)
        }

        savedInstanceState?.let {
            // Falls back to the argument value when nothing was saved, so a value saved before
            // recreation wins over the argument.
            selectedIndex = it.getInt(ARG_SELECTED_INDEX, selectedIndex)
        }

        val dialog = AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setPositiveButton(R.string.ok) { _, _ ->
                val listener = activity as? OnItemSelectedListener
                // If the host activity does not implement the listener, OK just closes the dialog
                // without reporting anything.
                if (null != listener) {
                    // getOrNull guards against -1 or an index beyond the list, for example when no
                    // row was chosen.
                    val item = items.getOrNull(selectedIndex)
                    if (item != null) {
                        listener.onItemSelected(this, item, selectedIndex)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setSingleChoiceItems(
                items.map { it.title }.toTypedArray(), selectedIndex
            ) { _: DialogInterface, which: Int ->
                selectedIndex = which
            }
            .create()
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_SELECTED_INDEX, selectedIndex)
    }
}
