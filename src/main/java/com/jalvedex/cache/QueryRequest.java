package com.jalvedex.cache;

import android.net.Uri;

import com.jalvedex.social.PPYSocialQuery;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a PPYSocialQuery: json_query?query=NAME&KEY=VALUE..., with byte[] values posted as binary
 * parts. The JSON answer goes to the query's delegate on the handler thread.
 */
public final class QueryRequest extends UrlRequest implements MainThreadListener, UrlRequest.RequestDelegate {
  private PPYSocialQuery query;

  /**
   * The request is its own delegate, is never cached and waits for a session id.
   */
  public QueryRequest(PPYSocialQuery query) {
    this.query = query;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
    StringBuilder path = new StringBuilder("json_query?query=").append(Uri.encode(query.getQueryName()));
    for (Map.Entry<String, Object> param : query.getParams().entrySet()) {
      // Byte arrays go as post parts. Any other value, null included, becomes text through
      // String.valueOf and is URL-encoded into the path.
      if (param.getValue() instanceof byte[])
        addPostParam(param.getKey(), param.getValue(), 2);
      else
        path.append('&').append(Uri.encode(param.getKey())).append('=')
            .append(Uri.encode(String.valueOf(param.getValue())));
    }
    this.url = NetUtils.createURL(path.toString());
  }

  @Override
  public final void requestFailed(UrlRequest request, int errorCode) {
    PPYSocialQuery.QueryDelegate delegate = this.query.getQueryDelegate();
    if (delegate != null)
      delegate.onQueryFailed(this.query, "Failed to submit query " + this.query.getQueryName() + ": " + errorCode);
  }

  @Override
  public final void requestFinished(UrlRequest request) {
    PPYSocialQuery.QueryDelegate delegate = this.query.getQueryDelegate();
    // Without a query delegate the answer is dropped unparsed.
    if (delegate != null) {
      JSONObject response;
      try {
        // A body that is not a JSON object reports a failure instead of a response.
        response = new JSONObject(StringUtils.utf8String(request.getData(), null));
      } catch (Exception e) {
        Logger.w(e, "Invalid response of query %s", this.query.getQueryName());
        delegate.onQueryFailed(this.query, "Invalid server response");
        return;
      }
      delegate.onQueryResponse(this.query, response);
    }
  }
}
