/*
 * Holds one request in flight: its UrlRequest, a start time, an optional redirect URL and a weakly
 * held RequestQueue delegate, and reports completion to the request first and the delegate second.
 * RequestQueue turns pending UrlRequests into workers: up to 4 HttpConnections on a 4-thread pool,
 * and up to 2 TcpConnections that send the URL as command 400 through the session host and are
 * answered in handleServerResponse. poll moves requests from the pending list to workers, and
 * serves cacheable cache hits at once without a worker. Workers leave the active lists through
 * connectionFinished and connectionFailed, and the queue's lists are read and changed under the
 * queue's own monitor.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class RequestConnection
{
  /**
   * Set at construction; poll expires TCP workers whose start time is more than 60 s old.
   */
  private long startTime;
  protected UrlRequest request;
  private URL redirectUrl;
  /**
   * Held weakly so a connection does not keep its queue reachable; once it is cleared, callbacks
   * reach only the request.
   */
  private WeakReference<RequestQueue> delegateRef;

  public RequestConnection(UrlRequest request)
  {
    this(request, null);
  }

  public RequestConnection(UrlRequest request, RequestQueue delegate) {
    this.request = request;
    setDelegate(delegate);
    this.startTime = System.currentTimeMillis();
  }

  public UrlRequest getRequest() {
    return this.request; }

  public long getStartTime() { return this.startTime; }

  public RequestQueue getDelegate() {
    return this.delegateRef != null ? this.delegateRef.get() : null;
  }

  public void setDelegate(RequestQueue delegate) {
    if (delegate != null)
      this.delegateRef = new WeakReference<RequestQueue>(delegate);
    else
      this.delegateRef = null;
  }

  public URL getRedirectUrl() {
    return this.redirectUrl; }

  public void setRedirectUrl(URL redirectUrl) {
    this.redirectUrl = redirectUrl;
  }

  /**
   * No-op by default; HttpConnection overrides it with a flag that its read loop checks.
   */
  public void cancel()
  {
  }

  /**
   * The request is notified before the delegate, so the request's listeners run before the queue
   * drops this worker.
   */
  public void fireConnectionFailed(int errorCode)
  {
    this.request.fireRequestFailed(errorCode);
    RequestQueue delegate = getDelegate();
    delegateConnectionFailed(this, delegate, errorCode);
  }

  public void fireConnectionFinished() {
    this.request.fireRequestFinished();
    RequestQueue delegate = getDelegate();
    delegateConnectionFinished(this, delegate);
  }
  /**
   * A MainThreadListener delegate gets the callback posted to the handler thread when called off
   * the main thread. Any other delegate runs on the calling thread, possibly an executor thread.
   */
  public void delegateConnectionFinished(final RequestConnection connection, final RequestQueue delegate) { if (delegate != null)
      if ((!ThreadUtils.isMainThread()) && ((delegate instanceof MainThreadListener))) {
        ThreadUtils.runInHandlerThread(new Runnable() {
          public final void run() {
            delegate.connectionFinished(connection);
          }
        });
      }
      else
        delegate.connectionFinished(connection);
  }

  /**
   * Uses the same thread rule as delegateConnectionFinished; with a null delegate only the request
   * has been told.
   */
  public void delegateConnectionFailed(final RequestConnection connection, final RequestQueue delegate, final int errorCode)
  {
    if (delegate != null)
      if ((!ThreadUtils.isMainThread()) && ((delegate instanceof MainThreadListener))) {
        ThreadUtils.runInHandlerThread(new Runnable() {
          public final void run() {
            delegate.connectionFailed(connection, errorCode);
          }
        });
      }
      else
        delegate.connectionFailed(connection, errorCode);
  }

  @Override
  public String toString()
  {
    return "UrlConnection{_request=" + this.request + ", _redirectUri=" + this.redirectUrl + ", _startTime=" + this.startTime + '}';
  }

  public static class RequestQueue
    implements ConnectionDelegate
  {
    /**
     * Requests waiting for a worker; insert methods add at the head for priority and append
     * methods add at the tail.
     */
    private LinkedList<UrlRequest> pendingRequests = new LinkedList<UrlRequest>();

    /**
     * Capped at 4 by poll, which matches the pool's 4 threads.
     */
    private ArrayList<HttpConnection> activeHttp = new ArrayList<HttpConnection>(4);
    private ArrayList<TcpConnection> activeTcp = new ArrayList<TcpConnection>(4);
    private ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(4);

    public RequestQueue() {
      // Registers this queue for command 400 so TCP replies arrive in handleServerResponse.
      Papaya.sessionHost.registerCmds(this, 400);
    }

    /**
     * Detaches each HTTP worker from this queue and from its request, so later completions reach
     * neither, then stops the pool.
     */
    public synchronized void onClose() {
      for (int index = 0; index < this.activeHttp.size(); index++) {
        HttpConnection connection = this.activeHttp.get(index);
        try {
          connection.setDelegate(null);
        } catch (Exception ignored) {
        }
        try {
          connection.getRequest().setDelegate(null);
        } catch (Exception ignored) {
        }
      }
      this.activeHttp.clear();
      try {
        // shutdownNow interrupts running workers and drops queued ones, and the null executor
        // marks the queue as closed.
        if (this.executor != null) this.executor.shutdownNow(); this.executor = null;
      } catch (Exception e) {
        Logger.w(e, "failed to shutdown the httpservice", new Object[0]);
      }
    }

    public synchronized void insertRequest(UrlRequest request)
    {
      try
      {
        this.pendingRequests.add(0, request);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    public synchronized void insertRequests(List<UrlRequest> requests)
    {
      try
      {
        // Walking backwards with addFirst keeps the given order at the head: inserting [a, b] into
        // [x] gives [a, b, x]. Null entries are skipped.
        for (int index = requests.size() - 1; index >= 0; index--) {
          UrlRequest request = requests.get(index);
          if (request != null) {
            this.pendingRequests.addFirst(request);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public synchronized void appendRequest(UrlRequest request)
    {
      try
      {
        this.pendingRequests.add(request);
      } catch (Exception e) {
        Logger.e(e, "Failed to appendRequest: " + request, new Object[0]);
      }
    }

    public synchronized void appendRequests(List<UrlRequest> requests)
    {
      try
      {
        // Null entries are skipped and the given order is kept at the tail.
        for (int index = 0; index < requests.size(); index++) {
          UrlRequest request = requests.get(index);
          if (request != null) {
            this.pendingRequests.addLast(request);
          }
        }
      } catch (Exception e) {
        Logger.e(e, "Failed to appendRequests", new Object[0]);
      }
    }

    /**
     * Removes a pending request, or else drops its worker from the active lists by identity; the
     * worker is not cancelled and may still call back.
     */
    public boolean removeRequest(UrlRequest request)
    {
      if (request == null) return false;

      synchronized (this)
      {
        try
        {
          // The pending lookup uses equals, while the active lists below compare requests by
          // identity.
          if (this.pendingRequests.contains(request)) {
            this.pendingRequests.remove(request);
            return true;
          }
          for (int index = 0; index < this.activeHttp.size(); index++) {
            if (this.activeHttp.get(index).getRequest() == request) {
              this.activeHttp.remove(index);
              return true;
            }
          }
          for (int index = 0; index < this.activeTcp.size(); index++) {
            if (this.activeTcp.get(index).getRequest() == request) {
              this.activeTcp.remove(index);
              return true;
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        return false;
      }
    }

    /**
     * A URL counts as queued if a running worker or any pending request matches it under
     * NetUtils.urlEquals.
     */
    public boolean existInQueue(URL url) {
      synchronized (this) {
        try {
          if (existInWorker(url)) {
            return true;
          }
          for (int index = 0; index < this.pendingRequests.size(); index++) {
            UrlRequest request = this.pendingRequests.get(index);
            if (NetUtils.urlEquals(request.getUrl(), url)) {
              return true;
            }
          }
          return false;
        } catch (Exception e) {
          Logger.w(e, "Failed in existQueue", new Object[0]);
        }return false;
      }
    }
    public boolean existInWorker(URL url) {
      synchronized (this) {
        try {
          for (int index = 0; index < this.activeHttp.size(); index++) {
            HttpConnection httpConnection = this.activeHttp.get(index);
            UrlRequest httpRequest = httpConnection.getRequest();
            if (NetUtils.urlEquals(httpRequest.getUrl(), url)) {
              return true;
            }
          }
          for (int index = 0; index < this.activeTcp.size(); index++) {
            TcpConnection tcpConnection = this.activeTcp.get(index);
            UrlRequest tcpRequest = tcpConnection.getRequest();
            if (NetUtils.urlEquals(tcpRequest.getUrl(), url)) {
              return true;
            }
          }
        } catch (Exception e) {
          Logger.w(e, "Failed in existInWorker", new Object[0]);
        }return false;
      }
    }

    /**
     * fallbackStart is declared outside the lock block so it persists across every TCP round
     * within a single poll.
     */
    public void poll() {
      int fallbackStart = 0;
      synchronized (this) {
        try {
          String sessionKey = PapayaConnection.getInstance().getSessionKey();
          if (!this.pendingRequests.isEmpty()) {
            // each search resumes at the index of the last request taken
            int httpStart = 0;
            // Stops at 4 active HTTP workers, an empty pending list, or a scan that found nothing.
            while ((this.activeHttp.size() < 4) && (!this.pendingRequests.isEmpty()) && (httpStart != -1))
            {
              UrlRequest found = null;
              int foundIndex = httpStart;
              for (int index = httpStart; index < this.pendingRequests.size(); index++) {
                UrlRequest candidate = this.pendingRequests.get(index);
                // Only type-0 requests qualify while HTTP is encapsulated in TCP, and
                // sid-requiring requests wait for a session key. A cacheable request is held back
                // while a worker already loads its URL; e.g. for two cacheable requests to one
                // URL, the second is skipped once the first is in activeHttp.
                if (((!encapsuleHttpInTcp()) || (candidate.getConnectionType() == 0)) && ((sessionKey != null) || (!candidate.isRequireSid())) && ((!candidate.isCacheable()) || (!existInWorker(candidate.getUrl()))))
                {
                  found = candidate;
                  foundIndex = index;
                  // Removing at index shifts later items down, so resuming the scan at foundIndex
                  // looks at the next candidate.
                  this.pendingRequests.remove(index);
                  break;
                }
              }
              if (null == found)
                httpStart = -1;
              else {
                httpStart = foundIndex;
                // A cache hit finishes without a worker and does not count toward the 4-worker
                // limit.
                if ((found.isCacheable()) && (found.findRequestInCache()))
                  found.fireRequestFinished();
                else
                  submitHttpConnection(found);
              }
            }
            long now = System.currentTimeMillis();
            // Any TCP worker started before this deadline, i.e. more than 60 s ago, is expired.
            long deadline = now - 60000L;
            Iterator<TcpConnection> iterator = this.activeTcp.iterator();
            while (iterator.hasNext()) {
              TcpConnection tcpConnection = iterator.next();
              if (tcpConnection.getStartTime() < deadline) {
                iterator.remove();
                // Removed through the iterator first, so a request that tcpConnectionFailed puts
                // back cannot meet its old worker in existInWorker.
                tcpConnectionFailed(tcpConnection);
              }
            }
            if (encapsuleHttpInTcp()) {
              int tcpStart = 0;
              // At most 2 TCP workers may be active.
              while ((this.activeTcp.size() < 2) && (!this.pendingRequests.isEmpty()) && (tcpStart != -1))
              {
                UrlRequest found = null;
                int foundIndex = tcpStart;
                for (int index = tcpStart; index < this.pendingRequests.size(); index++) {
                  UrlRequest candidate = this.pendingRequests.get(index);
                  // Unlike the HTTP scan, any URL already in a worker holds a request back,
                  // whether or not it is cacheable.
                  if ((candidate.getConnectionType() == 1) && ((sessionKey != null) || (!candidate.isRequireSid())) && (!existInWorker(candidate.getUrl())))
                  {
                    found = candidate;
                    foundIndex = index;
                    this.pendingRequests.remove(index);
                    break;
                  }
                }
                // all http workers busy: let tcp take any pending request
                if ((found == null) && (this.activeHttp.size() == 4)) {
                  // Taking any type here lets type-0 requests go over TCP when HTTP is saturated;
                  // foundIndex keeps the typed scan's start.
                  for (int index = fallbackStart; index < this.pendingRequests.size(); index++) {
                    UrlRequest candidate = this.pendingRequests.get(index);
                    if (((sessionKey != null) || (!candidate.isRequireSid())) && (!existInWorker(candidate.getUrl()))) {
                      found = candidate;
                      fallbackStart = index;
                      this.pendingRequests.remove(index);
                      break;
                    }
                  }
                }
                if (null == found)
                  tcpStart = -1;
                else {
                  tcpStart = foundIndex;
                  if ((found.isCacheable()) && (found.findRequestInCache()))
                    found.fireRequestFinished();
                  else
                    submitPotpConnection(found);
                }
              }
            }
          }
        } catch (Exception e) {
          Logger.w(e, "error occurred in web cache loop", new Object[0]);
        }
      }
    }

    /**
     * poll calls this under the queue lock; adding to activeHttp before submit makes existInWorker
     * see the worker at once.
     */
    void submitHttpConnection(UrlRequest request) {
      HttpConnection httpConnection = new HttpConnection(request, this);
      this.activeHttp.add(httpConnection);
      this.executor.submit(httpConnection);
    }

    /**
     * sendRequest only sends; the result arrives later in handleServerResponse, or the worker
     * expires after 60 s.
     */
    void submitPotpConnection(UrlRequest request) {
      TcpConnection tcpConnection = new TcpConnection(request, this);
      this.activeTcp.add(tcpConnection);
      tcpConnection.sendRequest();
    }

    /**
     * RequestConnection does not override equals, so removal is by identity; a connection sits in
     * only one of the two lists.
     */
    public synchronized void connectionFinished(RequestConnection connection) {
      try {
        this.activeHttp.remove(connection);
        this.activeTcp.remove(connection);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public synchronized void connectionFailed(RequestConnection connection, int errorCode) {
      try {
        Logger.w("connection failed %d, %s", new Object[] { Integer.valueOf(errorCode), connection });
        this.activeHttp.remove(connection);
        this.activeTcp.remove(connection);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * An expired request of a type other than 0 fails with 408 while encapsulation is on; a type-0
     * request that came in through the fallback goes back to the head of the pending list.
     */
    void tcpConnectionFailed(TcpConnection tcpConnection) {
      UrlRequest request = tcpConnection.getRequest();
      if ((request.getConnectionType() != 0) && (encapsuleHttpInTcp()))
        tcpConnection.fireConnectionFailed(408);
      else
        insertRequest(request);
    }

    /**
     * Always true, so poll's TCP branch always runs and HTTP workers take only type-0 requests.
     */
    public boolean encapsuleHttpInTcp()
    {
      return true;
    }

    @Override
    public void handleServerResponse(Vector<Object> response)
    {
      // Reply layout: [0] command, [1] URL string, [2] redirect or null, [3] status, [4] body
      // bytes.
      int command = StringUtils.intValue(response.get(0));
      if (command == 400) {
        String url = (String)response.get(1);
        String redirect = (String)response.get(2);
        int status = StringUtils.intValue(response.get(3));
        byte[] data = (byte[])response.get(4);
        Logger.d("url %s, redirect %s, status %d, data %s", new Object[] { url, redirect, Integer.valueOf(status), data });

        synchronized (this) {
          try
          {
            TcpConnection tcpConnection = null;
            // Picks the first active TCP worker whose URL string matches exactly; a plain string
            // comparison is used here, not NetUtils.urlEquals.
            for (int index = 0; index < this.activeTcp.size(); index++) {
              tcpConnection = this.activeTcp.get(index);

              if (url.equals(tcpConnection.getRequest().getUrl().toString()))
                break;
              tcpConnection = null;
            }
            if (tcpConnection != null) {
              // A non-200 status or a missing body fails the worker with the status as the code;
              // the queue callbacks re-enter this monitor, which Java allows on the same thread.
              if ((status != 200) || (data == null)) {
                tcpConnection.fireConnectionFailed(status);
              } else {
                if (redirect != null)
                  tcpConnection.setRedirectUrl(NetUtils.createURL(redirect, null));
                tcpConnection.getRequest().setData(data);
                tcpConnection.fireConnectionFinished();
              }
            } else
              Logger.w("can't find related url %s", new Object[] { url });
          } catch (Exception e) {
            Logger.w(e, "error occurred", new Object[0]);
          }
        }
      }
    }
  }
}
