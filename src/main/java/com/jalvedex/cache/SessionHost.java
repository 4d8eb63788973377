/*
 * Owns the connection thread and routes its events: command ids map to ConnectionDelegate
 * handlers, and connection state changes go to registered listeners. start() creates the
 * ConnectionThread once, and close() stops it and drops it so the next start() builds a new one.
 * Handlers and listeners that implement MainThreadListener are posted to the handler thread;
 * others run on the caller's thread. Sending, font measuring and server-name lookup all forward to
 * the current connection.
 */
package com.jalvedex.cache;

import android.graphics.Paint;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class SessionHost {
	private ConnectionThread connection;
	/**
	 * Starts true; runInBackground changes it and isBackground reports it.
	 */
	private boolean background = true;
	private final DelegateList<ConnectionStateListener> connectionDelegates = new DelegateList(
			8);
	/**
	 * One handler per command id; registering an id again replaces the earlier handler.
	 */
	private final HashMap<Integer, ConnectionDelegate> commandHandlers = new HashMap<Integer, ConnectionDelegate>(
			100);

	public final void addConnectionDelegate(
			ConnectionStateListener listener) {
		// Null listeners and duplicates are ignored, so each listener hears each event once.
		if (listener != null)
			synchronized (this.connectionDelegates) {
				if (!this.connectionDelegates.contains(listener))
					this.connectionDelegates.add(listener);
			}
	}

	public final void cancelDisconnectTask() {
		TaskScheduler.cancelTask(null);
	}

	public final void close() {
		// Marks the thread stopped before closing its connection, so isRunning is already false
		// while the close runs.
		if (this.connection != null)
			this.connection.stopped = true;
		if ((this.connection != null) && (this.connection.connection != null)){
			this.connection.connection.close();
			this.connection.connection = null;
		}
		// Dropping the thread lets a later start() create a new one.
		this.connection = null;
	}

	/**
	 * Returns false when no handler is registered for the id. MainThreadListener handlers are
	 * posted to the handler thread; all others run on the caller's thread.
	 */
	public final boolean dispatchCmd(final int cmd, final Vector response) {
		final ConnectionDelegate handler;
		synchronized (this.commandHandlers) {
			// Looked up under the lock but invoked after it is released, so the map lock is not
			// held while handlers run.
			handler = this.commandHandlers.get(cmd);
		}
		boolean dispatched = false;
		if (handler != null) {
			if (handler instanceof MainThreadListener)
				ThreadUtils.runInHandlerThread(new Runnable(){
					public final void run(){
						handler.handleServerResponse(response);
					}
				});
			else
				handler.handleServerResponse(response);
			dispatched = true;
		}
		return dispatched;
	}

	/**
	 * Notifies under the listener lock. MainThreadListener callbacks are only posted, so they run
	 * after the lock is released.
	 */
	public final void fireConnectionEstablished(){
		synchronized (this.connectionDelegates){
			final int i = this.connectionDelegates.size();
			for (int j = 0; j < i; j++){
				final ConnectionStateListener listener = this.connectionDelegates.get(j);
				// Null entries are skipped.
				if (listener == null)
				continue;
				if (listener instanceof MainThreadListener)
					ThreadUtils.runInHandlerThread(new Runnable(){
						public final void run(){
							listener.onConnectionEstablished();
						}
					});
				else
					listener.onConnectionEstablished();
			}
		}
	}

	/**
	 * Same pattern as fireConnectionEstablished with onConnectionLost: direct listeners run while
	 * the lock is held, main-thread ones after it is released.
	 */
	public final void fireConnectionLost(){
		synchronized (this.connectionDelegates){
			final int i = this.connectionDelegates.size();
			for (int j = 0; j < i; j++) {
				final ConnectionStateListener listener = this.connectionDelegates.get(j);
				if (listener == null)
					continue;
				if (listener instanceof MainThreadListener)
					ThreadUtils.runInHandlerThread(new Runnable(){
						public final void run(){
							listener.onConnectionLost();
						}
					});
				else
					listener.onConnectionLost();
			}
		}
	}

	public final int fontgetHeight(){
		// These font methods read the current connection, so they need start() to have run and
		// close() not yet called.
		return this.connection.fontgetHeight();
	}

	public final int fontstringWidth(String text){
		return this.connection.fontstringWidth(text);
	}

	public final Paint getFont(){
		return this.connection.fontPaint;
	}

	public final String getFunFact(){
		String funFact;
		// With no connection the localized "base_entry_wait" string is returned instead of the
		// server name.
		if (this.connection != null)
			funFact = this.connection.serverName;
		else
			funFact = Papaya.getString("base_entry_wait");
		return funFact;
	}

	public final boolean isBackground(){
		return this.background;
	}

	public final boolean isConnected(){
		boolean connected;
		// Being connected requires running first, so a stopped or closed thread reports false
		// without asking the connection.
		if (isRunning())
			connected = this.connection.isConnected();
		else
			connected = false;
		return connected;
	}

	public final boolean isRunning(){
		boolean running;
		if ((this.connection != null) && (!this.connection.stopped))
			running = true;
		else
			running = false;
		return running;
	}

	public final void registerCmds(ConnectionDelegate handler,Integer... cmds){
		synchronized (this.commandHandlers) {
			// The same handler can claim several ids in one call.
			for (int i = 0; i < cmds.length; i++) {
				Integer cmd = cmds[i];
				this.commandHandlers.put(cmd, handler);
			}
		}
	}

	public final void removeConnectionDelegate(ConnectionStateListener listener){
		if (listener != null)
			synchronized (this.connectionDelegates) {
				this.connectionDelegates.remove(listener);
			}
	}

	public final void resetInterval(){
		if (this.connection != null)
			this.connection.resetConnectInterval();
	}

	public final void runInBackground(boolean background){
		Logger.w("papaya thread run model: %s", new Object[]{Boolean.valueOf(background)});
		this.background = background;
	}

	public final void send(int cmd, Object... args){
		// Without a connection the message is dropped.
		if (this.connection != null)
			this.connection.send(cmd, args);
	}

	public final void send(List list){
		if (this.connection != null)
			this.connection.send(list);
	}

	public final void setPaused(boolean paused){
	}

	public final void start(){
		// Does nothing if a thread already exists, even one marked stopped, until close() clears
		// it.
		if (this.connection == null){
			this.connection = new ConnectionThread(this);
			this.connection.start();
		}
	}

	public final void startDisconnectTask(){
	}

	public final void unregisterCmd(ConnectionDelegate handler,Integer... cmds){
		synchronized (this.commandHandlers) {
			// With no ids, every id mapped to this handler is removed; the key set is copied first
			// so entries can be removed while iterating.
			if (cmds.length == 0) {
				Iterator ids = new ArrayList(this.commandHandlers.keySet()).iterator();
				while (ids.hasNext()) {
					int i = ((Integer)ids.next()).intValue();
					if (this.commandHandlers.get(Integer.valueOf(i)) != handler)
						continue;
					this.commandHandlers.remove(Integer.valueOf(i));
				}
			}
			else
				for (int j = 0; j < cmds.length; j++){
					Integer cmd = cmds[j];
					// Only ids still owned by this handler are removed, so another handler's later
					// registration of the same id stays.
					if (this.commandHandlers.get(cmd) != handler)
						continue;
					this.commandHandlers.remove(cmd);
			}
		}
	}
}
