/*
 * Hosts a single fragment, under a collapsing toolbar layout, whose class name and arguments
 * arrive as intent extras. onCreate sets the layout, binds views, installs the toolbar with an up
 * button and then adds the fragment to the content container. Every error-message overload reduces
 * to one string, which is shown through showGenericAlert against the bound content view.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.runTransactionIfMissing
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews

open class CollapsingAppCompatActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity {
    // Injected by the view binder from the layout
    @BindView(layoutId = R.id.content)
    private val content: View? = null

    /**
     * Subclasses may override this to supply their own fragment. The default throws when the
     * class-name extra is absent, so launching without it fails inside onCreate.
     */
    protected open fun createFragment(): Fragment {
        val fragmentName = intent?.getStringExtra(EXTRA_FRAGMENT_CLASS)
                ?: throw RuntimeException("Missing fragment name")
        return Fragment.instantiate(this, fragmentName, intent?.getBundleExtra(EXTRA_ARGS))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_collapsing_ab)
        // Runs after setContentView, so the annotated content field is filled from the inflated
        // layout.
        bindViews(this)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        // The add goes through runTransactionIfMissing, keyed on the content container id.
        // createFragment is called here only when that helper runs the block.
        runTransactionIfMissing(R.id.content) {
            add(R.id.content, createFragment())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Errors appear as alerts rather than as a pane, so there is nothing to hide.
     */
    override fun hideErrorPane() {
        // nop
    }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) {
        // The resource and format overloads first build the final text, then fall through to the
        // String? overload.
        showErrorMessage(getString(stringResId, *args))
    }

    override fun showErrorMessage(stringResId: Int) {
        showErrorMessage(getString(stringResId))
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        showErrorMessage(message = String.format(format, *args))
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(content, message)
    }

    companion object {
        const val EXTRA_FRAGMENT_CLASS = "fragmentClass"
        const val EXTRA_ARGS = "args"
    }
}
