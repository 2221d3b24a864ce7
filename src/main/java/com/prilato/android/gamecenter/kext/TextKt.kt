package com.prilato.android.gamecenter.kext

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.text.Spanned
import android.util.TypedValue
import androidx.annotation.RawRes
import androidx.core.text.HtmlCompat

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** This many dp in pixels on the context's screen. */
fun Int.dpToPx(context: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()

/** The text of a raw resource (UTF-8). */
fun Resources.readRawResource(@RawRes rawId: Int): String =
        openRawResource(rawId).bufferedReader(Charsets.UTF_8).use { it.readText() }

/** Whether this URL points at a YouTube video page (youtube.com or youtu.be, any subdomain). */
val String.isYouTubeURL: Boolean
    get() {
        val host = Uri.parse(if (startsWith("//")) "https:$this" else this).host?.lowercase() ?: return false
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }
