/*
 * Defines a connection whose subclasses supply connect, send, receive and close. The base keeps an
 * integer state and reports each change to a listener it holds only through a weak reference. The
 * factory returns a new SocketConnecter bound to the given listener.
 */
package com.jalvedex.cache;

import java.lang.ref.WeakReference;

public abstract class Connection
{
	private WeakReference<ConnectionCallback> listener;
	protected int state;

	public static Connection getConnecter(int type, ConnectionCallback listener)
	{
		return new SocketConnecter(listener);
	}

	public Connection(ConnectionCallback listener)
	{
		this.state = 0;
		this.listener = new WeakReference<ConnectionCallback>(listener);
	}

	public abstract void close();

	public abstract void connect(String ip, int port);

	public abstract byte[] recv();

	public abstract boolean send(Object data);

	public void setState(int state)
	{
		int oldState = this.state;
		this.state = state;
		// Once the listener has been garbage-collected, get returns null and later state changes
		// go unreported.
		ConnectionCallback listener = (this.listener == null) ? null : this.listener.get();
		if (listener != null)
		{
			listener.onConnectionStateUpdated(oldState, state);
		}
	}

	public abstract int state();

	public interface ConnectionCallback
	{
		public abstract void onConnectionStateUpdated(int oldState, int state);
	}
}
