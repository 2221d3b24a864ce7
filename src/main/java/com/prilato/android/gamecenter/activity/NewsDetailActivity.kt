/*
 * Shows one news article in a detail fragment, using an article ID taken from the launching
 * intent, and closes itself when no ID is found. onCreate checks the ID before it inflates the
 * layout and binds views. It then sets up the toolbar with up navigation and adds the fragment
 * only when the content container is empty. onNewIntent swaps in the new intent and replaces the
 * fragment. Progress and error requests from the base activity interfaces go to the progress view
 * and to an alert shown over the content view.
 */
package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.NewsArticle
import com.prilato.android.gamecenter.fragment.NewsDetailFragment
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.runAnimation
import com.prilato.android.gamecenter.kext.setVisible

class NewsDetailActivity : BaseActivity(),
    BaseActivity.ErrorDisplayingActivity,
    BaseActivity.SupportsProgressIndicator {

    companion object {
        private val LOG_TAG = NewsDetailActivity::class.java.simpleName

        const val EXTRA_ARTICLE_ID = "articleId"
        const val EXTRA_OTHER_ITEMS = "otherItems"
        const val OTHER_ITEM_COUNT = 3
    }

    @BindView(layoutId = R.id.content)
    private var container: View? = null

    @BindView(layoutId = R.id.progress_view)
    private var progressBar: View? = null

    // Taken from the last path segment of the intent data, otherwise from the extra; -1 if neither is present
    private val articleId: Long
        get() {
            val intent = this.intent
            // Example: data ending in "/42" gives 42. A non-numeric last segment falls back to the
            // extra, and with no extra the value is -1.
            return intent?.data?.lastPathSegment?.toLongOrNull() ?: intent?.getLongExtra(EXTRA_ARTICLE_ID, -1L) ?: -1L
        }

    private val otherItems: ArrayList<NewsArticle>?
        get() {
            return intent?.getParcelableArrayListExtra<NewsArticle>(EXTRA_OTHER_ITEMS)
        }

    /**
     * This calls finish() itself, so callers must stop work when it returns false. In onCreate
     * that happens before setContentView, so the bound views stay null.
     */
    private fun validateArticleId(): Boolean {
        if (articleId == -1L) {
            Log.e(LOG_TAG, "Error - no articleId")
            finish()
            return false
        }

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!validateArticleId())
            return

        setContentView(R.layout.activity_news_detail)
        bindViews(this)
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // This needs the layout to contain progress_view, because the non-null assertion throws if
        // binding left the field null.
        progressBar!!.visibility = View.GONE

        // After recreation the FragmentManager restores the fragment into the content view, and
        // skipping here avoids stacking a second copy.
        if (supportFragmentManager.findFragmentById(R.id.content) == null) {
            showDetail()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent must run before validation, because articleId and otherItems read the current
        // intent. An invalid ID finishes the activity.
        setIntent(intent)

        if (validateArticleId()) {
            showDetail()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        // Any other menu item is left unhandled and reports false.
        return false
    }

    override fun animateProgressIndicator(show: Boolean) {
        when {
            // Each fade runs only when the view's visibility differs from the requested state, so
            // repeated calls don't restart the animation.
            show && progressBar!!.visibility != View.VISIBLE ->
                progressBar!!.runAnimation(R.anim.fade_in, onStart = { it.visibility = View.VISIBLE })
            !show && progressBar!!.visibility == View.VISIBLE ->
                progressBar!!.runAnimation(R.anim.fade_out, onEnd = { it.visibility = View.GONE })
        }
    }

    private fun showDetail() {
        runTransaction {
            val fragment = NewsDetailFragment()
            fragment.arguments = bundle {
                put("id", articleId)
                // The other items are added only when the extra exists, so the fragment's
                // arguments may lack that key.
                otherItems?.let { put("otherItems", it) }
            }
            // replace removes whatever fragment is in the content view, which is how a new intent
            // switches articles.
            replace(R.id.content, fragment)
        }
    }

    override fun showErrorMessage(stringResId: Int) {
        showErrorMessage(getString(stringResId))
    }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) {
        showErrorMessage(getString(stringResId, *args))
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        // The named argument picks the single String? overload, so the formatted text is not
        // formatted a second time.
        showErrorMessage(message = String.format(format, *args))
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    /**
     * This does nothing here, because errors appear as alerts.
     */
    override fun hideErrorPane() {
    }

    override fun toggleProgressIndicator(show: Boolean) {
        // Unlike animateProgressIndicator, this changes visibility at once, without an animation.
        progressBar!!.setVisible(show)
    }
}
