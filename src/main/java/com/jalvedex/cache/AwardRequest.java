package com.jalvedex.cache;

import com.jalvedex.social.PPYSocialAward;

import org.json.JSONObject;

/**
 * Asks the server to award the player the papayas of a PPYSocialAward: json_award?papayas=N. The
 * JSON answer goes to the award's delegate on the handler thread; a cancelled award has none.
 */
public final class AwardRequest extends UrlRequest implements MainThreadListener, UrlRequest.RequestDelegate {
  private PPYSocialAward award;

  public AwardRequest(PPYSocialAward award) {
    this.award = award;
    // Not cached, so each award reaches the server; it needs the session.
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
    // The count goes into the query as it is, e.g. 50 gives "json_award?papayas=50".
    this.url = NetUtils.createURL("json_award?papayas=" + award.getPapayas());
  }

  @Override
  public final void requestFailed(UrlRequest request, int errorCode) {
    PPYSocialAward.AwardDelegate delegate = this.award.getAwardDelegate();
    // With no delegate, as after a cancel, the result is dropped.
    if (delegate != null)
      delegate.onAwardFailed(this.award, "Failed to send award: " + errorCode);
  }

  @Override
  public final void requestFinished(UrlRequest request) {
    PPYSocialAward.AwardDelegate delegate = this.award.getAwardDelegate();
    if (delegate != null) {
      JSONObject response;
      try {
        response = new JSONObject(StringUtils.utf8String(request.getData(), null));
      } catch (Exception e) {
        Logger.w(e, "Invalid response of award");
        delegate.onAwardFailed(this.award, "Invalid server response");
        return;
      }
      delegate.onAwardResponse(this.award, response);
    }
  }
}
