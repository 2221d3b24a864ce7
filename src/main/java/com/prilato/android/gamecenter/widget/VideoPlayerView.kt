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
 * Plays the video at [url] in place, for feed rows: the players come from a shared [MediaManager]
 * that keeps the most recently used ones prepared. [onReady] runs when playback starts showing,
 * [onEnd] when it completes. [scaleType] is one of SCALE_FIT, SCALE_FILL, SCALE_CROP.
 */
class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : TextureView(context, attrs, defStyle), TextureView.SurfaceTextureListener {

    companion object {
        private val LOG_TAG = VideoPlayerView::class.java.simpleName

        const val SCALE_FIT = 0
        const val SCALE_FILL = 1
        const val SCALE_CROP = 2

        fun createManager(cacheSize: Int) = MediaManager(cacheSize)
    }

    /**
     * Keeps up to cacheSize players, one per URL, dropping the least recently used.
     */
    class MediaManager(private val cacheSize: Int) {
        private val players = object : LinkedHashMap<String, Player>(cacheSize, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Player>): Boolean =
                (size > cacheSize).also { if (it) eldest.value.mediaPlayer.release() }
        }

        internal fun obtain(url: String): Player = players.getOrPut(url) { Player(url) }

        fun release() {
            players.values.forEach { it.mediaPlayer.release() }
            players.clear()
        }
    }

    internal class Player(url: String) {
        val mediaPlayer = MediaPlayer()
        var prepared = false
        var playWhenPrepared = false
        var view: VideoPlayerView? = null

        init {
            mediaPlayer.setOnPreparedListener {
                prepared = true
                view?.onPrepared(this)
            }
            mediaPlayer.setOnCompletionListener { view?.onEnd?.invoke() }
            mediaPlayer.setOnErrorListener { _, what, extra ->
                Log.e(LOG_TAG, "Error $what/$extra playing $url")
                playWhenPrepared = false
                true
            }
            try {
                mediaPlayer.setDataSource(url)
                mediaPlayer.prepareAsync()
            } catch (ex: Exception) {
                Log.e(LOG_TAG, "Cannot open $url", ex)
            }
        }
    }

    var mediaManager: MediaManager? = null

    var scaleType: Int = SCALE_FIT
        set(value) {
            field = value
            updateTransform()
        }

    var onReady: (() -> Unit)? = null

    var onEnd: (() -> Unit)? = null

    var volume: Float = 1f
        set(value) {
            field = value
            player?.takeIf { it.prepared }?.mediaPlayer?.setVolume(value, value)
        }

    private var player: Player? = null

    private var surface: Surface? = null

    /** Setting a URL readies its player; null lets go of the current one. */
    var url: String? = null
        set(value) {
            if (value == field) return
            player?.let { detachPlayer(it) }
            field = value
            player = value?.let { mediaManager?.obtain(it) }?.also { attachPlayer(it) }
        }

    val isPlayingOrBuffering: Boolean
        get() = player?.let { it.playWhenPrepared || (it.prepared && it.mediaPlayer.isPlaying) } ?: false

    init {
        surfaceTextureListener = this
    }

    /** Starts playback, at once or as soon as the player is ready; false when there is nothing to play. */
    fun play(): Boolean {
        val p = player ?: return false
        p.playWhenPrepared = true
        if (p.prepared) onPrepared(p)
        return true
    }

    fun pause() {
        val p = player ?: return
        p.playWhenPrepared = false
        if (p.prepared && p.mediaPlayer.isPlaying) p.mediaPlayer.pause()
    }

    private fun attachPlayer(p: Player) {
        p.view = this
        surface?.let { p.mediaPlayer.setSurface(it) }
    }

    private fun detachPlayer(p: Player) {
        pause()
        if (p.view === this) {
            p.view = null
            p.mediaPlayer.setSurface(null)
        }
    }

    private fun onPrepared(p: Player) {
        if (p !== player) return
        updateTransform()
        if (p.playWhenPrepared && surface != null && !p.mediaPlayer.isPlaying) {
            p.mediaPlayer.setVolume(volume, volume)
            p.mediaPlayer.start()
            onReady?.invoke()
        }
    }

    private fun updateTransform() {
        val p = player?.takeIf { it.prepared } ?: return
        val vw = p.mediaPlayer.videoWidth.toFloat()
        val vh = p.mediaPlayer.videoHeight.toFloat()
        if (vw <= 0 || vh <= 0 || width == 0 || height == 0) return
        // The texture is stretched to the view; scale it back to the video's aspect.
        val sx = width / vw
        val sy = height / vh
        val scale = when (scaleType) {
            SCALE_CROP -> maxOf(sx, sy)
            SCALE_FILL -> return setTransform(null)
            else -> minOf(sx, sy)
        }
        setTransform(Matrix().apply { setScale(vw * scale / width, vh * scale / height, width / 2f, height / 2f) })
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        player?.let {
            attachPlayer(it)
            onPrepared(it)
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = updateTransform()

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.let { detachPlayer(it) }
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }
}
