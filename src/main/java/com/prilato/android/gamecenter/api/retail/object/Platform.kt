/*
 * Represents a retail platform, identified by its numeric id, that can be passed between Android
 * components as a Parcelable and sorted by name. The product type and platform lookups are not
 * stored on the object: they go through Config.startup on every access. The companion maps known
 * ids to box-art placeholder drawables.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.compareTo

class Platform(val id: Int = 0, val shortName: String? = null, val name: String? = null, val selectable: Boolean? = null
) : Parcelable, Comparable<Platform> {
    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other shifts every later field.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as Boolean?)

    /**
     * Looked up from Config.startup by id on each access rather than stored, so isGame and isMovie
     * follow whatever the startup data currently says.
     */
    val productType: String?
        get() = Config.startup.getPlatformProductType(id)

    val isGame: Boolean
        get() = productType == "ConsoleGame"
    val isMovie: Boolean
        get() = productType == "Movie"

    /**
     * Equality uses id alone, so two instances with the same id but different names are equal;
     * hashCode keeps to the same rule.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Platform)?.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        // A null shortName yields the text "null" through the string template.
        return "$shortName"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(shortName)
        dest.writeString(name)
        // writeValue keeps a null selectable distinct from false, matching the readValue call in
        // the private constructor.
        dest.writeValue(selectable)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        const val GAME_XBOX = 1010
        const val GAME_GAMECUBE = 1015

        const val GAME_PS2 = 1005
        const val GAME_PS3 = 1080
        const val GAME_PS4 = 1225
        const val GAME_PSP = 1065
        const val GAME_PSVITA = 1205

        const val GAME_XB360 = 1070
        const val GAME_XBONE = 1215

        const val GAME_DS = 1060
        const val GAME_3DS = 1090
        const val GAME_GBA = 1050
        const val GAME_WIIU = 1210
        const val GAME_WII = 1085
        const val GAME_SWITCH = 1245

        const val MOVIE_DVD = 1230
        const val MOVIE_BLURAY = 1235
        const val MOVIE_PSP = 1075

        @JvmField
        @Suppress("unused")
        val CREATOR = object : Parcelable.Creator<Platform> {
            override fun createFromParcel(source: Parcel): Platform {
                return Platform(source)
            }

            override fun newArray(size: Int): Array<Platform?> {
                return arrayOfNulls(size)
            }
        }

        fun getPlatform(id: Int): Platform? {
            return Config.startup.getPlatform(id)
        }

        /**
         * Unknown ids fall through to the generic drawable; for example, 1245 (GAME_SWITCH) gives
         * ic_boxart_switch.
         */
        fun boxArtPlaceholder(id: Int): Int {
            return when (id) {
                GAME_GAMECUBE -> R.drawable.ic_boxart_gamecube
                GAME_XBOX -> R.drawable.ic_boxart_xbox
                GAME_PS2 -> R.drawable.ic_boxart_ps2
                GAME_PSP -> R.drawable.ic_boxart_psp_games
                GAME_PS4 -> R.drawable.ic_boxart_ps4
                GAME_PSVITA -> R.drawable.ic_boxart_vita
                GAME_PS3 -> R.drawable.ic_boxart_ps3
                GAME_XBONE -> R.drawable.ic_boxart_xbone
                GAME_XB360 -> R.drawable.ic_boxart_xbox360
                GAME_DS -> R.drawable.ic_boxart_ds
                GAME_3DS -> R.drawable.ic_boxart_3ds
                GAME_GBA -> R.drawable.ic_boxart_gba
                GAME_WIIU -> R.drawable.ic_boxart_wiiu
                GAME_WII -> R.drawable.ic_boxart_wii
                GAME_SWITCH -> R.drawable.ic_boxart_switch
                MOVIE_BLURAY -> R.drawable.ic_boxart_bluray
                MOVIE_DVD -> R.drawable.ic_boxart_dvd
                MOVIE_PSP -> R.drawable.ic_boxart_psp_movies
                else -> R.drawable.ic_boxart_generic
            }
        }
    }

    /**
     * Orders by name, while equals compares by id.
     */
    override fun compareTo(other: Platform): Int {
        return name.compareTo(other.name)
    }
}
