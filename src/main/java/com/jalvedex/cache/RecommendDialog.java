package com.jalvedex.cache;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternalBase;

/**
 * Lets the player edit the recommendation of the game and post it to the friends' news feed.
 */
public final class RecommendDialog extends AlertDialog {

  public RecommendDialog(Context context, String message) {
    super(context);
    final EditText input = new EditText(context);
    input.setText(message);
    setTitle(Papaya.getString("dlg_recommend_title"));
    setMessage(Papaya.getString("dlg_recommend_message"));
    setView(input);
    setButton(BUTTON_POSITIVE, Papaya.getString("button_recommend"), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        // The field is read at click time, so the player's edits, not the given message, are what
        // gets posted.
        SocialInternalBase.getInstance().postNewsfeed(input.getText().toString(), null, null);
      }
    });
    // Cancel has no listener; it only closes the dialog.
    setButton(BUTTON_NEGATIVE, Papaya.getString("button_cancel"), (DialogInterface.OnClickListener) null);
  }
}
