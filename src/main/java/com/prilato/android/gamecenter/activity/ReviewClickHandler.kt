/*
 * Routes a review tap on the product detail screen by session state. Signed-out users go to
 * sign-in. Sessions holding RegisterReviewerAccount go to username creation. All others go to the
 * rating form. The last two branches open SubActivity with a fragment class name and an args
 * bundle carrying the activity's product.
 */
package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.view.View
import com.prilato.android.gamecenter.fragment.CreateUsernameFragment
import com.prilato.android.gamecenter.fragment.RateProductFragment
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

class ReviewClickHandler(private val productActivity: ProductDetailActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!productActivity.session.isAuthenticated) {
            productActivity.startActivity(Intent(productActivity, SignInActivity::class.java)
                    .putExtra("regMode", 0))

        } else if (productActivity.session.hasPermissions("RegisterReviewerAccount")) {
            productActivity.startActivity(Intent(productActivity, SubActivity::class.java)
                    .putExtra("fragmentClass", CreateUsernameFragment::class.java.name)
                    .putExtra("args", bundle {
                        put("product", productActivity.product)
                    }))
            productActivity.trackScreen("CreateReviewer")

        } else {
            productActivity.startActivity(Intent(productActivity, SubActivity::class.java)
                    .putExtra("fragmentClass", RateProductFragment::class.java.name)
                    .putExtra("args", bundle {
                        put("product", productActivity.product)
                    }))
        }

    }
}
