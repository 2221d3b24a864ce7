/*
 * Shows the gift certificate the user redeemed during registration and lets them continue with it.
 * onCreateView fills the synopsis from the RentalStoredValueInfo passed in the arguments under
 * ARG_RSVI, and routes taps on links in the terms text back to onLinkClicked. Pressing continue
 * copies the certificate's code into the shared registrationInfo and then calls advance.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.api.retail.`object`.RentalStoredValueInfo
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod

import com.prilato.android.gamecenter.kext.fromHtml

class RegistrationGiftCertFragment : RegistrationFragment(), CustomLinkMovementMethod.OnLinkClickedListener {


    companion object {
        const val ARG_RSVI = "rentalStoredValueInfo"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is inflated and the fragment shows nothing.
        if (container == null)
            return null

        val view = inflater.inflate(R.layout.fragment_registration_gift_cert, container, false)
        val termsOfUse = view.findViewById(R.id.terms_of_use) as TextView
        val synopsis = view.findViewById(R.id.synopsis) as TextView
        val kontinue = view.findViewById(R.id.kontinue) as Button

        val termsMovementMethod = CustomLinkMovementMethod()
        termsMovementMethod.onLinkClickedListener = this
        termsOfUse.movementMethod = termsMovementMethod

        val rentalStoredValueInfo = arguments?.getParcelable<RentalStoredValueInfo>(ARG_RSVI)
        // When the argument is missing, the synopsis keeps its layout text and continuing stores a
        // null storedValueCode.
        rentalStoredValueInfo?.let {
            synopsis.text = (getString(R.string.youve_redeemed_a_cert_for_html, it.description, it.numberOfMonths)).fromHtml()
        }

        kontinue.setOnClickListener {
            // If registrationInfo is null the click does nothing, so the flow does not advance.
            registrationInfo?.let {
                it.storedValueCode = rentalStoredValueInfo?.code
                advance()
            }
        }

        return view
    }

    /**
     * Returns true only for the terms link, after opening the document screen; any other link
     * returns false and is not handled here.
     */
    override fun onLinkClicked(url: String): Boolean {

        when (url) {
            "gf_gc_terms_link" -> {
                activity?.startActivity(
                        Intent(activity!!, GfDocActivity::class.java).apply {
                            putExtra("docId", 4)
                        }
                )
                return true
            }
            else -> return false
        }

    }

    override val analyticsPath: String?
        get() = "/Registration/RedeemCert"

}
