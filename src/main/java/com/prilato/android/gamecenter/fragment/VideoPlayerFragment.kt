/*
 * Plays one video and keeps its position in milliseconds across pause and recreation. onCreate
 * restores the position, and onCreateView builds the VideoView and seeks to it. onPause records
 * the position and pauses, and onSaveInstanceState stores it. onDestroyView releases the player.
 */
package com.prilato.android.gamecenter.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import com.prilato.android.gamecenter.R

/**
 * Plays the video at the argument "url" with the platform's player and its playback controls,
 * resuming where it was after recreation.
 */
class VideoPlayerFragment : BaseFragment() {

    private var videoView: VideoView? = null

    /**
     * In milliseconds, the unit of VideoView.currentPosition and seekTo.
     */
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        position = savedInstanceState?.getInt("position") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a "url" argument the fragment has no view.
        val url = arguments?.getString("url") ?: return null
        return VideoView(inflater.context).apply {
            videoView = this
            setMediaController(MediaController(inflater.context).also { it.setAnchorView(this) })
            // Playback starts on its own once the video is ready.
            setOnPreparedListener { start() }
            setOnErrorListener { _, _, _ ->
                showErrorMessage(R.string.error_playing_video)
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                true
            }
            setVideoURI(Uri.parse(url))
            // A seek before preparation is applied once the video is prepared.
            seekTo(position)
        }
    }

    override fun onPause() {
        videoView?.let {
            // Read before pausing, so a later resume or save starts from here.
            position = it.currentPosition
            it.pause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the live position while the view exists, else the one recorded in onPause.
        outState.putInt("position", videoView?.currentPosition ?: position)
    }

    override fun onDestroyView() {
        videoView?.stopPlayback()
        // Clearing the reference stops onPause and onSaveInstanceState from using a released
        // player.
        videoView = null
        super.onDestroyView()
    }
}
