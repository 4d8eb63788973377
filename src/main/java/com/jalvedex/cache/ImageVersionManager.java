/*
 * Caches image version numbers by type and id, and fetches missing ones from the server.
 * getVersion returns a cached version, or -1 and queues a request. poll, called from the
 * connection loop, sends queued requests as command 321 at most every 2 s, on the handler thread,
 * keeping at most ten in flight. Replies come as command 24 into handleServerResponse, which
 * clears the request, stores the version and calls the listeners for that pair. A lost connection
 * moves in-flight requests back to the end of the pending queue.
 */
package com.jalvedex.cache;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public final class ImageVersionManager implements ConnectionDelegate, ConnectionStateListener, MainThreadListener {
	public interface ImageUpdateListener {
		boolean onImageUpdated(int type, int contact, int version);
	}

	/**
	 * A request is matched by its type and id; the byte argument of the private constructor is not
	 * used.
	 */
	final static class Request {
		int type;
		int id;

		Request(int type, int id) {
			this(type, id, (byte) 0);
		}

		private Request(int type, int id, byte unused) {
			this.type = type;
			this.id = id;
		}
	}

	/**
	 * Sent but not yet answered; poll tops this up to at most ten entries.
	 */
	private ArrayList<Request> activeRequests;
	private SparseArray<SparseListMap<Integer, ImageUpdateListener>> delegates;
	private long lastPollTime;
	private LinkedList<Request> pendingRequests;
	private SparseArray<SparseIntArray> versions;

	public ImageVersionManager() {
		versions = new SparseArray<SparseIntArray>();
		delegates = new SparseArray<SparseListMap<Integer, ImageUpdateListener>>();
		activeRequests = new ArrayList<Request>(10);
		pendingRequests = new LinkedList<Request>();
		if (Papaya.sessionHost != null) {
			Papaya.sessionHost.addConnectionDelegate(this);
			Papaya.sessionHost.registerCmds(this, 24);
		} else
			Logger.e("Papaya.sessionHost is null");
	}

	/**
	 * getVersion only calls this when neither list holds the pair, so in practice a new request is
	 * appended to pending.
	 */
	private void addRequest(int type, int contact) {
		if (findRequest(activeRequests, type, contact) == -1) {
			int i = findRequest(pendingRequests, type, contact);
			if (i != -1)
				pendingRequests.addFirst(pendingRequests.get(i));
			else
				pendingRequests.add(new Request(type, contact));
		}
	}

	private int findRequest(List<Request> requests, int type, int contact) {
		for (int i = 0; i < requests.size(); i++) {
			Request request = requests.get(i);
			if ((request.type != type) || (request.id != contact))
				continue;
			return i;
		}
		return -1;
	}

	/**
	 * A listener is dropped after the call if it is null or returns true; one that returns false
	 * stays registered for later versions.
	 */
	private void fireUpdate(int type, int contact, int version) {
		SparseListMap<Integer, ImageUpdateListener> listenerMap = this.delegates.get(type);
		if (listenerMap == null) {
			return;
		}
		DelegateList<ImageUpdateListener> listenerList = listenerMap.getList(contact);
		if (listenerList == null) {
			return;
		}
		listenerList.trimGarbage();
		Iterator<ImageUpdateListener> iterator = listenerList.iterator();
		while (true) {
			if (!iterator.hasNext())
				return;
			ImageUpdateListener listener = iterator.next();
			if ((listener != null) && (!listener.onImageUpdated(type, contact, version)))
				continue;
			iterator.remove();
		}
	}

	private void removeRequest(List<Request> requests, int type, int contact) {
		int i = findRequest(requests, type, contact);
		if (i != -1)
			requests.remove(i);
	}

	public void addDelegate(ImageUpdateListener listener, int type, int contact) {
		SparseListMap<Integer, ImageUpdateListener> listenerMap = this.delegates.get(type);
		if (listenerMap == null) {
			listenerMap = new SparseListMap<Integer, ImageUpdateListener>();
			this.delegates.put(type, listenerMap);
		}
		listenerMap.put(contact, listener);
	}

	public void close() {
		if (Papaya.sessionHost != null) {
			Papaya.sessionHost.removeConnectionDelegate(this);
			Papaya.sessionHost.unregisterCmd(this, 24);
			this.activeRequests.clear();
			this.pendingRequests.clear();
			this.delegates.clear();
		}
	}

	/**
	 * Returns -1 when a request for the pair is active or pending, or when no version is cached;
	 * in the last case it also queues a request. A stored version of -1 looks the same and is
	 * requested again.
	 */
	public int getVersion(int type, int contact) {
		int i = -1;
		if ((findRequest(activeRequests, type, contact) == -1) && (findRequest(pendingRequests, type, contact) == -1)) {
			SparseIntArray contactVersions = this.versions.get(type);
			if (contactVersions != null)
				i = contactVersions.get(contact, -1);
			if (i == -1)
				addRequest(type, contact);
		} else {
			i = -1;
		}
		return i;
	}

	@Override
	public void handleServerResponse(Vector<Object> response) {
		int cmd = StringUtils.sgetInt(response, 0);
		if (cmd == 24) {
			int type = StringUtils.sgetInt(response, 1);
			int contact = StringUtils.sgetInt(response, 2);
			int version = StringUtils.sgetInt(response, 3);
			removeRequest(activeRequests, type, contact);
			removeRequest(pendingRequests, type, contact);
			putVersion(type, contact, version);
			fireUpdate(type, contact, version);
		} else {
			Logger.e("unknown cmd: " + cmd);
		}
	}

	@Override
	public void onConnectionEstablished() {
	}

	@Override
	public void onConnectionLost() {
		// Unanswered requests go to the end of pending, so the next poll after login resends them.
		pendingRequests.addAll(activeRequests);
		activeRequests.clear();
	}

	public void poll() {
		// Runs at most once every 2000 ms. With 7 active and 5 pending requests, 3 are moved and
		// sent. Nothing is sent while the session is logged out.
		if (System.currentTimeMillis() - lastPollTime > 2000L) {
			lastPollTime = System.currentTimeMillis();
			ImageVersionManager manager = this;
			ThreadUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					if (Papaya.getSession().isLoggedIn()) {
						int count = 10 - manager.activeRequests.size();
						if (count > 0 && !manager.pendingRequests.isEmpty()) {
							count = Math.min(count, manager.pendingRequests.size());
							for (int i = 0; i < count; i++) {
								Request request = manager.pendingRequests.removeFirst();
								manager.activeRequests.add(request);
								Papaya.send(321, request.type, request.id);
							}
						}
					}
				}
			});
		}
	}

	public void putVersion(int type, int contact, int version) {
		SparseIntArray contactVersions = this.versions.get(type);
		if (contactVersions == null) {
			contactVersions = new SparseIntArray();
			this.versions.put(type, contactVersions);
		}
		contactVersions.put(contact, version);
	}

	public void removeDelegate(ImageUpdateListener listener, int type, int contact) {
		SparseListMap<Integer, ImageUpdateListener> listenerMap = this.delegates.get(type);
		if (listenerMap != null)
			listenerMap.remove(contact, listener);
	}
}
