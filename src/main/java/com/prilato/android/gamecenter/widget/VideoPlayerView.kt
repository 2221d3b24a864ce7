package com.prilato.android.gamecenter.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView

/**
 * Plays a video from [url] on a texture. Players come from a shared [MediaManager], which keeps
 * up to its size of them (by URL, least recently used dropped first), so a row scrolled back into
 * view resumes without loading again.
 */
class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        TextureView(context, attrs), TextureView.SurfaceTextureListener {

    class MediaManager internal constructor(private val size: Int) {
        private val players = object : LinkedHashMap<String, MediaPlayer>(size, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MediaPlayer>): Boolean =
                (this.size > this@MediaManager.size).also { if (it) eldest.value.release() }
        }
        internal val prepared = HashSet<String>()

        internal fun playerFor(url: String): Pair<MediaPlayer, Boolean> =
            players[url]?.let { it to false } ?: MediaPlayer().also { players[url] = it } to true

        internal fun drop(url: String) {
            players.remove(url)?.release()
            prepared -= url
        }

        fun release() {
            players.values.forEach { it.release() }
            players.clear()
            prepared.clear()
        }
    }

    var mediaManager: MediaManager? = null

    /** How the video fills the view: [SCALE_FIT] (stretched), [SCALE_INSIDE] or [SCALE_CROP]. */
    var scaleType = SCALE_FIT
        set(value) { field = value; applyScale() }

    /** Called once the first frames are ready to show. */
    var onReady: (() -> Unit)? = null
    /** Plays [url] whenever a surface to play on becomes available. */
    var autoPlay = false

    /** Called when playback reaches the end. */
    var onEnd: (() -> Unit)? = null

    var volume = 1f
        set(value) {
            field = value
            player?.setVolume(value, value)
        }

    /** Setting another URL (or null) stops what was playing. */
    var url: String? = null
        set(value) {
            if (field != value) pause()
            field = value
        }

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var buffering = false

    val isPlayingOrBuffering: Boolean
        get() = buffering || (player?.isPlaying ?: false)

    init {
        surfaceTextureListener = this
    }

    /** Starts playing [url]; false when there is nothing to play or no surface to play on. */
    fun play(): Boolean {
        val source = url ?: return false
        val target = surface ?: return false
        val manager = mediaManager ?: return false
        return try {
            val (mp, isNew) = manager.playerFor(source)
            player = mp
            mp.setSurface(target)
            mp.setVolume(volume, volume)
            mp.setOnVideoSizeChangedListener { _, _, _ -> applyScale() }
            mp.setOnCompletionListener { if (player === it) onEnd?.invoke() }
            mp.setOnInfoListener { p, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && player === p) onReady?.invoke()
                false
            }
            if (isNew || source !in manager.prepared) {
                buffering = true
                mp.setOnPreparedListener {
                    manager.prepared += source
                    buffering = false
                    if (player === it) it.start()
                }
                if (isNew) {
                    mp.setDataSource(source)
                    mp.prepareAsync()
                }
            } else {
                mp.start()
                onReady?.invoke()
            }
            true
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Unable to play $source", e)
            if (source !in manager.prepared) manager.drop(source)
            buffering = false
            player = null
            false
        }
    }

    fun pause() {
        buffering = false
        player?.let { if (it.isPlaying) it.pause() }
        player = null
    }

    private fun applyScale() {
        val mp = player ?: return
        val vw = mp.videoWidth.toFloat()
        val vh = mp.videoHeight.toFloat()
        if (vw <= 0f || vh <= 0f || width == 0 || height == 0) return
        val fit = (width / vw) / (height / vh)
        val matrix = Matrix()
        when (scaleType) {
            // Scales the stretched picture back to the video's shape, inside or over the view.
            SCALE_INSIDE -> if (fit > 1) matrix.setScale(1 / fit, 1f, width / 2f, height / 2f)
                            else matrix.setScale(1f, fit, width / 2f, height / 2f)
            SCALE_CROP -> if (fit > 1) matrix.setScale(1f, fit, width / 2f, height / 2f)
                          else matrix.setScale(1 / fit, 1f, width / 2f, height / 2f)
        }
        setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        if (autoPlay) play()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = applyScale()

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        pause()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    companion object {
        private const val LOG_TAG = "VideoPlayerView"

        const val SCALE_FIT = 0
        const val SCALE_INSIDE = 1
        const val SCALE_CROP = 2

        fun createManager(size: Int) = MediaManager(size)
    }
}
