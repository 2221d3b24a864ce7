/*
 * Shows a bottom sheet with a title, a body text and a close button, inflated with a dark theme.
 * Each text is taken from a string resource id argument when that id is non-zero, and otherwise
 * from a plain string argument. The view fields are filled by bindViews, which has to run before
 * they are dereferenced. onResume clears the sheet container's background so the themed layout
 * shows through.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.applyMarquee
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.wrapWithTheme
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MoreInfoFragment : BottomSheetDialogFragment() {
    companion object {
        const val ARG_TITLE_RESID = "titleResId"
        const val ARG_TEXT_RESID = "textResId"
        const val ARG_TITLE = "title"
        const val ARG_TEXT = "text"
    }

    // Views are bound by bindViews in onCreateView
    @BindView(layoutId = R.id.title)
    private var title: TextView? = null

    @BindView(layoutId = R.id.text)
    private var textContent: TextView? = null

    @BindView(layoutId = R.id.close)
    private var closeButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val themedInflater = inflater.wrapWithTheme(R.style.Theme_PrilaTo_Dark_ConvoReg)
        val view = themedInflater.inflate(R.layout.fragment_more_info, container, false) as ViewGroup
        bindViews(view, this)

        // Example: with no ARG_TITLE_RESID, getInt returns 0 and takeIf turns it into null, so the
        // ARG_TITLE string is used. If neither argument is set, the title is null.
        title!!.text = arguments?.getInt(ARG_TITLE_RESID, 0)?.takeIf {
            it != 0
        }?.let {
            getString(it)
        } ?: arguments?.getString(ARG_TITLE)

        title?.applyMarquee()
        textContent!!.text = arguments?.getInt(ARG_TEXT_RESID, 0)?.takeIf {
            it != 0
        }?.let {
            getString(it)
        } ?: arguments?.getString(ARG_TEXT)

        // The only explicit way out of the sheet in this code is dismiss().
        closeButton!!.setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Make the bottom sheet container transparent
        view?.parent?.let {
            if (it is View) {
                // 0 is the ARGB value for fully transparent.
                it.setBackgroundColor(0)
            }
        }
    }
}
