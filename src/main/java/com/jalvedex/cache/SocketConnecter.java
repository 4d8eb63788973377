/*
 * Implements Connection over a TCP socket with length-prefixed frames: each frame is a 4-byte
 * big-endian length followed by that many bytes. connect opens the socket and starts a reader
 * thread running run, which assembles incoming frames into a queue drained by recv, flushes queued
 * outgoing bytes after each poll, and sends a small message after a long idle stretch. send
 * serializes an object with PapayaUtil.dumps, queues the prefix and body, and tries to flush them
 * at once. State is 1 while connecting, 2 when connected, 3 while closing, and 0 once closed or
 * after a failed connect.
 */
package com.jalvedex.cache;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public final class SocketConnecter extends Connection implements Runnable
{
	/**
	 * Complete incoming frames, oldest first; Vector methods are synchronized, so the reader
	 * thread and recv can share it.
	 */
	private Vector<byte[]> receivedPackets;
	/**
	 * Byte chunks waiting to be written; each prefix and its body are queued as two separate
	 * entries.
	 */
	private Vector<byte[]> pendingSends;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Socket socket;
	private Thread reader;

	private String host;
	private int port;

	public SocketConnecter(ConnectionCallback listener)
	{
		super(listener);
		receivedPackets = new Vector<byte[]>();
		pendingSends = new Vector<byte[]>();
	}

	/**
	 * Writes queued chunks in order; a chunk whose write throws goes back to the head and the rest
	 * wait for the next call, which keeps order. Does nothing before a stream exists.
	 */
	private synchronized void checksend()
	{
		if (outputStream == null)
		{
			return;
		}
		while (pendingSends.size() > 0)
		{
			byte[] content = pendingSends.remove(0);
			try
			{
				outputStream.write(content);
			}
			catch (Exception e)
			{
				pendingSends.add(0, content);
				Logger.e(e, "error in send");
				break;
			}
		}
	}

	/**
	 * Each close sits in its own try, so a failure, including one from a field that is already
	 * null, does not stop the others.
	 */
	protected final void _close()
	{
		try
		{
			inputStream.close();
			inputStream = null;
		}
		catch (Exception e)
		{
		}
		try
		{
			outputStream.close();
			outputStream = null;
		}
		catch (Exception e)
		{
		}
		try
		{
			socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}
	}

	protected final boolean _connect()
	{
		boolean ret = false;
		try
		{
			socket = new Socket(host, port);
			// The 100 ms read timeout makes run's read give control back regularly, so it can
			// check state, flush sends and count idle polls.
			socket.setSoTimeout(100);// read timeout: 100ms
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			ret = true;
		}
		catch (SecurityException e1)
		{
			ret = false;
		}
		catch (Exception e2)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Does nothing while state is 0. Setting 3 before closing the socket makes the reader loop
	 * stop at its next check; queued frames and sends are discarded.
	 */
	public final void close()
	{
		if (state != 0)
		{
			try
			{
				setState(3);
				_close();
				receivedPackets.removeAllElements();
				pendingSends.removeAllElements();
				host = null;
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void connect(String ip, int port)
	{
		close();
		// the previous connection's reader ends first, so that its end can't close this connection
		if (reader != null)
		{
			try
			{
				reader.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		host = ip;
		this.port = port;

		// Listeners see 1 then 2 on success, or 1 then 0 on failure.
		setState(1);

		if (_connect())
		{
			setState(2);
			reader = new Thread(this);
			reader.start();

		}
		else
		{
			setState(0);
		}
	}

	public final byte[] recv()
	{
		byte[] data = null;

		// Returns null unless connected, and also when no frame is waiting.
		if (state != 2)
		{
			return data;
		}
		try
		{
			data = (receivedPackets.size() == 0) ? null : receivedPackets.remove(0);
		}
		catch (Exception e)
		{
		}
		return data;
	}

	/**
	 * Reads either the 4-byte length or the current body, resuming at offset received across polls
	 * because a read may return fewer bytes than requested.
	 */
	public final void run()
	{
		int idle = 0;
		int received = 0;
		byte[] lengthBytes = new byte[4];
		byte[] data = null;
		try
		{
			while (true)
			{
				if (state != 2)
				{
					break;
				}
				try
				{
					if (!socket.isConnected())
					{
						setState(3);
						break;
					}
					idle++;
					int res = 0;
					// A timeout leaves res at 0, which counts as an idle poll.
					try
					{
						if (data == null)
						{
							res = inputStream.read(lengthBytes, received, 4 - received);
						}
						else
						{
							res = inputStream.read(data, received, data.length - received);
						}
					}
					catch (SocketTimeoutException e1)
					{
					}
					if (res < 0)
					{
						Logger.i("read failed ret=%d, closing the channel", res);
						setState(3);
						break;
					}
					else if (res > 0)
					{
						// received some data
						received += res;
						if (data == null)
						{
							if (received >= 4)
							{
								received = 0;
								// Big-endian decode: bytes 00 00 01 02 give 258.
								int length = lengthBytes[3] & 0xFF | (lengthBytes[2] & 0xFF) << 8 | (lengthBytes[1] & 0xFF) << 16 | (lengthBytes[0] & 0xFF) << 24;
								// A negative length or one above 1048576 bytes ends the connection
								// instead of allocating a buffer.
								if (length > 1048576 || length < 0)
								{
									Logger.i("read package length=%d, closing the channel", length);
									setState(3);
									break;
								}
								// A zero length is queued as an empty frame at once, since no body
								// read follows it.
								if (length == 0)
								{
									receivedPackets.add(new byte[0]);
								}
								else
								{
									data = new byte[length];
								}
								idle = 0;
							}
							else
							{
								idle = 0;
							}
						}
						else if (received >= data.length)
						{
							receivedPackets.add(data);
							data = null;
							idle = 0;
							received = 0;
						}
						else
						{
							idle = 0;
						}
					}
					// idle counts polls without data; at about 100 ms per timed-out read, 600
					// polls is roughly a minute, after which a one-element vector is queued and
					// flushed through send.
					if (idle >= 600)
					{
						idle = 0;
						Vector<Object> keepAlive = new Vector<Object>();
						keepAlive.add(Integer.valueOf(9999));
						send(keepAlive);
					}
					// Flushing here, on the reader thread, retries writes that failed earlier or
					// were queued before the stream existed.
					checksend();
				}
				catch (Exception exc)
				{
					Logger.e(exc, "other error in run of vSocketConnector");
					setState(3);
					break;
				}
			}
		}
		catch (Exception e)
		{
			Logger.e(e, "error in run of vSocketConnector");
		}
		// Whether the loop ends by break or by exception, the socket is closed and state ends at
		// 0, which is what connect waits for through join.
		if (socket != null)
		{
			_close();
		}
		setState(0);
	}

	/**
	 * With a null argument nothing is queued and it returns whether bytes are still waiting;
	 * otherwise it returns true even if the flush fails and the bytes stay queued.
	 */
	public final boolean send(Object data)
	{
		boolean ret = true;
		if (data == null)
		{
			if (pendingSends.size() <= 0)
			{
				ret = false;
			}
		}
		else
		{
			byte packet[] = PapayaUtil.dumps(data);
			byte[] lengthPrefix = new byte[4];
			// A 300-byte packet gets the prefix 00 00 01 2C, which run decodes back to 300.
			lengthPrefix[0] = (byte) (packet.length >> 24);
			lengthPrefix[1] = (byte) (packet.length >> 16);
			lengthPrefix[2] = (byte) (packet.length >> 8);
			lengthPrefix[3] = (byte) packet.length;
			pendingSends.addElement(lengthPrefix);
			pendingSends.addElement(packet);
			checksend();
		}
		return ret;
	}

	public final int state()
	{
		return state;
	}
}
