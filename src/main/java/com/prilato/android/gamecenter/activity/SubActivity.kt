/*
 * Hosts one fragment in R.id.content under a toolbar whose home button finishes the activity. On
 * first creation the fragment comes from createFragment, which instantiates the class named in the
 * fragmentClass extra with the args bundle. navigate later replaces it, by default adding an entry
 * to the back stack, and dismiss pops that stack or finishes once it is empty. All error-message
 * overloads end in one alert shown against the bound container view.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.runTransactionIfMissing
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews

/**
 * An activity with a toolbar. Loads a launcher fragment passed in through the
 * fragmentClass extra.
 */
open class SubActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity, BaseActivity.DismissableActivity, BaseActivity.NavigableActivity {

    @BindView(layoutId = R.id.container)
    private val container: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub)
        // bindViews runs after setContentView so the container field can be filled from the
        // inflated layout.
        bindViews(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.also { supportActionBar ->
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setHomeButtonEnabled(true)
        }

        // if the fragment is already being managed, we don't need to do anything.
        runTransactionIfMissing(R.id.content) {
            add(R.id.content, createFragment())
        }
    }

    override fun onOptionsItemSelected(item : MenuItem): Boolean =
            if (item.itemId == android.R.id.home) {
                finish()
                true
            } else {
                // Returning false for other items leaves them to be handled elsewhere.
                false
            }

    override fun navigate(fragmentClass: Class<out Fragment>, bundle: Bundle?, tag : String?) {
        navigate(fragmentClass, bundle, tag, true)
    }

    /**
     * Clears the error pane, then swaps whatever is in R.id.content using fades in both
     * directions; with addToBackstack false, dismiss cannot return to the replaced fragment.
     */
    override fun navigate(fragmentClass: Class<out Fragment>, bundle: Bundle?, tag: String?, addToBackstack : Boolean) {
        hideErrorPane()
        runTransaction {
            val fragment = Fragment.instantiate(this@SubActivity, fragmentClass.name).also { fragment ->
                fragment.arguments = bundle
            }
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            replace(R.id.content, fragment, tag)
            if (addToBackstack) addToBackStack(null)
        }
    }

    override fun dismiss() {
        hideErrorPane()
        with (supportFragmentManager) {
            // With an empty back stack there is nothing to pop, so dismissing finishes the
            // activity; otherwise the pop runs at once so the previous fragment is back before
            // this returns.
            if (backStackEntryCount < 1) {
                finish()
            } else {
                popBackStack()
                executePendingTransactions()
            }
        }
    }

    override fun showErrorMessage(@StringRes stringResId: Int, vararg args: Any) {
        showErrorMessage(getString(stringResId, *args))
    }

    override fun showErrorMessage(@StringRes stringResId: Int) {
        showErrorMessage(getString(stringResId))
    }

    override fun hideErrorPane() {
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        val message = String.format(format, *args)
        // The cast to String? makes the call pick the single-message overload instead of this
        // vararg one.
        showErrorMessage(message as String?)
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    protected open fun createFragment() : Fragment {
        // A missing class-name extra throws, failing the first onCreate; a missing args extra
        // leaves the fragment with null arguments.
        val fragmentClassName = intent?.getStringExtra(EXTRA_FRAGMENT_CLASS_NAME)
                                            ?: throw RuntimeException("Missing fragment name")
        return Fragment.instantiate(this, fragmentClassName,intent?.getBundleExtra(EXTRA_FRAGMENT_ARGS))
    }

    companion object {
        const val EXTRA_FRAGMENT_ARGS = "args"
        const val EXTRA_FRAGMENT_CLASS_NAME = "fragmentClass"
    }
}
