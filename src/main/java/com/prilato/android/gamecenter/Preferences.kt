/*
 * Holds the key names for settings stored in a private preferences file named "prefs", plus
 * related timing constants and bit flags. Callers read and write those keys through sharedPrefs.
 * The news fetch flags are combined into one integer, which is stored under NEWS_FETCH_FLAGS.
 */
package com.prilato.android.gamecenter

import android.content.Context
import android.content.SharedPreferences
import java.util.Collections

@Suppress("unused")
object Preferences {
    const val GFAT_VISITOR_ID = "GFATVisitorId"
    const val GFAT_SESSION_ID = "GFATSessionId"
    const val GFAT_SESSION_CREATED_MILLIS = "gfatCreatedMillis"

    const val ENABLE_VIDEOS_OVER_4G = "enable4gVideos"
    const val DISPLAY_4G_PROMPT = "displayHeroVideosOverCellularPrompt"

    const val Q_HIDE_GUIDE = "q.hideGuide"
    const val COUNTRY_CODE_SETTING = "countryCode"
    const val NEXT_APP_REVIEW_PROMPT_MILLIS = "nextReviewPromptMillis"
    const val LAST_UPDATE_STARTUP = "updates.settingsUpdated"
    const val LAST_UPDATE_PERIODIC = "updates.periodic"
    const val GDPR_DISCLAIMER_AGREED = "gdprDisclaimer.agreed"
    const val WHATS_NEW_VERSION = "whatsNew.version"

    const val GCM_REG_ID = "gcmRegId"

    // preference keys kept as they are when settings are reset
    val STATICS: Set<String> = Collections.unmodifiableSet(setOf(
            COUNTRY_CODE_SETTING,
            LAST_UPDATE_STARTUP
    ))

    const val AUTOFOLLOW_ENABLED = "session.newsPlus.autofollowEnabled"

    const val AUTOFOLLOW_NEXT_PROMPT_MS = "session.newsPlus.autofollowNextPromptMs"

    const val LAST_PARTIAL_PROMPT_MS = "session.lastPartialNotification"

    /**
     * This is 5 × 60 × 1000 = 300000 milliseconds, which is five minutes.
     */
    const val PROMPTS_SHORT_DELAY_MS = 5 * 60 * 1000L

    /**
     * The getter asks App.instance for the file on every access, so App.instance must already be
     * set before any read.
     */
    val sharedPrefs: SharedPreferences
        get() = App.instance.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    const val NEWS_FETCH_FLAGS = "session.newsPlusFetchFlags"
    /**
     * Each flag is a separate bit, so several flags can be combined with "or" and tested with
     * "and".
     */
    const val NEWS_FETCH_FLAG_ALL_NEWS = 0x01
    const val NEWS_FETCH_FLAG_ALL_SCREENSHOTS = 0x02
    const val NEWS_FETCH_FLAG_ALL_VIDEOS = 0x04
    const val NEWS_FETCH_FLAG_FOLLOWING_NEWS = 0x08
    const val NEWS_FETCH_FLAG_FOLLOWING_SCREENSHOTS = 0x10
    const val NEWS_FETCH_FLAG_FOLLOWING_VIDEOS = 0x20
    /**
     * 0x01 or 0x02 or 0x04 gives 0x07.
     */
    const val NEWS_FETCH_MASK_ALL = NEWS_FETCH_FLAG_ALL_NEWS or NEWS_FETCH_FLAG_ALL_SCREENSHOTS or NEWS_FETCH_FLAG_ALL_VIDEOS
    /**
     * 0x08 or 0x10 or 0x20 gives 0x38.
     */
    const val NEWS_FETCH_MASK_FOLLOWING = NEWS_FETCH_FLAG_FOLLOWING_NEWS or NEWS_FETCH_FLAG_FOLLOWING_SCREENSHOTS or NEWS_FETCH_FLAG_FOLLOWING_VIDEOS
    /**
     * 0x07 or 0x38 gives 0x3F, so by default all six fetch flags are on.
     */
    const val NEWS_FETCH_FLAGS_DEFAULT = NEWS_FETCH_MASK_ALL or NEWS_FETCH_MASK_FOLLOWING
}
