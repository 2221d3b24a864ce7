package com.prilato.android.gamecenter.api.retail.`object`

/**
 * The customer's cart: its groups (to buy now, saved for later). version goes up with each change
 * the server makes.
 */
class Cart(
    val id: Long = 0,
    val version: Int = 0,
    val cartGroups: List<CartItemGroup> = emptyList())
