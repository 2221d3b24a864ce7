/*
 * Shows a sale screen for a sale type taken from the launching intent, closing at once if no type
 * can be found. Otherwise it inflates the layout, binds views, adds an up button to the toolbar
 * and puts a SaleFragment carrying that type into the content container. Every showErrorMessage
 * overload turns its input into one string and passes it to showGenericAlert with the bound
 * content view.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.SaleFragment
import com.prilato.android.gamecenter.kext.runTransactionIfMissing
import com.prilato.android.gamecenter.kext.showGenericAlert

import androidx.core.net.toUri
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

class SaleActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity {

    @BindView(layoutId = R.id.content)
    private var content: View? = null

    // Taken from the last path segment of the object URI, falling back to the sale type extra
    private val saleType: String? by lazy { intent.getStringExtra("objectUri")
            ?.let { it.toUri()?.lastPathSegment }
            ?: intent?.getStringExtra(EXTRA_SALE_TYPE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check comes before setContentView, so nothing is inflated when the type is missing;
        // the return is needed because finish() does not end onCreate.
        if (saleType == null) {
            Log.e(LOG_TAG, "Error - missing sale type")
            finish()
            return
        }

        Log.d(LOG_TAG, "Sale type: $saleType")

        setContentView(R.layout.activity_sale)
        // Runs after setContentView, so the inflated views exist when content is bound for later
        // error alerts.
        bindViews(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        runTransactionIfMissing(R.id.content) {
            val fragment = SaleFragment()
            // The fragment gets the resolved type under the same EXTRA_SALE_TYPE key that callers
            // use on the intent.
            fragment.arguments = bundle {
                this.put(EXTRA_SALE_TYPE, saleType)
            }
            add(R.id.content, fragment)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                // The up arrow finishes this activity rather than starting a parent screen.
                android.R.id.home -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) =
            showErrorMessage(message = getString(stringResId, *args))

    override fun showErrorMessage(stringResId: Int) =
            showErrorMessage(message = getString(stringResId))

    /**
     * String.format uses the default locale, so format "%d left" with args 3 gives "3 left".
     */
    override fun showErrorMessage(format: String, vararg args: Any) =
            showErrorMessage(message = String.format(format, *args))

    override fun showErrorMessage(message: String?) {
        showGenericAlert(content, message)
    }

    /**
     * Left empty, so error alerts are never hidden from here.
     */
    override fun hideErrorPane() {

    }

    companion object {
        /**
         * Resolves to "SaleActivity".
         */
        private val LOG_TAG = SaleActivity::class.java.simpleName

        const val EXTRA_SALE_TYPE = "saleType"
    }
}
