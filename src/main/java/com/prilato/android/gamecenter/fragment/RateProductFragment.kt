/*
 * Lets the user pick a score by swiping a horizontal, snapping strip of numbered cards and
 * optionally write a titled review, then posts both to the server. onCreateView wires the
 * RecyclerView, its adapter, snap helper and listeners. A one-shot layout listener measures the
 * strip so blank end cards can pad the first and last score to the center, and the scroll listener
 * scales and fades each card by its distance from the center. The chosen score is read back from
 * the snapped card's tag, both when saving state and when submitting. A successful request
 * finishes the activity; a failed one re-enables the button.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.analyticsCategory
import com.prilato.android.gamecenter.api.retail.`object`.analyticsName
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.toast
import kotlin.math.abs
import kotlin.math.max
import com.prilato.android.gamecenter.kext.textValue

class RateProductFragment : BaseFragment() {
    /**
     * Ratings 1 to 10; with one blank endcap on each side the list holds 12 items, and adapter
     * position equals the rating.
     */
    private val cardAdapter = RatingCardAdapter(1, 10)
    private val snapHelper = LinearSnapHelper()

    /**
     * Both are 0 until measured: cardWidthPixels is set in onCreateView, endcapWidth by
     * layoutListener once the list has a width.
     */
    private var cardWidthPixels = 0
    private var endcapWidth = 0

    // Views are bound by the injector in onCreateView
    @BindView(layoutId = R.id.rating_cards)
    private val recyclerView: RecyclerView? = null
    @BindView(layoutId = R.id.review_entry_container)
    private val reviewEntryContainer: View? = null
    @BindView(layoutId = R.id.review_title)
    private val reviewTitleField: EditText? = null
    @BindView(layoutId = R.id.review_body)
    private val reviewBodyField: EditText? = null
    @BindView(layoutId = R.id.character_count)
    private val characterCount: TextView? = null
    @BindView(layoutId = R.id.submit)
    private val submitButton: View? = null
    @BindView(layoutId = R.id.center_card)
    private val centerCard: View? = null

    /**
     * Runs on the first layout only, then unregisters itself. Example: a 1080 px list with 300 px
     * cards gives endcaps of 390 px, so card 1 or 10 can sit centered; the data-set refresh
     * rebinds the endcaps so they pick up that width.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            endcapWidth = (recyclerView!!.width - cardWidthPixels) / 2
            recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            cardAdapter.notifyDataSetChanged()
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
            val manager = r.layoutManager as LinearLayoutManager
            // Only cards currently on screen are restyled; positions without a laid-out view are
            // dropped.
            val list = (manager.findFirstVisibleItemPosition()..manager.findLastVisibleItemPosition()).mapNotNull { manager.findViewByPosition(it) }
            for (view in list) {
                animateCard(view)
            }
        }
        // Dims the separate center card while the user drags and restores it at rest; the settling
        // state leaves its alpha as it is.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // 0 = idle, 1 = dragging
            if (newState == 0) {
                centerCard!!.alpha = 1.0f
            }
            else if (newState == 1) {
                centerCard!!.alpha = 0.5f
            }
        }
    }

    private val product by lazy { arguments?.getParcelable<Product>(ARG_PRODUCT) }
    /**
     * A missing argument, or a missing arguments bundle, means the review fields are shown and
     * their text is sent.
     */
    private val displayReviewControls by lazy { arguments?.getBoolean(ARG_ALLOW_REVIEW, true) ?: true }

    /**
     * Null when no product argument was given.
     */
    override val analyticsPath: String?
        get() = product?.let {
            "/${it.platform?.analyticsCategory()}/${it.platform.analyticsName()}/RateReview/${it.id}"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(product?.title)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent no view is made and the bound fields stay null.
        if (container == null)
            return null

        val view = inflater.inflate(R.layout.fragment_rate_product, container, false)
        bindViews(view, this)
        // Falls back to 5 on first creation or when no rating was saved.
        val rating = savedInstanceState?.getInt("rating", 5) ?: 5

        // Setup cards view for swiping to select a rating
        recyclerView!!.run {
            adapter = cardAdapter
            setHasFixedSize(true)
            // Orientation 0 is horizontal, so cards scroll sideways.
            layoutManager = LinearLayoutManager(this@RateProductFragment.context, 0, false)
            // Endcap width depends on the list's measured width, which is not known until layout.
            this.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            addOnScrollListener(scrollListener)
            snapHelper.attachToRecyclerView(this)
        }
        cardWidthPixels = resources.getDimensionPixelSize(R.dimen.rating_square_size)

        reviewBodyField!!.addTextChangedListener(charCounter)

        // Show/hide review entry
        reviewEntryContainer!!.setVisible(displayReviewControls)

        submitButton!!.setOnClickListener {
            submitReview()
        }

        // Runs after the adapter and snap helper are attached, since it scrolls and snaps the
        // list.
        selectRating(rating)

        return view
    }

    override fun onDestroyView() {
        reviewBodyField!!.removeTextChangedListener(charCounter)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        updateRemainingCount()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved when the snapped view carries no rating tag, so a restore then uses 5.
        selectedRating()?.let { outState.putInt("rating", it) }
    }

    /**
     * Animate a given card in the recycler view to fade out from the center.
     */
    private fun animateCard(view: View) {
        (recyclerView!!.getChildViewHolder(view) as? RatingCardViewHolder)?.let {
            val centerOfCard = view.width / 2f + view.left
            val centerOfScreen = (recyclerView.width / 2).toFloat()
            // Ratio is 1 at the center and falls linearly to 0 at either edge. Example: in a 1000
            // px list a card centered at 750 px gets (500 - 250) / 500 = 0.5 for alpha and scale.
            val ratio: Float = (centerOfScreen - abs(centerOfCard - centerOfScreen)) / centerOfScreen
            view.alpha = ratio
            view.scaleX = ratio
            view.scaleY = ratio
            // The label fades over half a card width instead: with 200 px cards an offset of 50 px
            // gives 0.5, and 100 px or more gives 0.
            it.adjective!!.alpha = max(1f - abs(centerOfScreen - centerOfCard) / (view.width / 2f), 0f)
        }
    }

    /**
     * Select or scroll to the given rating.
     */
    fun selectRating(rating: Int) {
        // If the rating is not in the visible range, then we don't want to do anything.
        if (rating !in cardAdapter.visibleRange)
            // Values outside 1..10 leave the list untouched.
            return

        val lm = with(recyclerView!!) {
            layoutManager as LinearLayoutManager
        }

        with(recyclerView) {
            // Jumps without animation first so the target card gets a view; the exact centering
            // follows below.
            scrollToPosition(rating)
        }

        // Deferred to a later message on this thread so the jump can be laid out before the target
        // view is looked up; if it is still absent, no snap happens.
        Handler().post {
            val targetView = lm.findViewByPosition(rating)
            if (targetView != null) {
                val offsets = snapHelper.calculateDistanceToFinalSnap(lm, targetView)!!
                with(recyclerView) {
                    smoothScrollBy(offsets[0], offsets[1])
                }
            }
        }
    }

    /**
     * Get the currently selected rating, or return null if none is selected.
     */
    private fun selectedRating(): Int? {
        // The snap helper's center-most child carries its rating in the tag; endcaps have no tag
        // and give null.
        return snapHelper.findSnapView(recyclerView!!.layoutManager)?.tag as? Int
    }

    /**
     * Send the request to the server to submit the review.
     */
    private fun submitReview() {
        // No submission without a snapped rating.
        val rating = selectedRating() ?: return
        // Blank text, or any text when the review fields are hidden, becomes null so only the
        // score is sent.
        val title = reviewTitleField!!.textValue()?.trim()
            ?.let { if (it.isNotEmpty() && displayReviewControls) it else null }
        val body = reviewBodyField!!.textValue()?.trim()
            ?.let { if (it.isNotEmpty() && displayReviewControls) it else null }

        // Title and body must be given together; with both empty the rating alone is submitted.
        if (title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            reviewTitleField.requestFocus()
            recyclerView!!.snackbar(R.string.review_title_required, 0, null)
            return
        }
        if (!title.isNullOrEmpty() && body.isNullOrEmpty()) {
            reviewBodyField.requestFocus()
            recyclerView!!.snackbar(R.string.review_body_required, 0, null)
            return
        }

        // Starting to submit, hide keyboard and disable button
        activity?.let { it.hideSoftKeyboard() }
        // Blocks repeat taps while the request is pending; only the error callback turns it back
        // on, as success closes the screen.
        submitButton!!.isEnabled = false

        // The response is typed Void, so success only shows a toast and closes the activity.
        RequestManager.addRequest(
            newRequest<Void>(
                session.token, "api/userReview/rateTitle",
                RateReviewTitleRequest(
                    product!!.id, rating, title, body
                ),
                {
                    this@RateProductFragment.toast(R.string.rating_submitted_text, 0)

                    // Done, close the activity
                    activity?.finish()
                },
                {
                    submitButton.isEnabled = true

                    // Falls back to a generic message when the error carries none.
                    showErrorMessage(it?.message ?: this@RateProductFragment.getString(R.string.error_unknown))
                }
            )
        )
    }

    /**
     * Inner so it can read endcapWidth and call selectRating on the fragment.
     */
    private inner class RatingCardAdapter(
        val min: Int,
        val max: Int
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val visibleRange = 1..(max - min + 1)

        init {
            setHasStableIds(true)
        }

        /**
         * One endcap before and after the cards: 10 + 2 = 12 items, positions 0 and 11 being
         * endcaps.
         */
        override fun getItemCount(): Int = visibleRange.endInclusive + 2

        override fun getItemId(index: Int): Long = index.toLong()

        override fun getItemViewType(position: Int): Int {
            // Positions 1 through 10 are cards, everything else an endcap.
            return if (position in visibleRange) CARD_RATING else CARD_ENDCAP
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            CARD_RATING -> {
                RatingCardViewHolder(parent.inflate(R.layout.template_rating_card, false).apply {
                    setOnClickListener {
                        // Tapping a card centers it, reading its rating from the tag that bind
                        // sets.
                        selectRating(it.tag as Int)
                    }
                })
            }
            CARD_ENDCAP -> {
                // Endcaps reuse the card layout but get no tag or text; they are only resized.
                EndcapViewHolder(parent.inflate(R.layout.template_rating_card, false))
            }
            else -> throw RuntimeException("Invalid view type")
        }

        /**
         * Position i shows rating min + i - 1 with label i - 1: position 1 is 1 and terrible,
         * position 10 is 10 and perfect.
         */
        @Suppress("MagicNumber")
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            when (h) {
                is EndcapViewHolder -> {
                    // Only an unmeasured view is resized; the refresh from layoutListener rebinds
                    // it with the real endcapWidth.
                    if (h.itemView.width == 0) {
                        h.itemView.layoutParams.width = endcapWidth
                        h.itemView.requestLayout()
                    }
                }
                is RatingCardViewHolder -> h.bind(min + i - 1, RATING_LABELS[i - 1])
            }
        }
    }

    private class EndcapViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Binds its number and adjective views on creation; animateCard fades the adjective separately
     * from the card.
     */
    private class RatingCardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(layoutId = R.id.number)
        val number: TextView? = null
        @BindView(layoutId = R.id.adjective)
        val adjective: TextView? = null

        init {
            bindViews(itemView, this)
        }

        fun bind(num: Int, @StringRes adjResId: Int) {
            // The tag is how selectedRating and the click listener learn the card's rating.
            itemView.tag = num
            number!!.text = num.toString()
            adjective!!.setText(adjResId)
        }
    }

    /**
     * Added in onCreateView and removed in onDestroyView, keeping the count current as the body is
     * edited.
     */
    private val charCounter = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            updateRemainingCount()
        }
    }

    private fun updateRemainingCount() {
        // Remaining characters out of MAX_REVIEW_LENGTH; also refreshed on resume, after any
        // restored text is in place.
        characterCount!!.text = (MAX_REVIEW_LENGTH - reviewBodyField!!.text.length).toString()
    }

    /**
     * Payload for api/userReview/rateTitle; submitReview leaves preview null.
     */
    @SuppressWarnings("unused")
    private class RateReviewTitleRequest(
        val productId: Long = 0L,
        val score: Int = 0,
        val title: String? = null,
        val body: String? = null,
        val preview: Boolean? = null
    )

    companion object {
        /**
         * Ordered from rating 1 to 10, indexed by rating minus one.
         */
        private val RATING_LABELS = listOf(
            R.string.terrible,
            R.string.very_poor,
            R.string.poor,
            R.string.bad,
            R.string.ok,
            R.string.decent,
            R.string.good,
            R.string.great,
            R.string.fantastic,
            R.string.perfect
        )

        const val ARG_PRODUCT = "product"
        /**
         * Read as a boolean, where true or absent shows the review fields.
         */
        const val ARG_ALLOW_REVIEW = "hideReview"

        /**
         * View types for onCreateViewHolder; any other value throws.
         */
        private const val CARD_ENDCAP = 0
        private const val CARD_RATING = 1

        private const val MAX_REVIEW_LENGTH = 2000
    }
}
