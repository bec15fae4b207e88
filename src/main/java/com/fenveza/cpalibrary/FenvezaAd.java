/*
 * Loads and shows one interstitial ad at a time. reload() checks the error and timing limits, then
 * posts the SDK level and known package names to the ad server. handleResponse() reads the reply,
 * applies the interval settings, and skips installed or recently shown packages when filtering is
 * on; otherwise prepareWebView() builds a WebView and leaves it with the ad info in AdCache for
 * FenvezaAdActivity. The flags adReady, adFailed and clickSent are shared by the request callback,
 * the WebView client and show(), and every failure path goes through scheduleRetry(), which calls
 * reload() again later. show() records the package as recent, reports the impression and starts
 * the activity.
 */
package com.fenveza.cpalibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AdCache;
import unnamed.AdInfo;
import unnamed.AdResources;
import unnamed.AdUtils;
import unnamed.AppConfig;
import unnamed.Logger;
import unnamed.RecentApp;

@SuppressLint({ "InflateParams", "SetJavaScriptEnabled" })
public final class FenvezaAd {
	private final String logTag = "Ads_FenvezaAd";
	// Counts load attempts since the last page that finished loading; reload() stops once it
	// reaches 4.
	public int errorCount = 0;

	// Both intervals are in milliseconds and match the 60 s and 150 s fallbacks used when the
	// server's settings omit them.
	long requestInterval = 60000;
	long showInterval = 150000;

	// Package names loaded from storage, extended and saved again whenever a served ad's package
	// turns out to be installed, and sent as p[] on every request.
	ArrayList<String> installedApps;
	// Keyed by package name; entries whose isRecent() is false are dropped before each request and
	// after each show.
	HashMap<String, RecentApp> recentApps;
	Context context;
	// Starts at 0, so the first show() passes the interval check.
	private long lastShowTime;
	public boolean adReady = false;
	boolean adFailed = false;
	boolean clickSent = false;

	public FenvezaAd(Context context) {
		this.context = context;
		installedApps = AdUtils.loadInstalledApps(context);
		recentApps = AdUtils.loadRecentApps(context);
		Logger.log(logTag, "Lib Version: [1.5.0]");
		Logger.log(logTag, "App Version: [" + AdUtils.getAppVersion(context) + "]");
	}

