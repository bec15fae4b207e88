/*
 * Robolectric tests of the in-house ad library, built on ServerTestCase. They feed FenvezaAd
 * answers through handleResponse or a real load, and stand in for the WebView by calling its
 * shadow's WebViewClient directly. They check AdCache, the tasks scheduled on the main looper,
 * started intents and log lines tagged Ads_FenvezaAd. AdCache is static, so state one test leaves
 * can reach the next.
 */
package com.fenveza.cpalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.AdCache;
import unnamed.AdResources;
import unnamed.AdSdkWrapper;
import unnamed.AdUtils;
import unnamed.RecentApp;

public class FenvezaAdTest extends ServerTestCase
{
    /**
     * A canned server answer for handleResponse: a landscape ad whose url is relative to the
     * server, with delay 0 and close_delay 1 in seconds.
     */
    private static final String AD = "{\"ad\": {\"title\": \"Tiny Tower Pro\", \"url\": \"/cpub/page?p=com.example.tinytowerpro\","
            + " \"orientation\": \"landscape\", \"package\": \"com.example.tinytowerpro\", \"delay\": 0, \"close_delay\": 1}}";

    /** The time until the next task on the main looper, once the due ones have run. */
    private static long nextTaskIn()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first runs every task that is due, so the difference is the delay of the next
        // pending task in ms, such as 35000 for a retry 35 s away.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    /** Android's part: the ad page finished loading in the ad's WebView. */
    private static WebView pageFinished()
    {
        WebView webView = AdCache.view.findViewById(AdResources.IdRes.interstitial_ad_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing the page on the ad's own url is what marks the ad ready; the later tests
        // assert adReady after this call.
        client.onPageFinished(webView, AdCache.adInfo.url);
        return webView;
    }

    @Test
    public void requestsPreparesAndShowsTheAd()
    {
        // Only an unrelated package is listed as installed, so the served ad is not skipped as
        // installed.
        AdUtils.saveInstalledApps(app, new ArrayList<>(Collections.singletonList("com.example.elsewhere")));
        AdSdkWrapper wrapper = new AdSdkWrapper(app);
        // Waits until the wrapper's first load has reached the server and prepared AdCache.view.
        Host.idleUntil(() -> AdCache.view != null);

        assertEquals("com.example.tinytowerpro", AdCache.adInfo.packageName);
        assertEquals(AdOrientation.PORTRAIT, AdCache.adInfo.orientation);
        // The server's relative url is resolved against the paidappsfree.server setting.
        assertEquals(System.getProperty("paidappsfree.server") + "/cpub/page?p=com.example.tinytowerpro", AdCache.adInfo.url);
        WebView webView = pageFinished();

        wrapper.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FenvezaAdActivity.class.getName(), intent.getComponent().getClassName());
        // Showing the ad records its package as recent, which the filter then uses to skip it.
        assertTrue(AdUtils.loadRecentApps(app).get("com.example.tinytowerpro").isRecent());

        ActivityController<FenvezaAdActivity> controller = Robolectric.buildActivity(FenvezaAdActivity.class, intent).setup();
        FenvezaAdActivity activity = controller.get();
        // A portrait ad locks the activity to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        View close = activity.findViewById(AdResources.IdRes.interstitial_ad_close_btn);
        assertEquals(View.GONE, close.getVisibility());
        // The close button stays hidden at first and is visible once 2.5 s of main-looper time has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, close.getVisibility());

        // A store link leaves the app and closes the ad; the wrapper hears it is done.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.tinytowerpro");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.tinytowerpro", store.getDataString());
        // The market link is sent to the Play Store package.
        assertEquals("com.android.vending", store.getPackage());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying the ad activity clears the shared view, so a later show has nothing stale to
        // use.
        assertNull(AdCache.view);
    }

    @Test
    public void installedOrRecentPackagesAreSkippedWhileFiltering()
    {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tinytowerpro";
        // The ad's own package is installed on the shadow package manager, so the answer must be
        // rejected.
        shadowOf(app.getPackageManager()).installPackage(installed);
        FenvezaAd ad = new FenvezaAd(app);
        ad.handleResponse(AD);
        assertNull(AdCache.view);
        assertTrue(ad.installedApps.contains("com.example.tinytowerpro"));
        // Tried again after 35 s.
        assertEquals(35000, nextTaskIn());

        // The package is removed, so that only the recent-app check can block the next answers.
        shadowOf(app.getPackageManager()).deletePackage("com.example.tinytowerpro");
        ad = new FenvezaAd(app);
        RecentApp recent = new RecentApp("com.example.tinytowerpro");
        // Recent for 600 s from creation, so the same ad is skipped.
        recent.duration = 600;
        ad.recentApps.put(recent.packageName, recent);
        ad.handleResponse(AD);
        assertNull(AdCache.view);

        // With duration 0, isRecent compares now < shownTime + 0, which is false, so the ad goes
        // through.
        recent.duration = 0;
        ad.handleResponse(AD);
        assertNotNull(AdCache.view);
        assertEquals(AdOrientation.LANDSCAPE, AdCache.adInfo.orientation);
    }

    @Test
    public void retriesStopAfterFourLoadsWithoutAnAdAndBadAnswersWaitTwentySeconds()
    {
        FenvezaAd ad = new FenvezaAd(app);
        // An unparsable answer schedules another try 20 s later.
        ad.handleResponse("not json");
        assertEquals(20000, nextTaskIn());

        ad.errorCount = 4;
        // Four errors reach the limit: reload logs the limit message once and sends nothing.
        ad.reload();
        assertEquals(1, ShadowLog.getLogsForTag("Ads_FenvezaAd").stream().filter(log -> log.msg.equals("reload() MAX ERROR COUNT")).count());

        // An ad that got ready clears the count: the next load goes out.
        ad.handleResponse(AD);
        pageFinished();
        ad.reload();
        // The count of limit messages stays at 1, showing the reload after a ready ad went out.
        assertEquals(1, ShadowLog.getLogsForTag("Ads_FenvezaAd").stream().filter(log -> log.msg.equals("reload() MAX ERROR COUNT")).count());
    }

    @Test
    public void aClickIsTrackedOnceAndOtherLinksStayInTheAd()
    {
        // Replaces any wrapper that an earlier test left in the static listener.
        AdCache.listener = () -> {};
        FenvezaAd ad = new FenvezaAd(app);
        ad.handleResponse(AD);
        WebView webView = pageFinished();
        assertTrue(ad.adReady);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.shouldOverrideUrlLoading(webView, "https://ads.example/next");
        client.shouldOverrideUrlLoading(webView, "https://ads.example/other");
        // Neither ordinary link starts an activity; both load inside the WebView, so the last
        // loaded url is the second one.
        assertEquals("https://ads.example/other", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only the first link counts as a click, even though two links were followed.
        assertEquals(1, ShadowLog.getLogsForTag("Ads_FenvezaAd").stream().filter(log -> log.msg.equals("loadAd() Sending Analytics Click")).count());

        client.onReceivedError(webView, -2, "failed", AdCache.adInfo.url);
        // After a load error on the ad's url, show returns false.
        assertFalse(ad.show());
    }
}
