package com.garsazo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout.LayoutParams;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Shows the configured web portal full screen in a WebView and closes itself after a set time
 * without scrolling.
 */
public class GMGActivity extends Activity {

	private static final String ORIENTATION_PORTRAIT = "portrait";
	private static final String ORIENTATION_LANDSCAPE = "landscape";

	WebView webView;
	boolean webViewFinishLoading;
	int timeElapsed;
	int lastScrollY;

	ProgressDialog progress;

	GMGUrlHook gmgUrlHook;

	private class GMGSaxHandler extends DefaultHandler {

		public boolean gmgEnabled = false;
		public String gmgBuildId = null;
		public String gmgEndpoint = null;
		public String gmgOrientation = null;
		public String gmgHookClassname = null;
		public float gmgStilltime = 0.0f;

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			if (qName.equals("gmg")) {
				// The "active" attribute is required when a gmg element is present; without it
				// this line throws and parsing stops.
				gmgEnabled = (atts.getValue("active").compareTo("1") == 0);
				gmgBuildId = atts.getValue("build");
				gmgEndpoint = atts.getValue("endpoint");
				gmgOrientation = atts.getValue("orientation");
				gmgHookClassname = atts.getValue("hook");

				String timeValue = atts.getValue("stilltime");
				if (timeValue != null) {
					// A non-numeric stilltime throws here and aborts the rest of the parse.
					gmgStilltime = Float.parseFloat(timeValue);
				} else {
					gmgStilltime = 0.0f;
				}
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}
	}

	GMGSaxHandler saxHandler;

