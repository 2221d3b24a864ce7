/*
 * Carries one helpful-or-not vote on a user review, identified by its id.
 */
package com.prilato.android.gamecenter.api.retail.request.userreview

class VoteUserReviewHelpfulRequest(val reviewId: Long = 0, val isHelpful: Boolean = false)
