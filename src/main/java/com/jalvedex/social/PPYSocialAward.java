package com.jalvedex.social;

import org.json.JSONObject;

public final class PPYSocialAward {

	public interface AwardDelegate {
		public void onAwardFailed(PPYSocialAward anAward, String error);

		public void onAwardResponse(PPYSocialAward anAward, JSONObject response);
	};

	private AwardDelegate awardDelegate;
	private int papayas = 0;
	private boolean canceled = false;

	public PPYSocialAward(int papayas) {
		this(papayas, null);
	}

	public PPYSocialAward(int papayas, AwardDelegate delegate) {
		this.awardDelegate = delegate;
		this.papayas = papayas;
	}

	public final void cancel() {
		this.canceled = true;
		this.awardDelegate = null;
	}

	public final AwardDelegate getAwardDelegate() {
		return this.awardDelegate;
	}

	public final int getPapayas() {
		return this.papayas;
	}

	public final boolean isCanceled() {
		return this.canceled;
	}

	public final PPYSocialAward setAwardDelegate(AwardDelegate awardDelegate) {
		this.awardDelegate = awardDelegate;
		return this;
	}

	public final void setPapayas(int papayas) {
		this.papayas = papayas;
	}
}
