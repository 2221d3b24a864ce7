/*
 * Checks that no dialog is left showing when a video is prepared again after buffering, a pause
 * and a resume. Robolectric plays no media, so the test calls the VideoView's prepared listener
 * itself with a MediaPlayer set to STARTED, and it reaches the activity's buffering listener
 * through the player's field. It then gives the video to the activity's `mc` field, pauses and
 * resumes the activity, and prepares once more.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.prilato.android.gamecenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameVideoActivityTest {

    @Test
    public void theLoadingDialogGoesWhenTheVideoIsReadyAgainAfterAPauseThatFollowedBuffering() {
        // No media loads under Robolectric, so the address is never fetched; the test drives the
        // callbacks itself.
        ActivityController<GameVideoActivity> controller = Robolectric.buildActivity(GameVideoActivity.class,
                new Intent().putExtra("videoUrl", "http://127.0.0.1:1/trailer.mp4")).setup();
        VideoView video = controller.get().findViewById(R.id.videoview);
        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setState(ShadowMediaPlayer.State.STARTED);
        // Passing a player already in STARTED state to the prepared listener acts as if the video
        // had prepared and begun.
        shadowOf(video).getOnPreparedListener().onPrepared(player);

        // playback stalls (the buffering dialog shows), then moves on (it goes)
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        // One update, then a seek, then another update stalls playback and moves it on, as the
        // comment above describes.
        buffering.onBufferingUpdate(player, 10);
        video.seekTo(5000);
        buffering.onBufferingUpdate(player, 20);

        controller.get().mc.setMediaPlayer(video); // the player a device would have opened
        // The pause and resume are followed by a second prepared callback, the case this test is
        // about.
        controller.pause().resume();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Every dialog shown during the test must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }
}