	/**
	 * Any failure is only printed, so saxHandler may be left holding defaults or partial values.
	 */
	private void readConfiguration() {

		try {

			// Get a SAXParser from the SAXPArserFactory.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			// Get the XMLReader of the SAXParser we created.
			XMLReader xr = sp.getXMLReader();
			// Create a new ContentHandler and apply it to the
			// XML-Reader
			saxHandler = new GMGSaxHandler();

			xr.setContentHandler(saxHandler);

			InputStream stream = getAssets().open("gmg/config.xml");

			// Parse the xml-data from the bundled asset.
			xr.parse(new InputSource(stream));

			// The stream is left open if parsing throws before this line.
			stream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class GMGJsInterface {
		@JavascriptInterface
		public void goBack() {
			GMGActivity.this.finish();
		}

		@JavascriptInterface
		public boolean isLowerThan2_2() {
			// API level 8 is Android 2.2.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
		}

		// Level to indicate caching support in javascript code.
		@JavascriptInterface
		public int getLevel() {
			return 2;
		}

		@JavascriptInterface
		public void cached() {
			File f = new File(GMGActivity.this.getCacheDir(), "cachepresent.dummy");

			try {
				FileWriter w = new FileWriter(f);
				w.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		private void DeleteRecursive(File f) {
			if (f.isDirectory()) {
				// listFiles returns null if the directory cannot be read, which would throw here.
				for (File child : f.listFiles())
					DeleteRecursive(child);
			}
			f.delete();
		}

		@JavascriptInterface
		public void clearCache() {
			File f = GMGActivity.this.getCacheDir();

			DeleteRecursive(f);
		}
	}

	GMGJsInterface jsInterface;

	private boolean isPortalHost(String host) {
		// gmgEndpoint must be set; a null endpoint makes this parse fail.
		String endpointHost = Uri.parse(saxHandler.gmgEndpoint).getHost();
		if (endpointHost != null && host.equalsIgnoreCase(endpointHost)) {
			return true;
		}
		String portal = "ap.portal.example";
		String lowerHost = host.toLowerCase(Locale.US);
		// Matches the portal domain itself or any subdomain, but not a host that only ends with
		// the same letters.
		return lowerHost.equals(portal) || lowerHost.endsWith("." + portal);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readConfiguration();

		// Also reached when the config asset is missing, because the gmg flag then keeps its false
		// default.
		if (saxHandler.gmgEnabled == false) {
			finish();
			return;
		}

		if (saxHandler.gmgHookClassname != null) {
			try {
				Log.d("GMG", "Creating GMG URL Hook: "
						+ saxHandler.gmgHookClassname);
				// The named class needs a public no-argument constructor and must implement
				// GMGUrlHook; on failure the hook stays null and links open externally.
				gmgUrlHook = (GMGUrlHook) Class.forName(
						saxHandler.gmgHookClassname).newInstance();
			} catch (Exception e) {
				Log.e("GMG", "Could not create GMG URL Hook: "
						+ saxHandler.gmgHookClassname);
				Log.e("GMG", e.toString());
			}
		} else {
			Log.w("GMG", "No GMG URL hook defined");
		}

		timeElapsed = 0;

		webViewFinishLoading = false;

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		webView = new WebView(this);
		webView.setLayoutParams(lp);

		progress = new ProgressDialog(this);
		progress.setMessage("Loading...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();

		// A stilltime of zero or less turns the inactivity timer off.
		if (saxHandler.gmgStilltime > 0.0f) {

			lastScrollY = webView.getScrollY();

			// Start counter to see if user is inactive.
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {

					// the activity was left (back button): stop ticking
					if (GMGActivity.this.isFinishing()) return;

					if (webViewFinishLoading == true) {
						// Time only counts once the page has finished loading, so a slow load
						// never closes the activity.
						timeElapsed += 500;
					}

					// Any scroll since the last tick restarts the idle count.
					if (lastScrollY != webView.getScrollY()) {
						timeElapsed = 0;
					}

					handler.removeCallbacks(this);
					// Example: stilltime 2.5 gives 2500 ms, reached after five 500 ms ticks
					// without scrolling.
					if (timeElapsed >= (long) (saxHandler.gmgStilltime * 1000)) {
						GMGActivity.this.finish();
					} else {
						handler.postDelayed(this, 500);
					}

					lastScrollY = webView.getScrollY();

				}
			};

			handler.postDelayed(runnable, 500);
		}

		// requestWindowFeature has to run before setContentView, which comes last here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String orientation = saxHandler.gmgOrientation;

		// Anything other than exactly "landscape", including a missing value, gives portrait.
		if ((orientation == null)
				|| (orientation.compareTo(ORIENTATION_LANDSCAPE) != 0)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		jsInterface = new GMGJsInterface();

		webView.addJavascriptInterface(jsInterface, "GmgBridge");
		webView.getSettings().setJavaScriptEnabled(true);

		// Hide scrollbars
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		String cachePath = this.getCacheDir().getPath();

		webView.getSettings().setAppCachePath(cachePath);
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 4);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Each time the quota is hit it is raised to twice the space needed.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});

		// Width in density-independent pixels; for example 1280 px at 240 dpi is about 853 dp, so
		// it counts as xlarge.
		boolean xlarge = (metrics.widthPixels / (metrics.densityDpi / 160f)) >= 720;

		String osname = "Android " + android.os.Build.VERSION.RELEASE;
		String devicename = android.os.Build.MODEL;
		String url = saxHandler.gmgEndpoint + "/mobile/index/"
				+ "xlarge/"
				+ (xlarge ? '1' : '0') + "/os/" + Uri.encode(osname)
				+ "/device/" + Uri.encode(devicename);

		if (saxHandler.gmgBuildId != null) {
			url += "/bid/" + saxHandler.gmgBuildId;
		}

		String fallbackURL;
		if (xlarge) {
			fallbackURL = "file:///android_asset/gmg/gmg_tablet.html";
		} else {
			fallbackURL = "file:///android_asset/gmg/gmg_phone.html";
		}

		// The marker file is written by the page through the bridge's cached() call.
		boolean cachePresent = (new File(cachePath
				+ "/cachepresent.dummy")).exists();

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfos = connManager.getActiveNetworkInfo();

		// When online the cache is bypassed, when offline the cache is used only if the page
		// marked it present, and otherwise the bundled page is shown.
		if ((netInfos != null) && (netInfos.isConnected())) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else if (cachePresent) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		} else {
			url = fallbackURL;
		}

		final String finalFallbackUrl = fallbackURL;

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webViewFinishLoading = true;
				progress.hide();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error switches to the bundled page and resets the idle timer, so the
				// timeout only counts from the next finished load.
				view.loadUrl(finalFallbackUrl);
				webViewFinishLoading = false;
				timeElapsed = 0;
				progress.show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Uri uri = Uri.parse(url);
				String host = uri.getHost();

				// URIs without a host (e.g. tel: or mailto:) are handled externally
				if (host == null || !isPortalHost(host)) {
					if ((gmgUrlHook == null) || (!gmgUrlHook.overrideURL(url))) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						try {
							startActivity(intent);
							return true;
						} catch (ActivityNotFoundException e) {
							return false;
						}
					} else {
						return true;
					}

				} else {
					// Navigation inside the portal restarts the loading state and the idle count.
					timeElapsed = 0;
					progress.show();
					webViewFinishLoading = false;
					return false;
				}
			}

		});

		webView.loadUrl(url);

		setContentView(webView, lp);

	}
}
