package com.prilato.android.gamecenter.model;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent game searches and offers them as search suggestions.
 */
public class SearchSuggestionsContentProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.prilato.android.gamecenter.model.SearchSuggestionsContentProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionsContentProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
