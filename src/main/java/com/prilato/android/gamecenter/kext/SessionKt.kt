package com.prilato.android.gamecenter.kext

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.Session

fun Session.hasPermissions(vararg perms: String): Boolean {
    // With no perms given this is always true.
    return this.permissions.containsAll(perms.asList())
}

val Session.canReactivate get() = hasPermissions("ReactivateRentalMembership")

/** Is the user authenticated and allowed to buy games? */
val Session.isBuyer: Boolean
    // True only when RegisterToBuyProducts is absent from the permissions.
    get() = this.isAuthenticated && !hasPermissions("RegisterToBuyProducts")

/** Is the user authenticated and allowed to subscribe to a rental membership? */
val Session.isRenter: Boolean
    get() = this.isAuthenticated && !hasPermissions("RegisterForNewRentalMembership")

fun Session.canPurchase(): Boolean {
    // Account status codes that allow purchasing
    val allowedStatuses = listOf(0, 1, 4, 5, 9, 21, 101)
    // A null account or statusInfo never matches the list, so this returns false.
    return allowedStatuses.contains(this.account?.statusInfo?.status)
}

fun Session.platformsOfType(type: String): List<Int> {
    return platforms.filter {
        // Platforms that Config.startup does not know are dropped.
        Config.startup.getPlatform(it)?.productType == type
    }
}
