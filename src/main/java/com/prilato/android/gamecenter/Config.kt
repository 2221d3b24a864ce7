/*
 * Supplies app-wide settings: a few fixed constants, plus values parsed once from the bundled raw
 * JSON resource into a private ConfigJSON through Gson, which the public properties expose. Each
 * of those getters reads the single parsed instance, except startup, which comes from
 * UpdateManager. The share helpers fill placeholder templates from the same JSON with ids and a
 * slugged title.
 */
package com.prilato.android.gamecenter

import android.net.Uri
import com.prilato.android.gamecenter.api.other.`object`.Startup
import com.prilato.android.gamecenter.utility.DateTime
import com.google.gson.GsonBuilder
import androidx.core.net.toUri
import com.prilato.android.gamecenter.kext.readRawResource

object Config {

    val gamespotAddressUri: Uri = "https://www.gamespot.com".toUri()
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    const val TIMEOUT_SESSION_ID_MILLIS = 30 * 60 * 1000L
    /**
     * One hour in milliseconds, 3,600,000.
     */
    const val followSyncFreshnessMillis = 60 * 60 * 1000L

    val pushAPIHost: String
        get() = configJson.pushApiHost

    val retailAPIHost: String
        get() = configJson.retailApiHost

    val retailAPISource: String
        get() = configJson.retailApiSource

    /**
     * Not from the JSON; reads UpdateManager's current settings on every access.
     */
    val startup: Startup
        get() = UpdateManager.settings

    val startupPath: String
        get() = configJson.startupPath

    // email address used to hear from user for customer care
    val supportEmailAddress: String
        get() = configJson.supportEmailAddress

    // addresses to open to allow users to view the legal disclaimer
    val termsOfUseUrl: String
        get() = configJson.termsOfUseUrl

    val privacyPolicyUrl: String
        get() = configJson.privacyPolicyUrl

    // Streaming Terms of Use
    val gdprTermsUrl: String
        get() = configJson.streamingTosUrl
    val googleSignInClientId: String
        get() = configJson.googleSignInClient

    // Gift certificate TOS
    val giftCertificateTosUrl: String
        get() = configJson.giftCertificateTosUrl

    val isConsoleLoggingEnabled: Boolean
        get() = configJson.enableConsoleLogging

    // visual notification
    const val snackbarDurationMs = 0

    // GameSpot proxy content
    //
    // Connector for SharePure url on gamespot
    fun shareImageUrl(productId: Long, productTitle: String, imageId: Long): String {
        // Slug is built in two passes: each non-word character becomes a space, then each
        // whitespace run becomes one dash, so "Halo: Infinite!" gives "Halo-Infinite-".
        val replaceWithDash = Regex("\\s+")
        val sluggedTitle = replaceWithDash.replace(productTitle.replace(Regex("\\W"), " "), "-")

        val sb = StringBuilder()

        configJson.apply {
            val templateEntries = Regex("""\{\w+\}""")

            // Walks the {word} placeholders in order, copying literal text between matches and
            // substituting known keys; unknown keys are dropped. With template
            // "g/{title}/{imageId}" and imageId 7 the result is "g/Halo-Infinite-/7".
            val matches = templateEntries.findAll(shareImageTemplate)
            var lastIndex = 0

            for (match in matches) {
                val range = match.range

                sb.append(shareImageTemplate.substring(lastIndex, range.first))

                when (match.value) {
                    "{title}" -> sb.append(sluggedTitle)
                    "{productId}" -> sb.append(productId)
                    "{imageId}" -> sb.append(imageId)
                    else -> sb.append("")
                }

                // The match range is inclusive, so the next literal chunk starts one past the
                // closing brace.
                lastIndex = range.last + 1

                println(match.value)
            }
            // Appends whatever trails the last placeholder, or the whole template when none
            // matched.
            sb.append(shareImageTemplate.substring(lastIndex))
        }

        return sb.toString()
    }

    fun shareNewsUrl(id: Long) : String {
        // Replaces every occurrence of {id}, with no title slug.
        return configJson.shareNewsTemplate.replace("{id}", id.toString())
    }
    // Connector for SharePure url on gamespot
    fun shareVideoUrl(productId: Long, productTitle: String, videoId: Long): String {
        // Same slugging and substitution as shareImageUrl, but over shareVideoTemplate and
        // recognising {videoId} instead of {imageId}.
        val replaceWithDash = Regex("\\s+")
        val sluggedTitle = replaceWithDash.replace(productTitle.replace(Regex("\\W"), " "), "-")

        val sb = StringBuilder()

        configJson.apply {
            val templateEntries = Regex("""\{\w+\}""")

            val matches = templateEntries.findAll(shareVideoTemplate)
            var lastIndex = 0

            for (match in matches) {
                val range = match.range

                sb.append(shareVideoTemplate.substring(lastIndex, range.first))

                when (match.value) {
                    "{title}" -> sb.append(sluggedTitle)
                    "{productId}" -> sb.append(productId)
                    "{videoId}" -> sb.append(videoId)
                    else -> sb.append("")
                }

                lastIndex = range.last + 1
            }
            sb.append(shareVideoTemplate.substring(lastIndex))
        }

        return sb.toString()
    }

    // heroImage container ratios, this is height / width
    const val heroRatioPortrait = 1.0f
    /**
     * Height over width, so a 1000-pixel-wide landscape container is 375 pixels tall.
     */
    const val heroRatioLandscape = 0.375f

    /**
     * Declared before configJson so it is already built when configJson's initializer runs during
     * object initialization.
     */
    private val gson = GsonBuilder()
            .registerTypeAdapter(DateTime::class.java, DateTime.GsonAdapter())
            .create()

    /**
     * Gson creates this through its no-argument constructor and overwrites only fields found in
     * the JSON, so keys missing from the resource keep these initial values.
     */
    private class ConfigJSON {
        val enableConsoleLogging = false   // default
        val retailApiHost = ""
        val retailApiSource = ""
        val pushApiHost = ""
        val supportEmailAddress = ""
        val startupPath = ""
        val giftCertificateTosUrl = ""
        val termsOfUseUrl = ""
        val streamingTosUrl = ""
        val privacyPolicyUrl = ""
        val shareNewsTemplate = ""
        val shareImageTemplate = ""
        val shareVideoTemplate = ""
        val googleSignInClient = ""
    }

    private val configJson: ConfigJSON = run {
        val jsonText = App.instance.resources.readRawResource(R.raw.config)
        // The !! throws if Gson yields null, which makes initializing Config fail.
        gson.fromJson<ConfigJSON>(jsonText, ConfigJSON::class.java)!!
    }
}
