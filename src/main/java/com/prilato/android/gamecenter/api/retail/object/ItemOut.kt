/*
 * Records one item sent out: its send date, the bonus and fast-return flags, and the product. It
 * moves through a Parcel in that order, and the defaults are DateTime(0) and an empty Product. The
 * companion object itself is named CREATOR, which compiles to the static CREATOR field that
 * Android's Parcelable lookup expects.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class ItemOut (
        val dateSent: DateTime = DateTime(0),
        val isBonusGame: Boolean = false,
        val product: Product = Product(),
        val sentDueToFastReturn: Boolean = false
) : Parcelable {

    /**
     * Shows only the product and leaves out the date and both flags.
     */
    override fun toString(): String {
        return product.toString()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Both nested parcelables are written with flags 0 and read back using their own class
        // loaders.
        dest.writeParcelable(this.dateSent, 0)
        dest.writeBool(this.isBonusGame)
        dest.writeParcelable(this.product, 0)
        dest.writeBool(this.sentDueToFastReturn)
    }

    /**
     * Reads in writeToParcel's order: date, bonus flag, product, then fast-return flag. The two
     * readBool calls differ only by position. The !! throws if date or product reads back null.
     */
    private constructor(`in`: Parcel) : this(
            `in`.readParcelable<DateTime>(DateTime::class.java.classLoader)!!,
            `in`.readBool(),
            `in`.readParcelable<Product>(Product::class.java.classLoader)!!,
            `in`.readBool()
    )

    companion object CREATOR : Parcelable.Creator<ItemOut> {
        override fun createFromParcel(parcel: Parcel): ItemOut {
            return ItemOut(parcel)
        }

        override fun newArray(size: Int): Array<ItemOut?> {
            return arrayOfNulls(size)
        }
    }
}
