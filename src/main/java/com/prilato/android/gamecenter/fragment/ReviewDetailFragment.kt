/*
 * Shows one user review of a product in full and lets the reader vote it helpful or not helpful.
 * The review and product arrive as parcelable fragment arguments and are read lazily. onCreate
 * finishes the host activity when either one is missing, and the later code dereferences both with
 * !!. onCreateView fills a review row layout, shows the whole body and wires the two count views
 * to voteOnUserReview. That method sends the vote through RequestManager when the session is
 * authenticated and opens sign-in otherwise.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.SignInActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.Review
import com.prilato.android.gamecenter.api.retail.`object`.analyticsCategory
import com.prilato.android.gamecenter.api.retail.`object`.analyticsName
import com.prilato.android.gamecenter.api.retail.request.userreview.VoteUserReviewHelpfulRequest
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest

class ReviewDetailFragment : BaseFragment() {

    companion object {
        const val ARG_REVIEW = "review"
        const val ARG_PRODUCT = "product"
    }

    /**
     * Lazy, so the arguments bundle is read on first use rather than at construction. The value is
     * null when the argument is absent.
     */
    private val review: Review? by lazy { arguments?.getParcelable<Review?>(ARG_REVIEW) }
    private val product: Product? by lazy { arguments?.getParcelable<Product?>(ARG_PRODUCT) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument ends the whole screen instead of rendering partial data.
        if (review == null || product == null) {
            activity?.finish()
        }
    }

    private fun voteOnUserReview(helpful: Boolean) {
        // Voting requires a signed-in user
        if (!session.isAuthenticated) {
            activity?.also {
                it.startActivity(Intent(it, SignInActivity::class.java).apply {
                    putExtra("regMode", 0)
                })
            }
            // No request is sent here, so the user must tap again after signing in.
            return
        }

        // The indicator turned on here is turned off in both the success and the error callback.
        toggleProgressIndicator(true)
        val request = VoteUserReviewHelpfulRequest(review!!.id, helpful)
        // The response is typed Void, so success carries no data. The displayed counts are not
        // changed after a vote.
        RequestManager.addRequest(newRequest<Void>(
                session.token, "api/UserReview/VoteUserReviewHelpful", request,
                { _ ->
                    toggleProgressIndicator(false)
                    // If the fragment has detached before the response arrives, activity is null
                    // and no toast is shown.
                    activity?.let {
                        Toast.makeText(it, R.string.rate_review_success, Toast.LENGTH_SHORT).show()
                    }
                }, { error: APIError? ->
            toggleProgressIndicator(false)
            // Falls back to a generic text when the error or its message is null.
            showErrorMessage(error?.message ?: getString(R.string.error_unknown))
        }
        ))
    }

    /**
     * Null when the product or its platform is missing. For example, product 42 and review 7 give
     * "/<category>/<name>/ReviewDetail/42/7". A null review id prints as "null".
     */
    override val analyticsPath: String?
        get() = product?.platform?.let {
            "/${it.analyticsCategory()}/${it.analyticsName()}/ReviewDetail/${product!!.id}/${review?.id}"
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation uses the container's context, so no view is built without one.
        if (container == null) return null

        return LayoutInflater.from(container.context).inflate(R.layout.template_review_row_item, container, false).apply {
            val reviewTitleTextView = findViewById<TextView>(R.id.review_text_title)
            val reviewScoreTextView = findViewById<TextView>(R.id.review_score)

            val reviewBodyTextView = findViewById<TextView>(R.id.review_text_content)
            val reviewAuthorTextView = findViewById<TextView>(R.id.review_author)
            val reviewAuthorDescriptorTextView = findViewById<TextView>(R.id.member_since_date)
            val datePostedTextView = findViewById<TextView>(R.id.date_posted)

            val helpfulCountTextView = findViewById<TextView>(R.id.count_helpful)
            val unhelpfulCountTextView = findViewById<TextView>(R.id.count_unhelpful)

            val showMoreLinkTextView = findViewById<View>(R.id.review_view_more)

            setTitle(product!!.title)

            reviewTitleTextView.text = review!!.reviewTitle
            reviewScoreTextView.text = review!!.userRatingScore.toString()
            // The body is HTML and is rendered as styled text.
            reviewBodyTextView.text = Html.fromHtml(review!!.reviewBody, null, null)
            reviewAuthorTextView.text = review!!.reviewerName
            // Hidden if the member-since date is absent. Only its year is shown.
            val memberSinceDate = review!!.reviewerMemberSinceDate
            if (memberSinceDate != null) {
                // Only the year is formatted, for example 2015 from any date in that year.
                reviewAuthorDescriptorTextView.text = getString(R.string.member_since_d, memberSinceDate.toString("yyyy"))
            } else {
                reviewAuthorDescriptorTextView.visibility = View.GONE
            }
            datePostedTextView.text = getString(R.string.reviewed_on_d, review!!.dateCreated.toString("MM/dd/yyyy"))

            // Removes any line limit and hides the show-more link, so the full body is visible on
            // this detail screen.
            reviewBodyTextView.maxLines = Int.MAX_VALUE
            showMoreLinkTextView.visibility = View.GONE

            // When both counts are zero or below, both labels are blank instead of showing "0". If
            // either is positive, both numbers are shown, for example 3 and 0.
            if (review!!.countHelpful <= 0 && review!!.countNotHelpful <= 0) {
                helpfulCountTextView.text = ""
                unhelpfulCountTextView.text = ""
            } else {
                helpfulCountTextView.text = review!!.countHelpful.toString()
                unhelpfulCountTextView.text = review!!.countNotHelpful.toString()
            }

            // Tapping a count casts a vote: true means helpful and false means not helpful.
            helpfulCountTextView.setOnClickListener {
                voteOnUserReview(true)
            }
            unhelpfulCountTextView.setOnClickListener {
                voteOnUserReview(false)
            }
        }
    }
}
