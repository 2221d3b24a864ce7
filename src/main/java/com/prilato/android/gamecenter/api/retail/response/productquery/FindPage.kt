/*
 * Nests Product items inside a products container, both defaulting to empty when absent.
 */
package com.prilato.android.gamecenter.api.retail.response.productquery

import com.prilato.android.gamecenter.api.retail.`object`.Product

class FindPage(val products: Container = Container()) {
    class Container(val items: List<Product> = emptyList())
}
