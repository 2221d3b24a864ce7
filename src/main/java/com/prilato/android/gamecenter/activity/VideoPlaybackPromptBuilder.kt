/*
 * Fills an alert dialog builder with a prompt asking whether hero videos may play over cellular,
 * and stores the answer in the activity's shared preferences.
 */
package com.prilato.android.gamecenter.activity

import com.prilato.android.gamecenter.R
import androidx.core.content.edit
import com.prilato.android.gamecenter.kext.AlertDialogBuilder

class VideoPlaybackPromptBuilder(private val productActivity: ProductDetailActivity) : (AlertDialogBuilder) -> Unit {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.setTitle(R.string.videos_over_cellular)
        builder.setMessage(R.string.enable_hero_videos_prompt_text)
        // Either answer stops the prompt from showing again; "yes" also enables videos over cellular
        builder.positiveButton.set(R.string.yes) { _, _ ->
            productActivity.sharedPrefs.edit {
                // The core-ktx edit block calls apply by default, so these writes are saved
                // asynchronously.
                putBoolean("displayHeroVideosOverCellularPrompt", false)
                putBoolean("enable4gVideos", true)
            }
        }
        // "No" leaves enable4gVideos untouched, so any value stored earlier stays in place.
        builder.negativeButton.set(R.string.no) { _, _ ->
            productActivity.sharedPrefs.edit {
                putBoolean("displayHeroVideosOverCellularPrompt", false)
            }
        }
    }
}
