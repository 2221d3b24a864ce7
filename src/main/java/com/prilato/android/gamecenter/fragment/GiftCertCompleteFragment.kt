/*
 * Shows the confirmation after a gift certificate is redeemed, filling its text views from the
 * session account and from fragment arguments. The caller supplies a CertificatePlanOption and a
 * DateTime as parcelables under the companion keys. Any missing account, plan or date leaves the
 * matching views with their layout text. The redeem-another button asks a GiftCertActivity host to
 * show the redeem fragment and does nothing under any other host.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GiftCertActivity
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.utility.DateTime

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews

class GiftCertCompleteFragment : BaseFragment() {

    @BindView(layoutId = R.id.full_name)
    private var nameText: TextView? = null;

    @BindView(layoutId = R.id.email_address)
    private var emailText: TextView? = null;

    @BindView(layoutId = R.id.sub_plan)
    private var subPlan: TextView? = null;

    @BindView(layoutId = R.id.next_bill_period)
    private var nextBillingPeriod: TextView? = null;

    @BindView(layoutId = R.id.cert_length)
    private var certPeriodLength: TextView? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        // Sets the screen title when the fragment is created, before its view exists.
        setTitle(R.string.gift_certificate_redeemed);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Without a container no view is built, so none of the fields below are bound or filled.
        if (container == null)
            return null;

        val rootView = inflater.inflate(R.layout.fragment_gift_cert_complete, container, false);

        // The bound fields are null until this runs, so the non-null assertions below depend on
        // it.
        bindViews(rootView, this);

        (rootView.findViewById<View>(R.id.redeem_another) as Button).setOnClickListener { view -> (activity as? GiftCertActivity)?.showRedeemFragment() }

        // With no account in the session, the name and email views keep their layout text.
        val profileDetails = session.account
        if (profileDetails != null) {
            nameText!!.text = getString(R.string.gift_cert_name_f, profileDetails.firstName, profileDetails.lastName);
            emailText!!.text = profileDetails.emailAddress;
        }

        arguments?.let { args ->

            val planOption: CertificatePlanOption? = args.getParcelable(ARG_REDEEM_STORED_VALUE);
            if (planOption != null) {
                // The month count is formatted through x_months_d, so a plan with 12 months fills
                // that string with 12.
                certPeriodLength!!.text = getString(R.string.x_months_d, planOption.numberOfMonths);
                subPlan!!.text = planOption.description;
            }

            val nextBillDate: DateTime? = args.getParcelable(ARG_REDEEM_NEXT_BILL_DATE);
            if (nextBillDate != null) {
                // The M/d/yyyy pattern leaves out leading zeros on month and day and prints a
                // four-digit year.
                nextBillingPeriod!!.text = nextBillDate.toString("M/d/yyyy");
            }
        }

        return rootView;
    }

    companion object {

        /**
         * Argument keys; callers must use these exact strings when they build the arguments
         * bundle.
         */
        const val ARG_REDEEM_NEXT_BILL_DATE = "nextBillDate";
        const val ARG_REDEEM_STORED_VALUE = "storeValue";
    };
}
