package com.jalvedex.cache;

import android.app.Application;

import com.jalvedex.Papaya;

import java.util.List;

public final class LoginManager extends RequestConnection.RequestQueue {
	
	private int loginInterval = 1500;
	private LoginRequest loginRequest;
	
	/**
	 * Doubles the delay while the result stays under 45000 ms: 1500, 3000, 6000, 12000, 24000,
	 * then it holds at 24000.
	 */
	private void increateLoginInterval() {
		if (loginInterval * 2 < 45000)
		  loginInterval = (loginInterval * 2);
	}

	/**
	 * Every queue change polls, so new work starts without waiting.
	 */
	public final void appendRequest(UrlRequest localUrlRequest) {
		super.appendRequest(localUrlRequest);
		poll();
	}

	public final void appendRequests(List<UrlRequest> localList) {
		super.appendRequests(localList);
		poll();
	}

	/**
	 * A failed login clears loginRequest, grows the delay and schedules another tryLogin. Other
	 * failures go only to the queue.
	 */
	public final void connectionFailed(RequestConnection paramPaymentTaskBase, int paramInt) {
		if (paramPaymentTaskBase.getRequest() == this.loginRequest) {
			this.loginRequest = null;
			increateLoginInterval();
			ThreadUtils.postDelayed(new Runnable() {
				public final void run() {
					tryLogin();
				}
			}, this.loginInterval);
		}
		super.connectionFailed(paramPaymentTaskBase, paramInt);
		poll();
	}

	public final void connectionFinished(RequestConnection paramPaymentTaskBase) {
		if (paramPaymentTaskBase.getRequest() == this.loginRequest) {
			this.loginRequest = null;
			// A successful login resets the backoff to 1500 ms.
			this.loginInterval = 1500;
		}
		super.connectionFinished(paramPaymentTaskBase);
		poll();
	}

	public final boolean encapsuleHttpInTcp() {
		return Papaya.sessionHost.isConnected();
	}

	public final void insertRequest(UrlRequest localUrlRequest){
		super.insertRequest(localUrlRequest);
		poll();
	}

	public final void insertRequests(List<UrlRequest> localList){
		super.insertRequests(localList);
		poll();
	}

	public final boolean isLoggingin(){
		return this.loginRequest != null;
	}

	public final boolean removeRequest(UrlRequest localUrlRequest){
		boolean bool = super.removeRequest(localUrlRequest);
		poll();
		return bool;
	}

	/**
	 * Sends nothing new while a login is in flight. When offline, it reschedules with the current
	 * delay and then grows it. A null application context skips the network check.
	 */
	public final synchronized void tryLogin() {
		if (this.loginRequest == null) {
			final Application localApplication = Papaya.getApplicationContext();
			if ((localApplication != null)  && (!CacheConfig.isNetworkAvailable(localApplication))) {
			  ThreadUtils.postDelayed(new Runnable() {
			    public final void run() {
				  tryLogin();
				}
			  }, loginInterval);
		      increateLoginInterval();
		      return;
		    } else {
			  if (Logger.debugEnabled)
		        Logger.d("send login request");
		      this.loginRequest = new LoginRequest();
			  this.loginRequest.start(true);
			  if (AppNavigator.getActiveActivity() != null)
			    ThreadUtils.showToast(Papaya.getString("base_login"), 1);
		    }
		}
		poll();
	}
}
