/*
 * A request queue that polls after every change to its contents and after every connection result,
 * and drives login with retry backoff. tryLogin sends at most one LoginRequest at a time; a failed
 * login schedules another attempt with a longer delay, and a finished one resets the delay.
 */
package com.jalvedex.cache;

import android.app.Application;
import android.widget.Toast;

import com.jalvedex.Papaya;

import java.util.List;

public final class LoginManager extends RequestConnection.RequestQueue {
	
	/**
	 * Retry delay in milliseconds, reset to 1500 after a login finishes.
	 */
	private int loginInterval = 1500;
	private LoginRequest loginRequest;
	
	private void increaseLoginInterval() {
		// Doubles only while the result stays under 45000: 1500, 3000, 6000, 12000, 24000, then it
		// stays at 24000 because 48000 is too large.
		if (loginInterval * 2 < 45000)
		  loginInterval = (loginInterval * 2);
	}

	public final void appendRequest(UrlRequest request) {
		super.appendRequest(request);
		poll();
	}

	public final void appendRequests(List<UrlRequest> requests) {
		super.appendRequests(requests);
		poll();
	}

	public final void connectionFailed(RequestConnection task, int errorCode) {
		if (task.getRequest() == this.loginRequest) {
			this.loginRequest = null;
			// Raised before the retry is posted, so the first retry after a failed login waits
			// 3000 ms.
			increaseLoginInterval();
			ThreadUtils.postDelayed(new Runnable() {
				public final void run() {
					tryLogin();
				}
			}, this.loginInterval);
		}
		// The base queue still handles every failed task, login or not.
		super.connectionFailed(task, errorCode);
		poll();
	}

	public final void connectionFinished(RequestConnection task) {
		if (task.getRequest() == this.loginRequest) {
			this.loginRequest = null;
			this.loginInterval = 1500;
		}
		super.connectionFinished(task);
		poll();
	}

	public final boolean encapsuleHttpInTcp() {
		// Follows the session host's connection state at each call.
		return Papaya.sessionHost.isConnected();
	}

	public final void insertRequest(UrlRequest request){
		super.insertRequest(request);
		poll();
	}

	public final void insertRequests(List<UrlRequest> requests){
		super.insertRequests(requests);
		poll();
	}

	public final boolean isLoggingin(){
		return this.loginRequest != null;
	}

	public final boolean removeRequest(UrlRequest request){
		boolean removed = super.removeRequest(request);
		poll();
		return removed;
	}

	public final synchronized void tryLogin() {
		if (this.loginRequest == null) {
			final Application application = Papaya.getApplicationContext();
			// Waits only when a context exists and reports no network; the delay is passed before
			// it is raised, so the first wait is 1500 ms. Without a context the login is sent at
			// once.
			if ((application != null)  && (!CacheConfig.isNetworkAvailable(application))) {
			  ThreadUtils.postDelayed(new Runnable() {
			    public final void run() {
				  tryLogin();
				}
			  }, loginInterval);
		      increaseLoginInterval();
		      return;
		    } else {
			  if (Logger.debugEnabled)
		        Logger.d("send login request");
		      this.loginRequest = new LoginRequest();
			  this.loginRequest.start(true);
			  // The login toast is shown only while some activity is active.
			  if (AppNavigator.getActiveActivity() != null)
			    ThreadUtils.showToast(Papaya.getString("base_login"), Toast.LENGTH_LONG);
		    }
		}
		poll();
	}
}