	// Picks the delay by cause: 20 s for network, JSON or request-timing refusals, 35 s for
	// installed, no-fill or recent packages, and 10 s otherwise. new Handler() binds to the
	// calling thread's Looper, so reload() runs on the thread that scheduled it.
	final void scheduleRetry(ErrorType type) {
		int msec = 10000;
		switch (type) {
		case NET_ERROR:
		case JSON_ERROR:
		case DELAY:
			msec = 20000;
			break;

		case INSTALLED:
		case NO_FILL:
		case RECENT:
			msec = 35000;
			break;

		default:
			msec = 10000;
			break;
		}
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				reload();
			}
		}, msec);
	}

	public final void reload() {
		Logger.log(logTag, "reload()");

		// errorCount goes up on every attempt and is cleared once an ad is ready, so four loads in
		// a row that bring no ad stop the loading.
		if (errorCount >= 4) {
			Logger.log(logTag, "reload() MAX ERROR COUNT");
			return;
		}

		// AdUtils decides from both intervals; a refusal retries in 20 s rather than giving up.
		if (!AdUtils.canMakeRequest(context, requestInterval, showInterval)) {
			Logger.log(logTag, "reload() CAN NOT MAKE REQUEST");
			scheduleRetry(ErrorType.DELAY);
			return;
		}

		// Pruning first keeps expired recent apps out of the p[] list below.
		pruneRecentApps();

		Logger.log(logTag, "load()");
		// Cancels any request still pending under the same group tag that this request joins
		// below.
		Ion.getDefault(context).cancelAll("ion_ad_group");
		// Flags are cleared before the request goes out, so show() cannot show a stale ad while
		// this one loads.
		adReady = false;
		adFailed = false;
		clickSent = false;
		errorCount++;

		Uri.Builder builder = Uri.parse(AppConfig.serverUrl("https://ads.example")).buildUpon();
		builder.appendEncodedPath("cpub/serve");
		Logger.log(logTag, "loadAd() URL [" + builder.build().toString() + "]");
		Logger.log(logTag, "loadAd() Data SDK [ " + android.os.Build.VERSION.SDK_INT + " ]");
		Logger.log(logTag, "loadAd() Installed Apps " + installedApps.toString());
		Logger.log(logTag, "loadAd() Recent Apps " + recentApps.keySet());
		Builders.Any.B request = Ion.with(context).load("POST", builder.build().toString());

		// The body carries "s" with the encoded SDK level, plus one repeated "p[]" entry for each
		// installed package and each recent package that is still current.
		request.setBodyParameter("s", AdUtils.encode(String.valueOf(android.os.Build.VERSION.SDK_INT)));
		for (String packageName : installedApps) {
			request.setBodyParameter("p[]", AdUtils.encode(packageName));
		}

		for (RecentApp app : recentApps.values()) {
			if (app.isRecent()) {
				request.setBodyParameter("p[]", AdUtils.encode(app.packageName));
			}
		}

		Logger.log(logTag, "loadAd() Preparing Analytics Request");
		AdUtils.trackRequest(context);

		request.group("ion_ad_group").asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception ex, String result) {
				// Success needs both no exception and a non-empty body; an empty body is retried
				// as a network error after 20 s.
				if (ex == null && !TextUtils.isEmpty(result)) {
					Logger.log(logTag, "load() onCompleted() [" + result + "]");

					AdUtils.onResponseReceived(context);
					handleResponse(result);
				} else {
					Logger.log(logTag, "load() onCompleted() Failure");
					Logger.log(logTag, "load() onCompleted() Exception result Empty");
					if (ex != null) {
						Logger.log(logTag, "load() onCompleted() Exception [" + Log.getStackTraceString(ex) + "]");
					}
					scheduleRetry(ErrorType.NET_ERROR);
				}
			}
		});
	}

	// Parses the server reply. A parse failure retries after 20 s, while a reply with no "ad"
	// object returns with no retry scheduled and adReady left false.
	void handleResponse(String result) {
		Logger.log(logTag, "handleResponse()");

		JSONObject response = null;
		try {
			response = new JSONObject(result);
		} catch (Exception e) {
			Logger.log(logTag, "handleResponse() Exception [" + Log.getStackTraceString(e) + "]");
			scheduleRetry(ErrorType.JSON_ERROR);
			return;
		}

		JSONObject obj = response.optJSONObject("data");
		if (obj != null) {
			try {
				Logger.log(logTag, "handleResponse() DATA [" + obj.toString(1) + "]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		obj = response.optJSONObject("settings");
		if (obj != null) {
			// Seconds become milliseconds; for example request_interval 90 gives 90000.
			requestInterval = obj.optInt("request_interval", 60) * 1000;
			showInterval = obj.optInt("show_interval", 150) * 1000;
		}

		obj = response.optJSONObject("ad");
		if (obj == null) {
			return;
		} else {
			AdInfo adInfo = new AdInfo();
			adInfo.title = obj.optString("title");
			// The ad's "url" is a path appended to the server base URL.
			adInfo.url = AppConfig.serverUrl("https://ads.example") + obj.optString("url");
			adInfo.orientation = AdOrientation.fromString(obj.optString("orientation"));
			adInfo.packageName = obj.optString("package");
			// This becomes the recent-app duration in show(). Missing defaults to 600.
			adInfo.delay = obj.optInt("delay", 600);
			// Seconds as a fraction; FenvezaAdActivity multiplies it by 1000 to delay the close
			// button.
			adInfo.closeDelay = (float) obj.optDouble("close_delay", 0);
			adInfo.placement = obj.optString("placement");

			Logger.log(logTag, "loadAd() Preparing Analytics Fill");
			AdUtils.trackFill(context, adInfo);

			// The package is recorded and saved even when filtering is off; only with filtering on
			// is the ad dropped and a retry scheduled for 35 s later.
			if (AdUtils.isInstalled(context, adInfo.packageName)) {
				Logger.log(logTag, "handleResponse() Package [" + adInfo.packageName + "] is installed");
				installedApps.add(adInfo.packageName);
				AdUtils.saveInstalledApps(context, installedApps);
				if (AdCache.isFilteringEnabled()) {
					scheduleRetry(ErrorType.INSTALLED);
					return;
				}
			}
			if (recentApps.containsKey(adInfo.packageName) && recentApps.get(adInfo.packageName).isRecent()) {
				Logger.log(logTag, "handleResponse() Package [" + adInfo.packageName + "] recently Opened");
				if (AdCache.isFilteringEnabled()) {
					scheduleRetry(ErrorType.RECENT);
					return;
				}
			}
			// The previous cached view is released before the new one is built.
			AdCache.view = null;
			System.gc();
			prepareWebView(adInfo);
		}
	}

	// Inflates the ad layout, configures and loads the WebView, and publishes it to AdCache at
	// once. Readiness arrives later through onPageFinished, which is why show() checks adReady
	// rather than AdCache.
	private void prepareWebView(final AdInfo adInfo) {
		Logger.log(logTag, "prepareWebView()");
		Logger.log(logTag, "prepareWebView() Title [" + adInfo.title + "]");
		Logger.log(logTag, "prepareWebView() URL [" + adInfo.url + "]");
		Logger.log(logTag, "prepareWebView() Package [" + adInfo.packageName + "]");
		Logger.log(logTag, "prepareWebView() Orientation [" + adInfo.orientation + "]");

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View adView = inflater.inflate(AdResources.LayoutRes.interstitial_ad_layout, null);

		WebView adWebView = adView.findViewById(AdResources.IdRes.interstitial_ad_webview);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.getSettings().setLoadWithOverviewMode(true);
		adWebView.getSettings().setUseWideViewPort(false);
		adWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		adWebView.getSettings().setSupportZoom(false);
		adWebView.getSettings().setDomStorageEnabled(true);
		adWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		adWebView.loadUrl(adInfo.url);
		adWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.log(logTag, "prepareWebView() onPageFinished()");
				// Resetting errorCount here is what lets reload() keep working after a successful
				// load.
				adReady = true;
				errorCount = 0;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);

				Logger.log(logTag, "prepareWebView() sOUL() Uri [" + uri.toString() + "]");
				Logger.log(logTag, "prepareWebView() sOUL() Uri Auth  [" + uri.getAuthority() + "]");
				Logger.log(logTag, "prepareWebView() sOUL() Uri Query [" + uri.getQuery() + "]");
				Logger.log(logTag, "prepareWebView() sOUL() Uri Host  [" + uri.getHost() + "]");
				Logger.log(logTag, "prepareWebView() sOUL() Uri Path  [" + uri.getPath() + "]");
				if (!clickSent) {
					Logger.log(logTag, "loadAd() Sending Analytics Click");
					AdUtils.trackClick(context, adInfo);
					clickSent = true;
				}
				if ("market".equalsIgnoreCase(uri.getScheme()) || "play.google.com".equalsIgnoreCase(uri.getAuthority())) {
					openUri(uri, true);
					return true;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				clickSent = false;
				adReady = false;
				adFailed = true;
			}
		});

		AdCache.view = adView;
		AdCache.adInfo = adInfo;
	}

	// With market set, the intent is pinned to the Play Store package. A successful start
	// broadcasts the event that closes FenvezaAdActivity. If the start fails, it is tried once
	// more without the package; a second failure is ignored.
	final void openUri(Uri uri, boolean market) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (market) {
				intent.setPackage("com.android.vending");
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenveza.cpalibrary.Constants.BROADCAST_EVENT"));
		} catch (Exception e) {
			// Without the Play Store, open the link with any app
			if (market) {
				openUri(uri, false);
			}
		}
	}

	// Iterates over a copy of the values, so entries can be removed from the map during the loop;
	// the pruned map is saved afterwards.
	private void pruneRecentApps() {
		for (RecentApp app : new ArrayList<RecentApp>(recentApps.values())) {
			if (!app.isRecent()) {
				recentApps.remove(app.packageName);
			}
		}
		AdUtils.saveRecentApps(context, recentApps);
	}

	// Returns true only when the ad activity actually starts. If the ad is not ready or has
	// failed, the listener is told the ad is done; a refusal within the show interval returns
	// false without notifying it.
	public final boolean show() {
		if (!adReady || adFailed) {
			AdCache.listener.onAdDone();
			return false;
		}

		// For example, with showInterval 150000 and the last show 100 s ago, 100000 <= 150000, so
		// the call returns false.
		if (System.currentTimeMillis() - lastShowTime <= showInterval) {
			return false;
		}

		Logger.log(logTag, "show()");
		AdInfo adInfo = AdCache.adInfo;

		if (adInfo != null) {
			RecentApp recentApp = new RecentApp(adInfo.packageName);
			// An explicit delay of 0 is also replaced by 600 seconds.
			if (adInfo.delay == 0) {
				adInfo.delay = 600;
			}
			recentApp.duration = adInfo.delay;
			recentApps.put(recentApp.packageName, recentApp);
			pruneRecentApps();
			Logger.log(logTag, "loadAd() Sending Analytics Impression");
			AdUtils.trackImpression(context, adInfo);
			AdUtils.onAdShown(context);
		}

		// Cleared before the launch, so the same ad cannot be shown twice; the next show needs a
		// new reload().
		adReady = false;

		try {
			Intent intent = new Intent(context, FenvezaAdActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// The timestamp is set only after startActivity succeeds, so a failed launch does not
			// block the next try.
			lastShowTime = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Names the cause of a retry, which scheduleRetry() uses to pick the delay.
	enum ErrorType {
		NET_ERROR, JSON_ERROR, NO_FILL, DELAY, INSTALLED, RECENT;
	}
}
