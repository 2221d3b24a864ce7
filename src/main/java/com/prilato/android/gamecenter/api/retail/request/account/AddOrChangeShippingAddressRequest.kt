/*
 * Carries an optional Address and a useAddressAsIs flag that defaults to false.
 */
package com.prilato.android.gamecenter.api.retail.request.account

import com.prilato.android.gamecenter.api.retail.`object`.Address

class AddOrChangeShippingAddressRequest(val address: Address? = null,
                                        val useAddressAsIs: Boolean = false)
