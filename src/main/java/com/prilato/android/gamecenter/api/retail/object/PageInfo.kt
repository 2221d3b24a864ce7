package com.prilato.android.gamecenter.api.retail.`object`

/**
 * The body of a paged history request: the page wanted (from 1) and its size.
 */
class PageInfo(val page: Int = 1, val pageSize: Int = 0)
