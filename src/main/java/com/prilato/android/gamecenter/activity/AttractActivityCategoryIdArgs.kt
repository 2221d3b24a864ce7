/*
 * Writes the category id into a Bundle under the "categoryId" key whenever this function is
 * invoked.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle

import com.prilato.android.gamecenter.kext.put

internal class AttractActivityCategoryIdArgs(
        private val categoryId: Int
): (Bundle) -> Unit {
    override fun invoke(args: Bundle) {
        args.put("categoryId", categoryId)
    }
}
