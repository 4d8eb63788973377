/*
 * Keeps one process-wide list of challenge delegates and forwards each accepted challenge to all
 * of them, with every method synchronized on the single instance.
 */
package com.jalvedex.cache;

import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;

import java.util.ArrayList;

public final class ChallengeNotifier {
  private static ChallengeNotifier instance = new ChallengeNotifier();
  private ArrayList<PPYSocialChallengeService.Delegate> delegates = new ArrayList<PPYSocialChallengeService.Delegate>();

  private ChallengeNotifier() {
  }

  public static ChallengeNotifier instance() {
    return instance;
  }

  public synchronized void addDelegate(PPYSocialChallengeService.Delegate delegate) {
    // Null and already-registered delegates are ignored, so each delegate is called once per
    // event.
    if ((delegate != null) && (!this.delegates.contains(delegate)))
      this.delegates.add(delegate);
  }

  public synchronized void fireChallengeAccepted(PPYSocialChallengeRecord record) {
    for (int i = 0; i < this.delegates.size(); ++i) {
      PPYSocialChallengeService.Delegate delegate = this.delegates.get(i);
      // Each call is guarded, so an exception from one delegate is logged and the remaining
      // delegates are still notified.
      try {
        delegate.onChallengeAccepted(record);
      } catch (Exception e) {
        Logger.w(e, "Failed to invoke onChallengeAccepted of " + delegate);
      }
    }
  }

  public synchronized void removedelegate(PPYSocialChallengeService.Delegate delegate) {
    this.delegates.remove(delegate);
  }
}
