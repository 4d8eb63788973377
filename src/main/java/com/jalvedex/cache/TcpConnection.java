/*
 * Sends a UrlRequest's URL and the current session key to the session host as command 400; it does
 * no I/O itself, cancel does nothing, and it completes when RequestQueue.handleServerResponse
 * matches the reply.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;

public final class TcpConnection extends RequestConnection
{
  public TcpConnection(UrlRequest request)
  {
    super(request);
  }

  public TcpConnection(UrlRequest request, RequestConnection.RequestQueue queue) {
    super(request, queue);
  }

  @Override
  public final void cancel()
  {
  }

  public final void sendRequest()
  {
    if (Logger.debugEnabled) {
      Logger.d("send 400 type: %d %s", new Object[] {Integer.valueOf(getRequest().getConnectionType()), getRequest() });
    }
    Papaya.sessionHost.send(400, getRequest().getUrl().toString(), null, PapayaConnection.getInstance().getSessionKey());
  }
}
