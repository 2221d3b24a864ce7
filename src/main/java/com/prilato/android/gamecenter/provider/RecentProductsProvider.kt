package com.prilato.android.gamecenter.provider

import android.content.SearchRecentSuggestionsProvider
import com.prilato.android.gamecenter.BuildConfig

/**
 * Stores the product search terms the user has entered; the search screen lists them while its
 * field is empty.
 */
class RecentProductsProvider : SearchRecentSuggestionsProvider() {
    companion object {
        const val AUTHORITY = BuildConfig.RECENT_PRODUCTS_AUTHORITY
        const val MODE = DATABASE_MODE_QUERIES
    }

    init {
        setupSuggestions(AUTHORITY, MODE)
    }
}
