package com.jalvedex.cache;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Records the microphone into an AMR file, one recording at a time (Papaya.recorder).
 */
public final class Recorder {
	private MediaRecorder recorder;

	/** Stops a running recording first; false when the recording can't start. */
	public synchronized boolean start(File file) {
		stop();
		try {
			// MediaRecorder needs this order: source, output format, encoder, file, then prepare
			// and start.
			this.recorder = new MediaRecorder();
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			this.recorder.setOutputFile(file.getAbsolutePath());
			this.recorder.prepare();
			this.recorder.start();
			return true;
		} catch (Exception e) {
			Logger.e(e, "Failed to start recording to %s", file);
			// Releases a half set-up recorder, so none stays held after a failed start.
			stop();
			return false;
		}
	}

	public synchronized void stop() {
		if (this.recorder != null) {
			try {
				// stop throws when nothing valid was recorded; release still runs.
				this.recorder.stop();
			} catch (Exception e) {
				Logger.w(e, "Failed to stop recording");
			}
			this.recorder.release();
			this.recorder = null;
		}
	}
}
