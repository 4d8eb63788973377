package com.jalvedex.cache;

import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;

import java.util.ArrayList;

/**
 * Process-wide list of challenge delegates. Every method synchronizes on the single instance.
 */
public final class ChallengeNotifier {
  private static ChallengeNotifier instance = new ChallengeNotifier();
  private ArrayList<PPYSocialChallengeService.Delegate> delegates = new ArrayList<PPYSocialChallengeService.Delegate>();

  private ChallengeNotifier() {
  }

  public static ChallengeNotifier instance() {
    return instance;
  }

  public synchronized void addDelegate(PPYSocialChallengeService.Delegate paramDelegate) {
    if ((paramDelegate != null) && (!this.delegates.contains(paramDelegate)))
      this.delegates.add(paramDelegate);
  }

  public synchronized void fireChallengeAccepted(PPYSocialChallengeRecord paramPPYSocialChallengeRecord) {
    for (int i = 0; i < this.delegates.size(); ++i) {
      PPYSocialChallengeService.Delegate localDelegate = (PPYSocialChallengeService.Delegate)this.delegates.get(i);
      // A throwing delegate is logged and skipped, so the remaining delegates are still notified.
      try {
        localDelegate.onChallengeAccepted(paramPPYSocialChallengeRecord);
      } catch (Exception localException) {
        Logger.w(localException, "Failed to invoke onChallengeAccepted of " + localDelegate);
      }
    }
  }

  public synchronized void removedelegate(PPYSocialChallengeService.Delegate paramDelegate) {
    this.delegates.remove(paramDelegate);
  }
}
