/*
 * Exercises the ad layer built around AdManager: banners placed into holder layouts, interstitials
 * chosen by probability and spaced by a show interval, rewarded video gating, AdConfig's numbered
 * actions, and ad settings that AdSettingsManager applies through AdConfigSettingsListener.
 * Settings come from AdSettingsStore when fresh or from the test server when stale. The last test
 * makes the first fetch fail so the retry can be observed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class AdsTest extends ServerTestCase
{
    private AdManager ads;

    @Before
    public void start()
    {
        
        // Each test gets a new manager, so the loaded, enabled and timing fields changed below
        // start over every time.
        ads = new AdManager(app, new String[]{"pub"}, "banner", "interstitial", "rewarded", "video", "app");
    }

    private static AdConfig config(AdManager ads)
    {
        // Takes the config from a new Builder and points it at this test's manager, so its actions
        // reach the same ad objects the test checks.
        AdConfig config = new AdConfig.Builder().config;
        config.adController = ads;
        return config;
    }

    @Test
    public void theAppsAdConfigPutsBannersIntoTheirHolders()
    {
        FrameLayout holder = new FrameLayout(app);
        // The app's own config must put an AdView into the holder as its first child.
        FreePaidAppsApp.getAdConfig(app).loadBanner("banner", AdSize.SMART_BANNER, holder);
        assertTrue(holder.getChildAt(0) instanceof AdView);

        FrameLayout off = new FrameLayout(app);
        // With banners disabled, the manager adds nothing to the holder.
        ads.bannerEnabled = false;
        ads.addBanner("banner", AdSize.SMART_BANNER, off);
        assertEquals(0, off.getChildCount());
    }

    @Test
    public void interstitialsShowByProbabilityOncePerInterval()
    {
        // Both ads are marked loaded, and with both probabilities at 0, neither is picked.
        ads.interstitialAd.completeLoad();
        ads.videoInterstitialAd.completeLoad();
        ads.interstitialProbability = 0;
        ads.videoInterstitialProbability = 0;
        assertFalse(ads.showRandomInterstitial());

        // Video probability 1 picks the video ad. Once shown, it is no longer loaded, while the
        // plain interstitial stays loaded.
        ads.videoInterstitialProbability = 1;
        assertTrue(ads.showRandomInterstitial());
        assertFalse(ads.videoInterstitialAd.isLoaded());
        assertTrue(ads.interstitialAd.isLoaded());

        // Within the show interval nothing shows.
        ads.interstitialProbability = 1;
        // The video shown above started the interval, so probability 1 alone does not let the
        // plain ad show. An interval of 0 lets it show, and it unloads.
        assertFalse(ads.showRandomInterstitial());
        ads.showIntervalMs = 0;
        assertTrue(ads.showRandomInterstitial());
        assertFalse(ads.interstitialAd.isLoaded());

        ads.interstitialAd.completeLoad();
        // A loaded interstitial is still refused once interstitials are disabled.
        ads.interstitialEnabled = false;
        assertFalse(ads.showInterstitial());
    }

    @Test
    public void handleActionRunsTheNumberedAction()
    {
        AdConfig config = config(ads);
        ads.interstitialAd.completeLoad();
        ads.videoInterstitialAd.completeLoad();
        // Action 2 shows the video interstitial. The interval is then cleared so that action 1 can
        // show the plain one.
        config.handleAction(2);
        assertFalse(ads.videoInterstitialAd.isLoaded());
        ads.showIntervalMs = 0;
        config.handleAction(1);
        assertFalse(ads.interstitialAd.isLoaded());
    }

    @Test
    public void rewardedVideoOnlyWhenEnabledAndOutsideTheInterval()
    {
        // With probability 1 and no recent video, a rewarded video may show. A video just now,
        // disabled rewards, or probability 0 each refuse it.
        ads.rewardedProbability = 1;
        assertTrue(ads.canShowRewardedVideo());
        ads.lastRewardedVideoTime = System.currentTimeMillis();
        assertFalse(ads.canShowRewardedVideo());
        ads.lastRewardedVideoTime = 0;
        ads.rewardedEnabled = false;
        assertFalse(ads.canShowRewardedVideo());
        ads.rewardedEnabled = true;
        ads.rewardedProbability = 0;
        assertFalse(ads.canShowRewardedVideo());
    }

    @Test
    public void freshSettingsApplyAtOnceOnlyPositiveIntervals()
    {
        AdSettings settings = new AdSettings();
        // The stored settings were fetched an hour ago, and they are applied by the time the
        // manager's constructor returns.
        settings.lastFetchedTime = System.currentTimeMillis() - 3600000L;
        settings.refreshInterval = 0;
        settings.showInterval = 90;
        settings.interstitialProbability = 25;
        settings.bannerEnabled = true;
        AdSettingsStore.saveSettings(app, settings);

        new AdSettingsManager(app, new AdConfigSettingsListener(config(ads)));

        // A refresh interval of 0 is not applied, so the retry delay stays at 30,000 ms. The show
        // interval of 90 becomes 90,000 ms, and 25 becomes a probability of 0.25.
        assertEquals(30000, ads.retryDelayMs);
        assertEquals(90000, ads.showIntervalMs);
        assertEquals(0.25, ads.interstitialProbability, 1e-9);
        assertTrue(ads.bannerEnabled);
        // interstitialEnabled was never set in the saved settings, so it ends false.
        assertFalse(ads.interstitialEnabled);
    }

    @Test
    public void staleSettingsAreFetchedStoredAndApplied()
    {
        // Nothing is stored yet, so the manager fetches from the test server, and the test waits
        // until the fetch time is saved.
        AppConfig.initialize(app);
        AdSdkWrapper wrapper = new AdSdkWrapper(app);
        AdConfig config = config(ads);
        config.nativeController = wrapper;

        new AdSettingsManager(app, new AdConfigSettingsListener(config));
        Host.idleUntil(() -> AdSettingsStore.getSettings(app).lastFetchedTime > 0);

        // These values come from the server's answer, and the same intervals reach the native ad
        // wrapper.
        assertEquals(45000, ads.retryDelayMs);
        assertEquals(120000, ads.showIntervalMs);
        assertEquals(0.4, ads.interstitialProbability, 1e-9);
        assertEquals(0.2, ads.videoInterstitialProbability, 1e-9);
        assertEquals(45000, wrapper.refreshInterval);
        assertEquals(120000, wrapper.showInterval);
    }

    @Test
    public void settingsAreFetchedAgainAfterFifteenSecondsWithoutAnAnswer()
    {
        AppConfig.initialize(app);
        // Port 1 on localhost refuses the first fetch, so a retry is scheduled on the main looper.
        // The test waits until it is scheduled, then restores the server.
        System.setProperty(AppConfig.SERVER_SETTING, "http://127.0.0.1:1");
        new AdSettingsManager(app, new AdConfigSettingsListener(config(ads)));
        Host.idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        Host.startServerSetting();

        // After 14 seconds nothing has been saved. Idling further reaches the retry at 15 seconds,
        // which now succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, AdSettingsStore.getSettings(app).lastFetchedTime);
        Host.idleUntil(() -> AdSettingsStore.getSettings(app).lastFetchedTime > 0);
        assertEquals(45000, ads.retryDelayMs);
    }
}
