/*
 * Models a merchandising displays response: a map from Int keys to basic products, and a list of
 * groups, each with name, code, date range and items pairing an optional promotion with a product
 * design and variant id. Every property is read-only to outside code, and both top-level
 * collections start empty.
 */
package com.prilato.android.gamecenter.api.retail.response.merchandising

import android.annotation.SuppressLint
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.`object`.Promotion
import com.prilato.android.gamecenter.utility.DateTime
import java.util.ArrayList
import java.util.HashMap

class GetDisplays {
    /**
     * Silences lint's advice to use SparseArray for an Int-keyed HashMap, so the field keeps the
     * Map type.
     */
    @SuppressLint("UseSparseArrays")
    val products: Map<Int, ProductBasic> = HashMap()
    val groups: List<Group> = ArrayList()

    class Group {
        val items: List<Item> = ArrayList()
        var name: String? = null
            private set
        var code: String? = null
            private set
        var startDate: DateTime? = null
            private set
        var endDate: DateTime? = null
            private set
    }

    class Item {
        var promotion: Promotion? = null
            private set
        var product: ItemProduct? = null
            private set
    }

    class ItemProduct {
        var design: Product.Design? = null
            private set
        /**
         * Zero until a value is set.
         */
        var productVariantId: Long = 0
            private set
    }

    companion object {
        const val HERO_ITEMS = "HeroItems"
    }
}
