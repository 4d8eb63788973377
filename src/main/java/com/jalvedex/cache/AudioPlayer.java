package com.jalvedex.cache;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Environment;

import com.jalvedex.Papaya;

import java.io.File;

/**
 * The voice records of the web pages: recording into, and playing, the shared record file
 * (ppy_record/ppy_temp.amr on external storage), which RecordDownloader also fills.
 */
public final class AudioPlayer {
	private static MediaPlayer player;

	private AudioPlayer() {
	}

	static File recordFile() {
		// One fixed file, so each recording or download replaces the last.
		return new File(Environment.getExternalStorageDirectory(), "ppy_record/ppy_temp.amr");
	}

	/** Prepares the record folder. */
	public static void initialize(Application application) {
		File folder = recordFile().getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs())
			Logger.w("Failed to create %s", folder);
	}

	/** 1 when recording started, else 0. */
	public static int startRecord() {
		return Papaya.recorder != null && Papaya.recorder.start(recordFile()) ? 1 : 0;
	}

	public static void stopRecord() {
		if (Papaya.recorder != null)
			Papaya.recorder.stop();
	}

	/** Plays the file from its start, stopping what played before; 1 when it plays, else 0. */
	public static synchronized int PlayMusic(File file) {
		// Stops and releases the old player first so only one plays.
		stopPlayer();
		try {
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
			return 1;
		} catch (Exception e) {
			Logger.e(e, "Failed to play %s", file);
			// Releases the player that failed to prepare or start, so it holds nothing.
			stopPlayer();
			return 0;
		}
	}

	public static synchronized void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				Logger.w(e, "Failed to stop the player");
			}
			// release runs even when stop throws.
			player.release();
			player = null;
		}
	}

	/** Ends playing and recording. */
	public static void releaseSound() {
		stopPlayer();
		stopRecord();
	}
}
