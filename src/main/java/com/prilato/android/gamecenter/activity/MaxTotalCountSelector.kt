/*
 * Maps a product's rating index summary to its total count, usable wherever a plain function is
 * expected.
 */
package com.prilato.android.gamecenter.activity

import com.prilato.android.gamecenter.api.retail.`object`.Product

object MaxTotalCountSelector : (Product.RatingIndexSummary) -> Int {
    override fun invoke(summary: Product.RatingIndexSummary): Int {
        return summary.totalCount
    }
}
