package com.jalvedex.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.web.WebScriptBase;
import com.jalvedex.web.WebViewController;

import java.net.URL;

/**
 * The SDK's web view. A page is fetched with its includes by a PageContentLoader, its papaya
 * references are made local by HtmlRefRewriter, and the result is loaded as a string under the
 * page's URL. The page script reaches the SDK through the WebScriptBase bridge named "Papaya".
 */
public class PageView extends WebView implements PageContentListener {

	public interface Delegate {
		void onPageStarted(PageView webView, String url, Bitmap favicon);

		void onPageFinished(PageView webView, String url);

		void onReceivedError(PageView webView, int errorCode, String description, String failingUrl);

		void onWebLoaded(PageView webView);

		boolean shouldOverrideUrlLoading(PageView webView, String url);
	}

	private WebScriptBase papayaScript;
	private Delegate delegate;
	private WebViewController controller;
	private WebViewController lastController;
	private WebViewHistory history;
	private PageContentLoader loader;
	private URL papayaURL;
	private String pageName;
	private int orientation;
	private boolean requireSid = true;
	private boolean reusable = false;
	private boolean recylable = true;
	private boolean globalReusable = false;
	private boolean loadFromString = false;
	private boolean menuEnabled = true;
	private boolean closed = false;

	/**
	 * Scripts are enabled and the bridge is added before any page loads, so the first page can
	 * already call Papaya.
	 */
	public PageView(Context context) {
		super(context);
		orientation = ThreadUtils.getOrientation(context);
		getSettings().setJavaScriptEnabled(true);
		papayaScript = WebScriptBase.newWebScript(this);
		addJavascriptInterface(papayaScript, "Papaya");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (delegate != null) {
					delegate.onPageFinished(PageView.this, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (delegate != null) {
					delegate.onReceivedError(PageView.this, errorCode, description, failingUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Without a delegate, or when it declines, the WebView loads the URL itself.
				return delegate != null && delegate.shouldOverrideUrlLoading(PageView.this, url);
			}
		});
	}

	/**
	 * Ignored once closed or when empty. closed is checked again on the handler thread because the
	 * view may be closed and destroyed between posting and running.
	 */
	public void callJS(final String script) {
		if (closed || StringUtils.isEmpty(script)) {
			return;
		}
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (!closed) {
					loadUrl("javascript:" + script);
				}
			}
		});
	}

	public void callJSFunc(String format, Object... args) {
		callJS(StringUtils.format(format, args));
	}

	/**
	 * Calls the script only when the page defines the function, so pages without it log nothing.
	 */
	public void noWarnCallJS(String function, String script) {
		// For example, function "onShow" with script "onShow(1)" gives if (typeof(window.onShow)
		// == 'function') { onShow(1) }.
		callJS(StringUtils.format("if (typeof(window.%s) == 'function') { %s }", function, script));
	}

	public void loadPapayaURL(URL url) {
		if (url == null || closed) {
			return;
		}
		papayaURL = url;
		pageName = null;
		// The old loader is detached so that its late result is dropped instead of replacing the
		// new page.
		if (loader != null) {
			loader.setDelegate(null);
		}
		loader = new PageContentLoader(url, requireSid);
		loader.setDelegate(this);
		// The only place the delegate's onPageStarted is called, because the WebViewClient does
		// not forward it. It comes before the loader is started.
		if (delegate != null) {
			delegate.onPageStarted(this, url.toString(), null);
		}
		loader.start();
	}

	public void onPageContentLoaded(PageContentLoader contentLoader) {
		// Results from a loader that was replaced, or detached by close, are ignored.
		if (contentLoader != loader || closed) {
			return;
		}
		loader = null;
		pageName = contentLoader.getPageName();
		String base = papayaURL.toString();
		String html = HtmlRefRewriter.createLocalRefHtml(contentLoader.getPageContent(), papayaURL, true, requireSid);
		setLoadFromString(true);
		// The papaya URL serves as both base and history URL, so relative references resolve
		// against it rather than against a data URL.
		loadDataWithBaseURL(base, html, "text/html", "utf-8", base);
	}

	public void onPageContentLoadFailed(PageContentLoader contentLoader) {
		if (contentLoader != loader || closed) {
			return;
		}
		loader = null;
		if (delegate != null) {
			// A failed fetch reaches the delegate as a connect error, through the same callback
			// the WebViewClient uses.
			delegate.onReceivedError(this, WebViewClient.ERROR_CONNECT, "Failed to load page", papayaURL.toString());
		}
	}

	public URL newURI(String url) {
		return NetUtils.createURL(url, papayaURL);
	}

	public void updateTitleFromHTML() {
		String title = getTitle();
		if (history != null && !StringUtils.isEmpty(title) && !title.equals(papayaURL == null ? null : papayaURL.toString())) {
			history.setTitle(title);
		}
	}

	public void changeOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public Activity getOwnerActivity() {
		return controller != null ? controller.getOwnerActivity() : null;
	}

	public void close() {
		if (!closed) {
			// closed is set first so that queued callJS tasks and loader callbacks stop before the
			// view is destroyed. Later calls do nothing.
			closed = true;
			if (loader != null) {
				loader.setDelegate(null);
				loader = null;
			}
			papayaScript.close();
			delegate = null;
			controller = null;
			history = null;
			// Loading stops before destroy; the view must not be used afterwards.
			stopLoading();
			destroy();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public WebScriptBase getPapayaScript() {
		return papayaScript;
	}

	public String getPageName() {
		return pageName;
	}

	public URL getPapayaURL() {
		return papayaURL;
	}

	public void setPapayaURL(URL papayaURL) {
		this.papayaURL = papayaURL;
	}

	public WebViewController getController() {
		return controller;
	}

	public void setController(WebViewController controller) {
		// lastController keeps the last non-null controller, so it survives setController(null).
		this.controller = controller;
		if (controller != null) {
			lastController = controller;
		}
	}

	public WebViewController getLastController() {
		return lastController;
	}

	public Delegate getDelegate() {
		return delegate;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public WebViewHistory getHistory() {
		return history;
	}

	public void setHistory(WebViewHistory history) {
		this.history = history;
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	public boolean isReusable() {
		return reusable;
	}

	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	public boolean isRecylable() {
		return recylable;
	}

	public void setRecylable(boolean recylable) {
		this.recylable = recylable;
	}

	public boolean isGlobalReusable() {
		return globalReusable;
	}

	public void setGlobalReusable(boolean globalReusable) {
		this.globalReusable = globalReusable;
	}

	public boolean isLoadFromString() {
		return loadFromString;
	}

	public void setLoadFromString(boolean loadFromString) {
		this.loadFromString = loadFromString;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}
}
