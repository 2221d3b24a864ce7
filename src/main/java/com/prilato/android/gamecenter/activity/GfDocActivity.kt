/*
 * Shows one of four legal documents in a WebViewFragment, chosen by the integer docId extra. The
 * id maps to a title resource and a Config URL, and the three terms variants share one title.
 * onCreate finishes the activity when the id is missing or zero. createFragment packs the title,
 * URL, bundled style and script, and the new-window link flag into the fragment's arguments.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.util.Log
import androidx.annotation.StringRes
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.WebViewFragment
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

class GfDocActivity : SubActivity() {
    @StringRes
    private fun docTitle(): Int {
        // getIntExtra defaults to 0, which matches no DOC_ID and returns 0, meaning no title.
        val docId: Int? = intent?.getIntExtra(EXTRA_DOC_ID, 0)
        when (docId) {
            GfDocActivity.DOC_ID_TERMS_OF_USE, GfDocActivity.DOC_ID_GDPR_TOU, GfDocActivity.DOC_ID_GIFT_CERT_TOU -> return R.string.terms_of_use
            GfDocActivity.DOC_ID_PRIVACY_POLICY -> return R.string.privacy_policy
            else -> return 0
        }
    }

    /**
     * For example, docId 5 returns Config.gdprTermsUrl, and an unknown id such as 3 returns null.
     */
    private fun docUrl(): String? {
        val docId: Int? = intent?.getIntExtra(EXTRA_DOC_ID, 0)
        when (docId) {
            GfDocActivity.DOC_ID_TERMS_OF_USE -> return Config.termsOfUseUrl
            GfDocActivity.DOC_ID_GDPR_TOU -> return Config.gdprTermsUrl
            GfDocActivity.DOC_ID_GIFT_CERT_TOU -> return Config.giftCertificateTosUrl
            GfDocActivity.DOC_ID_PRIVACY_POLICY -> return Config.privacyPolicyUrl
            else -> return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value of 0 comes from an absent extra or a null intent. finish is called after
        // super.onCreate, so setup done there still runs.
        if ((intent?.getIntExtra(GfDocActivity.Companion.EXTRA_DOC_ID, 0) ?: 0) == 0) {
            Log.e(GfDocActivity.Companion.LOG_TAG, "Error - no doc id provided")
            finish()
        }
    }

    override fun createFragment(): WebViewFragment {
        val f = WebViewFragment()
        f.arguments = bundle { args: Bundle ->

            val title = docTitle()
            // A zero title is passed as null instead of being resolved, because 0 names no string
            // resource.
            args.put("name", if (title != 0) getString(title) else null)
            args.put("url", docUrl())
            args.put("cssRes", R.raw.gf_doc_default_style)
            args.put("jsRes", R.raw.gf_doc_default_script)
            args.put("linksInNewWindow", true)
        }
        return f
    }

    companion object {
        /**
         * The ids are not contiguous: 3 is unused, gift-certificate terms is 4 and GDPR terms is
         * 5.
         */
        const val DOC_ID_TERMS_OF_USE = 1
        const val DOC_ID_PRIVACY_POLICY = 2
        const val DOC_ID_GDPR_TOU = 5
        const val DOC_ID_GIFT_CERT_TOU = 4

        private val LOG_TAG = GfDocActivity::class.java.simpleName

        const val EXTRA_DOC_ID = "docId"
    }
}
