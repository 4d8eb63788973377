package com.jalvedex.cache;

import android.graphics.Paint;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Owns at most one ConnectionThread. Routes server commands to handlers by command id and
 * connection events to listeners.
 */
public final class SessionHost {
	private ConnectionThread connection;
	private boolean background = true;
	private final DelegateList<ConnectionStateListener> connectionDelegates = new DelegateList(
			8);
	private final HashMap<Integer, ConnectionDelegate> commandHandlers = new HashMap<Integer, ConnectionDelegate>(
			100);

	/**
	 * Null and duplicate listeners are ignored, so each listener is notified at most once per
	 * event.
	 */
	public final void addConnectionDelegate(
			ConnectionStateListener paramConnectionStateListener) {
		if (paramConnectionStateListener != null)
			synchronized (this.connectionDelegates) {
				if (!this.connectionDelegates.contains(paramConnectionStateListener))
					this.connectionDelegates.add(paramConnectionStateListener);
			}
	}

	public final void cancelDisconnectTask() {
		TaskScheduler.cancelTask(null);
	}

	/**
	 * Sets stopped before closing the socket, so isRunning() turns false first. Clearing
	 * connection lets start() create a new thread.
	 */
	public final void close() {
		if (this.connection != null)
			this.connection.stopped = true;
		if ((this.connection != null) && (this.connection.connection != null)){
			this.connection.connection.close();
			this.connection.connection = null;
		}
		this.connection = null;
	}

	/**
	 * Returns false when no handler is registered for the id. MainThreadListener handlers are
	 * posted to the handler thread; all others run on the caller's thread.
	 */
	public final boolean dispatchCmd(final int paramInt1, final Vector paramVector) {
		final ConnectionDelegate localServiceHandler;
		synchronized (this.commandHandlers) {
			localServiceHandler = (ConnectionDelegate) this.commandHandlers.get(paramInt1);
		}
		boolean bool = false;
		if (localServiceHandler != null) {
			if (localServiceHandler instanceof MainThreadListener)
				ThreadUtils.runInHandlerThread(new Runnable(){
					public final void run(){
						localServiceHandler.handleServerResponse(paramVector);
					}
				});
			else
				localServiceHandler.handleServerResponse(paramVector);
			bool = true;
		}
		return bool;
	}

	/**
	 * Notifies under the listener lock. MainThreadListener callbacks are only posted, so they run
	 * after the lock is released.
	 */
	public final void fireConnectionEstablished(){
		synchronized (this.connectionDelegates){
			final int i = this.connectionDelegates.size();
			for (int j = 0; j < i; j++){
				final ConnectionStateListener local = (ConnectionStateListener) this.connectionDelegates.get(j);
				if (local == null)
				continue;
				if (local instanceof MainThreadListener)
					ThreadUtils.runInHandlerThread(new Runnable(){
						public final void run(){
							local.onConnectionEstablished();
						}
					});
				else
					local.onConnectionEstablished();
			}
		}
	}

	public final void fireConnectionLost(){
		synchronized (this.connectionDelegates){
			final int i = this.connectionDelegates.size();
			for (int j = 0; j < i; j++) {
				final ConnectionStateListener local = (ConnectionStateListener)this.connectionDelegates.get(j);
				if (local == null)
					continue;
				if (local instanceof MainThreadListener)
					ThreadUtils.runInHandlerThread(new Runnable(){
						public final void run(){
							local.onConnectionLost();
						}
					});
				else
					local.onConnectionLost();
			}
		}
	}

	/**
	 * The font accessors need a started connection. Before start() or after close(), connection is
	 * null and they throw NullPointerException.
	 */
	public final int fontgetHeight(){
		return this.connection.fontgetHeight();
	}

	public final int fontstringWidth(String paramString){
		return this.connection.fontstringWidth(paramString);
	}

	public final Paint getFont(){
		return this.connection.fontPaint;
	}

	/**
	 * Until a connection exists, this returns the localized base_entry_wait string.
	 */
	public final String getFunFact(){
		String str2;
		if (this.connection != null)
			str2 = this.connection.serverName;
		else
			str2 = Papaya.getString("base_entry_wait");
		return str2;
	}

	public final boolean isBackground(){
		return this.background;
	}

	public final boolean isConnected(){
		boolean bool;
		if (isRunning())
			bool = this.connection.isConnected();
		else
			bool = false;
		return bool;
	}

	public final boolean isRunning(){
		boolean bool;
		if ((this.connection != null) && (!this.connection.stopped))
			bool = true;
		else
			bool = false;
		return bool;
	}

	/**
	 * A later registration for the same id replaces the earlier handler.
	 */
	public final void registerCmds(ConnectionDelegate paramServiceHandler,Integer... paramArrayOfInteger){
		synchronized (this.commandHandlers) {
			for (int i = 0; i < paramArrayOfInteger.length; i++) {
				Integer localInteger = paramArrayOfInteger[i];
				this.commandHandlers.put(localInteger, paramServiceHandler);
			}
		}
	}

	public final void removeConnectionDelegate(ConnectionStateListener paramConnectionStateListener){
		if (paramConnectionStateListener != null)
			synchronized (this.connectionDelegates) {
				this.connectionDelegates.remove(paramConnectionStateListener);
			}
	}

	public final void resetInterval(){
		if (this.connection != null)
			this.connection.resetConnectInterval();
	}

	public final void runInBackground(boolean paramBoolean){
		Logger.w("papaya thread run model: %s", new Object[]{Boolean.valueOf(paramBoolean)});
		this.background = paramBoolean;
	}

	/**
	 * Sends are dropped without notice while no connection exists.
	 */
	public final void send(int paramInt, Object... paramArrayOfObject){
		if (this.connection != null)
			this.connection.send(paramInt, paramArrayOfObject);
	}

	public final void send(List paramList){
		if (this.connection != null)
			this.connection.send(paramList);
	}

	public final void setPaused(boolean paramBoolean){
	}

	/**
	 * Creates at most one thread. Call close() before starting again.
	 */
	public final void start(){
		if (this.connection == null){
			this.connection = new ConnectionThread(this);
			this.connection.start();
		}
	}

	public final void startDisconnectTask(){
	}

	/**
	 * With no ids, every id mapped to this handler is removed; the keys are copied first so
	 * removal does not disturb iteration. Ids mapped to another handler are always left alone.
	 */
	public final void unregisterCmd(ConnectionDelegate paramServiceHandler,Integer... paramArrayOfInteger){
		synchronized (this.commandHandlers) {
			if (paramArrayOfInteger.length == 0) {
				Iterator localIterator = new ArrayList(this.commandHandlers.keySet()).iterator();
				while (localIterator.hasNext()) {
					int i = ((Integer)localIterator.next()).intValue();
					if (this.commandHandlers.get(Integer.valueOf(i)) != paramServiceHandler)
						continue;
					this.commandHandlers.remove(Integer.valueOf(i));
				}
			}
			else
				for (int j = 0; j < paramArrayOfInteger.length; j++){
					Integer localObject2 = paramArrayOfInteger[j];
					if (this.commandHandlers.get(localObject2) != paramServiceHandler)
						continue;
					this.commandHandlers.remove(localObject2);
			}
		}
	}
}
