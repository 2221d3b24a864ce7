/*
 * Base content provider that answers search-suggestion queries by passing a keyword to a subclass,
 * which fills a cursor with rows. query takes the keyword from the selection arguments or the URI
 * and returns an empty cursor when the keyword is blank. Otherwise it lets fillSuggestions add
 * rows to a MatrixCursor built on the shared column list. Inserts, updates and deletes throw
 * UnsupportedOperationException, and onCreate does no setup.
 */
package com.prilato.android.gamecenter.provider

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log

/**
 * Search suggestions fetched from the network. The keyword comes as the first selection argument
 * (searchable setting searchSuggestSelection " ?") or else as the last path segment; subclasses
 * add one row per suggestion in the order of [COLUMNS]. A failed fetch gives no suggestions.
 */
abstract class NetworkedProvider(private val name: String) : ContentProvider() {

    companion object {
        /**
         * Every row that fillSuggestions adds must follow this column order, because
         * MatrixCursor.addRow matches values to columns by position.
         */
        val COLUMNS = arrayOf(
            SearchManager.SUGGEST_COLUMN_FORMAT,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
            BaseColumns._ID)
    }

    abstract fun fillSuggestions(keyword: String, cursor: MatrixCursor)

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // The selection argument takes priority over the path. A path that ends in the bare
        // suggestion segment gives no keyword: ".../search_suggest_query" yields null, while
        // ".../search_suggest_query/mario " yields "mario".
        val keyword = (selectionArgs?.firstOrNull() ?: uri.lastPathSegment
                ?.takeUnless { it == SearchManager.SUGGEST_URI_PATH_QUERY })?.trim()
        if (keyword.isNullOrEmpty()) {
            return MatrixCursor(COLUMNS, 0)
        }
        val cursor = MatrixCursor(COLUMNS)
        return try {
            fillSuggestions(keyword, cursor)
            cursor
        } catch (ex: RuntimeException) {
            Log.e(name, "No suggestions for \"$keyword\"", ex)
            MatrixCursor(COLUMNS, 0)
        }
    }

    override fun getType(uri: Uri): String? = SearchManager.SUGGEST_MIME_TYPE

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
