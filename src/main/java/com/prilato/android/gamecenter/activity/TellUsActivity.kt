package com.prilato.android.gamecenter.activity

import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.SupportFragment

/**
 * The settings hub's "tell us" entry: the member's testimonial form, a page of the web store whose
 * address comes from the support endpoint like the support page's.
 */
class TellUsActivity : SubActivity() {

    class TestimonialFragment : SupportFragment() {
        override val urlType = "Testimonial"
        override val titleResId = R.string.add_testimonial

        override val analyticsPath: String?
            get() = "/Settings/Testimonial"
    }

    override fun createFragment(): Fragment = TestimonialFragment()
}
