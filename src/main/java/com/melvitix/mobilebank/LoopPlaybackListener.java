/*
 * Completion listener that rewinds the finished player to position 0, so a later start plays from
 * the beginning.
 */
package com.melvitix.mobilebank;

import android.media.MediaPlayer;

final class LoopPlaybackListener implements MediaPlayer.OnCompletionListener {
    final MainActivity activity;

    LoopPlaybackListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        player.seekTo(0);
    }
}
