/*
 * Lists eleven parameter names as bare enum constants with no fields or methods.
 */
package com.prilato.android.gamecenter.model;

public enum Parameters {
	 filterCategory,
	 filterPlatform,
	 withDetails,
	 withStatistic,
	 gameId,
	 withReviews,
	 withMedia,
	 pageNumber,
	 pageSize,
	 articleId,
	 keyword
}
