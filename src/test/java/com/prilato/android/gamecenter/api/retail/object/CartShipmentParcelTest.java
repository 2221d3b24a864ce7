/*
 * Writes a CartShipment into a Parcel, rewinds it and reads it back through CREATOR, then checks
 * that the physical flag, the delivery method and the line items, in order, came through.
 */
package com.prilato.android.gamecenter.api.retail.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A shipment comes back from a parcel with its flag and the line items written after it. */
@RunWith(RobolectricTestRunner.class)
public class CartShipmentParcelTest {

    @Test
    public void physicalFlagAndLineItemsSurviveAParcel() {
        // Delivery option id 7, physical flag true and two line items with ids 11 and 12.
        CartShipment shipment = new CartShipment(new ShippingDeliveryOption(7L, "Ground", "3-5 days", null), true,
                Arrays.asList(new CartLineItem(11L, null, 2, 5, null, 0f, false),
                        new CartLineItem(12L, null, 1, 1, null, 0f, true)));

        Parcel parcel = Parcel.obtain();
        shipment.writeToParcel(parcel, 0);
        // Rewinds to the start; reading from the end position would find none of the written data.
        parcel.setDataPosition(0);
        CartShipment copy = CartShipment.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy has been read.
        parcel.recycle();

        assertTrue(copy.isPhysicalShipment());
        assertEquals(7L, copy.getShipmentDeliveryMethod().getId());
        assertEquals(2, copy.getLineItems().size());
        // Index 1 holding id 12 shows the items keep their order.
        assertEquals(12L, copy.getLineItems().get(1).getId());
    }
}
