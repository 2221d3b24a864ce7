/*
 * Shows a bottom sheet about a bonus game. onCreateView binds the annotated views, then fills them
 * from the ItemOut passed in the arguments. onResume clears the parent's background.
 */
package com.prilato.android.gamecenter.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.ItemOut
import com.prilato.android.gamecenter.kext.setImageUrl
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews

class BonusGameInfoFragment : BottomSheetDialogFragment() {
    companion object {
        /**
         * Argument key under which callers must put the ItemOut before showing the sheet.
         */
        const val ARG_TITLE_OUT = "titleOut"
        /**
         * Pattern for a month name followed by the day number.
         */
        private const val DATE_FORMAT = "MMMM d"
    }

    // Populated by bindViews in onCreateView
    @BindView
    private var boxArt: ImageView? = null
    @BindView
    private var description: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_bonus_game_info, container, false)
        bindViews(root, this)

        // Both !! throw if the arguments or the item are missing.
        val item = arguments!!.getParcelable<ItemOut>(ARG_TITLE_OUT)!!

        // Shows the date 30 days after dateSent, e.g. sent March 3 gives "April 2".
        description!!.text = getString(R.string.bonus_game_info_text, item.dateSent.plusDays(30).toString(DATE_FORMAT))

        // The layout width in pixels is matched to the nearest width the box art URL supports.
        val boxArtWidth = Config.startup.findClosestImageWidth(
                resources.getDimension(R.dimen.game_boxart_width))
        boxArt!!.setImageUrl(
                Config.startup.formatBoxArt(boxArtWidth, item.product.id),
                item.product.placeholderResource)

        return root
    }

    // Makes the container around the sheet's layout transparent
    override fun onResume() {
        super.onResume()
        (view?.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
    }
}
