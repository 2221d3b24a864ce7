/*
 * Hosts a gift certificate redemption flow in one content container, swapping between a redeem
 * fragment and a completion fragment. The certificate code comes from the launching intent's URI
 * query parameter or, failing that, from a CertificatePlanOption extra, whose presence also turns
 * on auto-submission. The fragments call back into this activity: showCompleteFragment after
 * success, handleRedemptionError for errors resolved elsewhere, and the progress and error
 * interface methods. The Up button goes from any other fragment back to a fresh redeem fragment,
 * and closes the activity from the redeem step.
 */
package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.fragment.GiftCertCompleteFragment
import com.prilato.android.gamecenter.fragment.GiftCertRedeemFragment
import com.prilato.android.gamecenter.io.RetailRequest
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.runAnimation
import com.prilato.android.gamecenter.kext.setVisible

class GiftCertActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity, BaseActivity.SupportsProgressIndicator {

    @BindView(layoutId = R.id.content)
    private var container: View? = null

    @BindView(layoutId = R.id.progress_view)
    private var progressBar: View? = null

    /**
     * Lazy, so the intent is read once, on first use in onCreate. The URI parameter wins over the
     * extra, and the result is null when neither is present.
     */
    private val code by lazy {
        intent?.data?.getQueryParameter("gccode") ?: intent?.getParcelableExtra<CertificatePlanOption>(EXTRA_RSVI)?.code
    }

    /**
     * Each branch checks the current visibility, so a repeated call with the same value is
     * ignored.
     */
    override fun animateProgressIndicator(show: Boolean) {
        when {
            show && progressBar!!.visibility != View.VISIBLE ->
                progressBar.runAnimation(R.anim.fade_in, { it.visibility = View.VISIBLE })

            !show && progressBar!!.visibility == View.VISIBLE ->
                progressBar.runAnimation(R.anim.fade_out, null, { it.visibility = View.GONE })
        }
    }

    override fun hideErrorPane() {
        // This interface expects a Pane, but instead we will just display an alert
    }

    // these redemption errors are resolved through sign-in or membership registration
    fun handleRedemptionError(error: APIError?): Boolean = when(error?.code) {
        // Any other code, or a null error, returns false so the caller handles it.
        578,
        577 ->
            handleMembership(error!!)

        else -> false
    }

    private fun handleMembership(error: APIError): Boolean {
        // Serialising error.content to JSON and parsing it back turns the loosely typed content
        // into a CertificatePlanOption.
        val info = RetailRequest.gson.fromJson(RetailRequest.gson.toJson(error.content), CertificatePlanOption::class.java)

        when {
            // Order matters: the reactivation check is only reached for authenticated sessions.
            !session.isAuthenticated ->
                startActivity(Intent(this, SignInActivity::class.java).apply { putExtra(EXTRA_RSVI, info) })

            session.canReactivate ->
                startActivity(Intent(this, RegReacActivity::class.java).apply { putExtra("rsvi", info) })

            else ->
                startActivity(Intent(this, RegRenterActivity::class.java).apply { putExtra("rsvi", info) })
        }

        // Closes this screen after starting the redirect. Returning true tells the caller the
        // error is handled.
        finish()

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gift_cert)
        bindViews(this)

        // Starting as GONE lets the first animateProgressIndicator(true) pass its visibility check
        // and fade in.
        progressBar!!.visibility = View.GONE

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // When the activity is recreated, the fragment manager has already restored a fragment, so
        // it is not replaced.
        if (supportFragmentManager.findFragmentById(R.id.content) == null)
            runTransaction {
                replace(R.id.content, GiftCertRedeemFragment().apply {
                    arguments = bundle {
                        put("code", code)
                        // True only when launched with the plan option extra, not for a URI code.
                        put("autoSubmit", intent?.hasExtra(EXTRA_RSVI) ?: false)
                    }
                })
            }
    }

    fun showCompleteFragment(rsvi: CertificatePlanOption, nextBillingDate: DateTime) = runTransaction {
        replace(R.id.content, GiftCertCompleteFragment().apply {
            arguments = bundle {
                put("storeValue", rsvi)
                put("nextBillDate", nextBillingDate)
            }
        })
    }

    fun showRedeemFragment() = runTransaction {
        // No arguments, so this redeem fragment gets no code or autoSubmit flag.
        replace(R.id.content, GiftCertRedeemFragment())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {

                if (supportFragmentManager.findFragmentById(R.id.content) !is GiftCertRedeemFragment)
                    showRedeemFragment()
                else
                    finish()

                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Switches visibility immediately, without the fades used by animateProgressIndicator.
     */
    override fun toggleProgressIndicator(show: Boolean) = progressBar!!.setVisible(show)

    /**
     * These overloads format their text and pass it to showErrorMessage(message).
     */
    override fun showErrorMessage(stringResId: Int, vararg args: Any) = showErrorMessage(getString(stringResId, *args))

    override fun showErrorMessage(stringResId: Int) = showErrorMessage(getString(stringResId))

    override fun showErrorMessage(format: String, vararg args: Any) = showErrorMessage(message = String.format(format, *args))

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    companion object {
        /**
         * Intent extra key, read for the code in onCreate and passed on to SignInActivity.
         */
        const val EXTRA_RSVI = "rentalStoredValueInfo"
    }
}
