package com.jalvedex.cache;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Base64;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.internal.SocialInternalBase;

import org.json.JSONObject;

/**
 * Shows "accepting" while it sets a challenge's status to accepted (1) on the server. The answer
 * {"ret":1,"id","cid","rid","msg","type","payload" (base64 when type is 1)} becomes a
 * PPYSocialChallengeRecord that ChallengeNotifier hands to the challenge delegates; any other
 * answer is shown as a failure.
 */
public final class AcceptChallengeDialog extends ProgressDialog implements PPYSocialQuery.QueryDelegate {

  public AcceptChallengeDialog(Activity activity) {
    super(activity);
    setMessage(Papaya.getString("accepting_challenge"));
    setIndeterminate(true);
    // Not cancelable, so the dialog stays until an answer or a failure dismisses it.
    setCancelable(false);
  }

  public final void acceptChallenge(int challengeId) {
    show();
    SocialInternalBase.getInstance().updateChallengeStatus(challengeId, 1, this);
  }

  @Override
  public final void onQueryFailed(PPYSocialQuery query, String error) {
    Logger.w("Failed to accept challenge: %s", error);
    dismiss();
    ThreadUtils.showToast(Papaya.getString("fail_accept_challenge"), Toast.LENGTH_SHORT);
  }

  @Override
  public final void onQueryResponse(PPYSocialQuery query, JSONObject response) {
    // A missing ret reads as 0 and fails too; the answer's msg becomes the logged error.
    if (response.optInt("ret", 0) != 1) {
      // Goes through onQueryFailed so dismiss and the failure toast happen in one place.
      onQueryFailed(query, response.optString("msg"));
      return;
    }
    // Dismissed before the record is built, so a payload that fails to decode leaves no dialog
    // showing.
    dismiss();
    PPYSocialChallengeRecord record = new PPYSocialChallengeRecord();
    record.setRecordID(response.optInt("id"));
    record.setChallengeDefinitionID(response.optInt("cid"));
    record.setReceiverUserID(response.optInt("rid"));
    record.setMessage(response.optString("msg"));
    // A missing type reads as 0, a text payload; any other type is decoded as base64.
    if (response.optInt("type", 0) == 0)
      record.setPayload(response.optString("payload"));
    else
      record.setPayloadBinary(Base64.decode(response.optString("payload"), Base64.DEFAULT));
    ChallengeNotifier.instance().fireChallengeAccepted(record);
  }
}
