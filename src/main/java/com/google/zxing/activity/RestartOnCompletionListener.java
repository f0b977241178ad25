/*
 * Rewinds the MediaPlayer to position zero whenever playback completes, so the sound is ready to
 * play again from its start.
 */
package com.google.zxing.activity;

import android.media.MediaPlayer;

/**
 * 声音播放完成后回到开头
 */
final class RestartOnCompletionListener implements MediaPlayer.OnCompletionListener {
	final CaptureActivity activity;
	RestartOnCompletionListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.seekTo(0);
	}
}
