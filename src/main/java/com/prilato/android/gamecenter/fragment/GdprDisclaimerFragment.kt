/*
 * Shows a consent screen whose close button stays disabled until the agree checkbox is ticked.
 * onCreateView binds the views, wires the listeners and runs syncButtonState once, so the button's
 * enabled state always follows the checkbox. Pressing close stores the agreed flag in shared
 * preferences, starts MainActivity and finishes the host activity. The terms link opens
 * GfDocActivity with a docId extra of 5.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.activity.MainActivity

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews

class GdprDisclaimerFragment : BaseFragment() {

    @BindView(layoutId = R.id.close)
    private var closeButton : Button? = null

    @BindView(layoutId = R.id.agree)
    private var checkbox : CheckBox? = null

    private fun launchApp() {
        // The flag is written before leaving, so the stored agreement exists once MainActivity
        // starts; apply saves it in the background.
        sharedPrefs.edit().putBoolean("gdprDisclaimer.agreed", true).apply()

        activity?.startActivity(Intent(this.activity!!, MainActivity::class.java))
        // Finishing the host means pressing back from MainActivity does not return to this screen.
        activity?.finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view; a null
        // container throws here.
        val rootView = inflater.inflate(R.layout.fragment_gdpr_disclaimer, container!!, false)
        // Must run before the listeners below, because closeButton and checkbox stay null until
        // bound.
        bindViews(rootView, this)

        rootView.findViewById<View>(R.id.terms_of_service)
                .setOnClickListener {
                    activity?.startActivity(Intent(activity!!, GfDocActivity::class.java)
                        .putExtra("docId", 5)
                    )
                }

        closeButton!!.setOnClickListener {
            launchApp()
        }

        checkbox!!.setOnCheckedChangeListener { button, isChecked ->
            syncButtonState()
        }

        // The checked listener only fires on changes, so this initial call disables the button
        // while the box starts unchecked.
        syncButtonState()

        return rootView
    }

    private fun syncButtonState() {

        closeButton!!.isEnabled = checkbox!!.isChecked
    }

    override val analyticsPath: String?
        get() {

            return "/GdprDisclaimer"
        }
}
