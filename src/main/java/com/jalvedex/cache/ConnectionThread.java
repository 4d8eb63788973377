/*
 * Thread that owns the server connection. run loads core data, connects and logs in, then loops
 * about every 50 ms: it receives one message, decodes it into a Vector, dispatches it, and polls
 * the login and image version managers. While disconnected it retries every connectInterval ms and
 * resets to 3 s on success. A command goes first to sessionHost.dispatchCmd, and only the ones it
 * refuses reach the switch in handleCommand, which posts UI work through
 * ThreadUtils.runInHandlerThread. State changes come back through onConnectionStateUpdated.
 */
package com.jalvedex.cache;

import android.graphics.Paint;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

public final class ConnectionThread extends Thread implements
		Connection.ConnectionCallback {
	/**
	 * Intervals are in milliseconds: a 3 s start, raised by 1 s per failed background retry up to
	 * 30 s.
	 */
	private static int defaultConnectInterval = 3000;
	/**
	 * Static, so the count is shared by every instance and incremented once per loop pass.
	 */
	private static int loopCount = 0;
	private static int maxConnectInterval = 30000;
	private long lastLoopTime = 0L;
	public Paint fontPaint = new Paint();
	private String host = PapayaConfigBase.DEFAULT_HOST;
	private int connectInterval = defaultConnectInterval;
	public Connection connection;
	public String serverName = Papaya.getString(R
			.stringID("base_fpapaya"));
	private SessionHost sessionHost;
	public boolean stopped = false;

	/**
	 * serverName starts from a string resource. It is replaced by element 0 of the stored
	 * "papayafact" vector if that exists, and becomes empty if decoding it fails.
	 */
	public ConnectionThread(SessionHost host) {
		this.sessionHost = host;
		if (!PapayaUtil.exist("papayafact"))
			return;
		byte[] data = PapayaUtil.read("papayafact");
		if (data != null)
			try {
				this.serverName = ((String) ((Vector) PapayaUtil.loads(data))
						.elementAt(0));
				return;
			} catch (Exception exception) {
				this.serverName = "";
				return;
			}
	}

	private void handleCommand(Vector vector)
    {
		// Element 0 is always the command code; code 9999 is kept out of the verbose log.
		int cmd = ((Integer) vector.elementAt(0)).intValue();
		if (cmd != 9999)
		{
			if (Logger.verbose)
				Logger.d("recv %d", new Object[] { Integer.valueOf(cmd) });
		}

		// If the session host handles the command, the switch is skipped; any Throwable in the
		// switch is logged, not thrown.
		boolean dispatched = this.sessionHost.dispatchCmd(cmd, vector);
		try {
			if (dispatched)
				return;
			switch (cmd)
			{
				default:
					if (!Logger.verbose)
						return;
					Logger.d("unknown POTP cmd: " + cmd);
					return;
				case 36:
					{
						this.serverName = ((String) vector.elementAt(1));
						return;
					}
				case 19:
					{
						AppNavigator.showInfo((String) vector.elementAt(1));
						return;
					}
				case 62:
				case 87:
				case 106:
				case 9999:
				case 10005:
				case 111:
					return;
				case 63:
					{
						vector.elementAt(1);
						return;
					}
				// Upload result: element 1 is the return code (above 0 means success) and element
				// 2 is a tag. A Number tag goes to the notifier classes. A String tag "12-34"
				// gives activity 12 and upload 34 for the fire tasks.
				case 71:
					{
						int retCode = StringUtils.sgetInt(vector, 1);
						Object tag = StringUtils.sget(vector, 2);
						if (!(tag instanceof Number))
						{
							if ((tag instanceof String))
							{
								String tagStr = (String)tag;
								// A tag with no "-" makes tagparts[1] throw, which the outer catch
								// logs. A tag with more than two parts is dropped.
								String[] tagparts = tagStr.split("-");
								int activityId = StringUtils.intValue(tagparts[0]);
								int uploadId = StringUtils.intValue(tagparts[1]);
								int imageId = 0;
								// The image id is read from index 3 only when the vector has more
								// than four elements; otherwise it stays 0.
								if (vector.size() > 4)
									imageId = StringUtils.intValue(vector.get(3));

								if (tagparts.length == 2)
								{
									if (retCode > 0)
									{
										ThreadUtils.runInHandlerThread(new ImageUploadedFireTask(activityId, uploadId, imageId));
										return;
									}

									ThreadUtils.runInHandlerThread(new ImageUploadFailedFireTask(activityId, uploadId));
									return;
								}
							}

							return;
						}
						int imageId = 0;
						if (vector.size() > 4)
							imageId = StringUtils.intValue(vector.get(3));

						if (retCode > 0)
						{
							ThreadUtils.runInHandlerThread(new ImageUploadedNotifier(tag, imageId));
							return;
						}

						ThreadUtils.runInHandlerThread(new ImageUploadFailedNotifier(tag));
						return;
					}
				case 99:
					{
						AppNavigator.showInfo((String) vector.get(2));
						return;
					}
				case 107:
					{
						ThreadUtils.runInHandlerThread(new CheckUpdateTask
								(vector));
						return;
					}
				case 108:
					{
						ThreadUtils.runInHandlerThread(new ServerPushUpdateTask
								(vector));
						return;
					}
				case 109:
					{
						ThreadUtils.runInHandlerThread(new FeatureVisibleTask
								(vector));
						return;
					}
				// Switches host. Closing the connection makes the run loop reconnect to the new
				// host once connectInterval passes. Login runs here only if the state still reads
				// connected.
				case 201:
					{
						this.host = ((String) vector.elementAt(1));
						try {
							this.connection.close();
						} catch (Exception ignored) {
						}
						if (isConnected())
							Papaya.getSession().login();
						return;
					}
				case 602:
					{
						Papaya.dataTable.put(StringUtils.sgetInt(vector, 1),
								(String) StringUtils.sget(vector, 2));
						Papaya.dataTable.fireDataStateChanged();
						return;
					}
				// Element 1 gives the compression type; for type 1, element 2 holds a zlib-packed
				// serialized command, which is unpacked and sent back through handleCommand.
				case 1000:
					{
						int compressType = StringUtils.intValue(vector.get(1));
						if (compressType == 1)
						{
							byte[] zipData = (byte[])vector.get(2);
							byte[] unzipped = FileUtils.decompressZlib(new ByteArrayInputStream(zipData));
							if (unzipped != null)
							{
								handleCommand((Vector) PapayaUtil.loads(unzipped));
								return;
							}

							Logger.w("failed to decompress %s", new Object[] { vector });
							return;
						}

						Logger.w("unknown compress type %d", new Object[] { compressType });
						return;
					}
			}
		} catch (Throwable throwable) {
			Logger.e(throwable, "process_commands", new Object[0]);
		}
		return;
	}

	/**
	 * Each call adds 1000 ms: 3000 goes to 4000, and the value stops at 30000 after 27 calls.
	 */
	private void increaseConnectInterval() {
		this.connectInterval = Math.min(this.connectInterval + 1000,
				maxConnectInterval);
	}

	/**
	 * Handles at most one received message per call; a null read does nothing, and errors are
	 * logged rather than ending the run loop.
	 */
	private void process_commands() throws Exception {
		try {
			if (!this.stopped) {
				byte[] bytes = this.connection.recv();
				if (bytes == null)
					return;
				Vector vector = (Vector) PapayaUtil.loads(bytes);
				if (vector != null)
					handleCommand(vector);
			}
		} catch (Exception exception) {
			Logger.e(exception, "Error in process_commands",
					new Object[0]);
		}
	}

	/**
	 * The loop body runs once, opening a connection to host on port 1237; state 2 means connected.
	 * A success resets the retry interval.
	 */
	final boolean connect() {
		for (int i = 0; i <= 0; i++) {
			connection = Connection.getConnecter(0, this);
			connection.connect(host, 1237);
			if (connection.state() == 2)
				break;
		}
		boolean connected = false;
		int state = connection.state();
		if (state == 2)
			connected = true;
		if (connected)
			connectInterval = defaultConnectInterval;
		return connected;
	}

	/**
	 * Line height is descent minus ascent; descent is positive and ascent negative in Paint
	 * metrics.
	 */
	public final int fontgetHeight() {
		return (int) (this.fontPaint.descent() - this.fontPaint.ascent());
	}

	public final int fontstringWidth(String text) {
		return (int) this.fontPaint.measureText(text);
	}

	public final int fontsubstringWidth(String text, int start,
			int end) {
		return (int) this.fontPaint.measureText(text, start,
				end);
	}

	/**
	 * Reads connection, so it must not be called before connect() has set one.
	 */
	public final boolean isConnected() {
		return connection.state() == 2;
	}

	@Override
    public final void onConnectionStateUpdated(int oldState, int newState)
    {
		Logger.d("onConnectionStateUpdated %d, %d",
				new Object[] { Integer.valueOf(oldState), Integer.valueOf(newState) });
		// State 0 is lost and 2 is established. The overlay dialog appears on loss only if the old
		// state was not 1 and the app is in the foreground.
		if (oldState != newState)
			if (newState == 0)
			{
				this.sessionHost.fireConnectionLost();
				if ((oldState != 1) && (!this.sessionHost.isBackground()))
				{
					PPYInterfaceBase.getInstance().notifyCanvasActivityConnectionLost();
					AppNavigator.showOverlayDialog(6);
				}

			}
			else if (newState == 2)
			{
				this.sessionHost.fireConnectionEstablished();
				AppNavigator.removeOverlayDialog(6);
			}
	}

	public final void requestImage(int type, int id, int seed) {
		// Command 71 carries the image type, id and seed; the server's reply with the same code is
		// handled in handleCommand.
		send(71, new Object[] { Integer.valueOf(type),
				Integer.valueOf(id), Integer.valueOf(seed) });
	}

	public final void resetConnectInterval() {
		this.connectInterval = defaultConnectInterval;
	}

	@Override
    public final void run()
    {
		// Core data is loaded before the first connection attempt and login.
		Papaya.getSession().loadCoreData();
		try
		{
			if (connect())
			Papaya.getSession().login();
			else if (!this.sessionHost.isBackground())
			AppNavigator.showOverlayDialog(6);

			long lastConnectTime = System.currentTimeMillis();
			while (!this.stopped)
			{
				if (this.connection.state() != 2)
				{
					// Retries only after connectInterval ms have passed since the last failure; in
					// between, it sleeps 500 ms.
					if (System.currentTimeMillis() - lastConnectTime >= this.connectInterval)
					{
						if (connect())
						{
							Papaya.getSession().login();
						}
						else
						{
							lastConnectTime = System.currentTimeMillis();
							// The interval only grows in the background, so foreground retries
							// keep their current pace.
							if (this.sessionHost.isBackground())
								increaseConnectInterval();
						}
					}
					else
					{
						Logger.d("save sleeep : %d", new Object[] { Integer.valueOf(this.connectInterval) });
						StringUtils.safeSleep(500L);
					}
				}

				loopCount += 1;
				process_commands();

				Papaya.loginManager.poll();
				ImageVersionManager imageVersion = CacheManagerBase.getImageVersion();
				if (imageVersion != null)
					imageVersion.poll();

				Thread.yield();

				// Sleeps for the rest of a 50 ms period measured from the end of the last pass,
				// and at least 1 ms; if lastLoopTime is 1000 and it is now 1030, it sleeps 20 ms.
				StringUtils.safeSleep(Math.max(1L, this.lastLoopTime + 50L - System.currentTimeMillis()));

				this.lastLoopTime = System.currentTimeMillis();
            }
		}
		catch (Exception exception)
		{
			Logger.e(exception, "exception in PapayaThread", new Object[0]);
		}
		Logger.i("PapayaThread exits", new Object[0]);
	}

	/**
	 * Builds [cmd, args...] and sends it; if no connection exists yet, the command is dropped.
	 */
	public final void send(int cmd, Object... args) {
		if (this.connection == null) {
			if (Logger.verbose)
				Logger.d("skip send cmd, con is null", new Object[0]);
			return;
		}
		Vector vector = new Vector();
		vector.add(Integer.valueOf(cmd));
		for (int i = 0; i < args.length; i++)
			vector.add(args[i]);
		this.connection.send(vector);
		if (Logger.verbose)
			Logger.d("potp send: " + vector, new Object[0]);
	}

	public final void send(List list) {
		if (this.connection != null) {
			this.connection.send(list);
			if (Logger.verbose)
				Logger.d("potp send: " + list, new Object[0]);
		} else if (Logger.verbose) {
			Logger.d("skip send, con is null", new Object[0]);
			return;
		}
	}

	/**
	 * Sends every chunk of exactly 512 bytes as command 20 while more than 512 bytes remain, and
	 * returns the tail for the caller. For 1200 bytes it sends two chunks and returns 176 bytes.
	 * For 1024 bytes it sends one chunk and returns 512. An array of 512 bytes or fewer is
	 * returned whole.
	 */
	final byte[] sendlarge(byte[] bytes) {
		int offset = 0;
		while (true) {
			byte[] data;
			if (bytes.length - offset > 512)
			{
				data = new byte[512];
			}
			else
			{
				if (offset != 0)
				{
					data = new byte[bytes.length - offset];
					System.arraycopy(bytes, offset, data, 0, bytes.length - offset);
					return data;
				}
				return bytes;
			}
			System.arraycopy(bytes, offset, data, 0, 512);
			send(20, new Object[] { data });
			offset += 512;
		}
	}

	public final void showPmailnum(Vector vector) {
	}

	public final void updateProgress(int progress) {
	}
}
