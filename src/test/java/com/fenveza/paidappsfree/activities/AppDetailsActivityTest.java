/*
 * Tests AppDetailsActivity against the stub server's feed. Each test opens the screen in one of
 * two ways: with an App from the stub data file passed as an extra, or with a store link. It then
 * runs the main looper until the screen settles and checks texts, visibility, started intents and
 * ad state. The expected strings rest on fixed entries of stubs/data/apps.json, picked by index.
 * The ad tests first wait for the ad settings to arrive, then mark an ad as loaded before acting.
 */
package com.fenveza.paidappsfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

import unnamed.AdManager;
import unnamed.AdSettingsStore;
import unnamed.AppConfig;
import unnamed.AppDatabase;

public class AppDetailsActivityTest extends ServerTestCase
{
    private App[] apps;

    @Before
    public void start() throws Exception
    {
        // Read again before every test, so each test gets its own App objects in the file's order.
        apps = Host.apps();
    }

    private static AppDetailsActivity open(App app)
    {
        // The extra key is a literal string and has to match the one the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailsActivity.class);
        intent.putExtra("com.fenveza.paidappsfree.Constants.EXTRA", app);
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        // Runs the work the screen posted, so the app is bound before the first assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AppDetailsActivity openLink(String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // No idling here: a link loads through the feed or the database, so callers wait on a view
        // of their own choosing.
        return Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
    }

    private static String text(AppDetailsActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(AppDetailsActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The ad settings are in: the screen's own ad choices are not overwritten any more. */
    private static AdManager adsSettled()
    {
        // lastFetchedTime stays 0 until a fetch has been stored, so a positive value marks the
        // settings as in. Only after that is adController read and changed.
        Host.idleUntil(() -> AdSettingsStore.getSettings(RuntimeEnvironment.getApplication()).lastFetchedTime > 0);
        return FreePaidAppsApp.getAdConfig(RuntimeEnvironment.getApplication()).adController;
    }

    @Test
    public void showsTheAppFromTheListWithItsGallery()
    {
        AppDetailsActivity activity = open(apps[4]);

        assertTrue(visible(activity, R.id.app_detail_main_view));
        assertFalse(visible(activity, R.id.app_detail_loading_view));
        assertEquals("Tiny Puzzle", text(activity, R.id.app_detail_name));
        assertEquals("Camera Studio", text(activity, R.id.app_detail_developer));
        // These expectations fix the formatting the screen applies. Installs are grouped by a
        // space ("55 000") and the rating count by a comma ("2,750").
        assertEquals("55 000", text(activity, R.id.app_detail_bar_installs));
        assertEquals("3.4", text(activity, R.id.app_detail_bar_rating));
        assertEquals("2,750", text(activity, R.id.app_detail_bar_rating_count));
        assertEquals("9 MB", text(activity, R.id.app_detail_bar_size));
        assertEquals("Tiny Puzzle: a game you will like.", text(activity, R.id.app_detail_mini_description));
        assertTrue(text(activity, R.id.app_detail_description).startsWith("Tiny Puzzle is a paid game."));
        assertEquals("3.4", text(activity, R.id.app_detail_rating));
        assertEquals("PEGI 12", text(activity, R.id.app_detail_content_rating_name));
        assertEquals("Mild violence", text(activity, R.id.app_detail_content_rating_warning));
        assertEquals("In-game purchases", text(activity, R.id.app_detail_content_rating_description));
        assertFalse(visible(activity, R.id.app_detail_not_compatible));
        // The days and hours depend on the current clock against the sale end, so only the shape
        // is checked. "Hours?" accepts a count of one hour.
        assertTrue(text(activity, R.id.app_detail_sale_end_message).matches("\\d+ Days \\d+ Hours? .*"));
        // The analytics event is seen through Robolectric's captured log under the tag "FA".
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.startsWith("event view_item")));

        ViewGroup screenshots = activity.findViewById(R.id.app_detail_screenshots);
        assertEquals(2, screenshots.getChildCount());
        // The second thumbnail opens the pager at index 1 and hides the content, as the following
        // assertions check.
        screenshots.getChildAt(1).performClick();
        ViewPager pager = activity.findViewById(R.id.app_detail_screenshots_view_pager);
        assertTrue(visible(activity, R.id.app_detail_screenshots_view_pager));
        assertFalse(visible(activity, R.id.app_detail_content));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // With the pager shown, back closes the pager only; the activity keeps running.
        activity.onBackPressed();
        assertTrue(visible(activity, R.id.app_detail_content));
        assertFalse(visible(activity, R.id.app_detail_screenshots_view_pager));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saleAndCompatibilityLabelsFollowThePrice()
    {
        // Each index picks an entry whose price or sale data gives one label: expired, free or not
        // on sale.
        AppDetailsActivity expired = open(apps[3]);
        assertEquals("Promotion expired", text(expired, R.id.app_detail_sale_end_message));
        AppDetailsActivity free = open(apps[40]);
        assertEquals("This app is free", text(free, R.id.app_detail_sale_end_message));
        AppDetailsActivity notOnSale = open(apps[41]);
        assertEquals("This app is not on sale", text(notOnSale, R.id.app_detail_sale_end_message));

        AppDetailsActivity tooNew = open(apps[5]);
        assertTrue(visible(tooNew, R.id.app_detail_not_compatible));
        // An incompatible app gets the red label colour; apps[6] below gets the yellow one.
        assertEquals(tooNew.getColor(R.color.color_red_label_text), ((TextView) tooNew.findViewById(R.id.app_detail_not_compatible_message)).getCurrentTextColor());
        AppDetailsActivity unknown = open(apps[6]);
        assertEquals(unknown.getColor(R.color.color_yellow_label_text), ((TextView) unknown.findViewById(R.id.app_detail_not_compatible_message)).getCurrentTextColor());
    }

    @Test
    public void opensALinkFromTheFeedOrTheCache()
    {
        // Both the https Play form and the market form of a link carry the id parameter; the
        // screen loads asynchronously, hence the wait.
        AppDetailsActivity activity = openLink("https://play.google.com/store/apps/details?id=com.example.silenttower");
        Host.idleUntil(() -> visible(activity, R.id.app_detail_main_view));
        assertEquals("Silent Tower", text(activity, R.id.app_detail_name));
        // A second link to the open screen shows only the new app's screenshots.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tinypuzzle")));
        // Waits for the new name, because the old screen stays visible while the second app loads.
        Host.idleUntil(() -> text(activity, R.id.app_detail_name).equals("Tiny Puzzle"));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.app_detail_screenshots)).getChildCount());
        // Waits for the background thread named AppHandlerThread to end, so its work is done
        // before the feed is cut.
        Host.threadsEnd("AppHandlerThread");

        // Now cached: the link opens with the feed down.
        System.setProperty(AppConfig.SERVER_SETTING, "http://127.0.0.1:1");
        // searchApps hands its results to a callback, so the database is polled until Silent Tower
        // is found.
        Host.idleUntil(() -> {
            ArrayList<App> found = new ArrayList<>();
            AppDatabase.getInstance(activity).searchApps("Silent Tower", found::addAll);
            return !found.isEmpty();
        });
        // No wait: the cached app shows as soon as setup returns.
        AppDetailsActivity cached = openLink("market://details?id=com.example.silenttower");
        assertTrue(visible(cached, R.id.app_detail_main_view));

        // Red Ball was never cached, and with the feed unreachable the screen ends on its error
        // view.
        AppDetailsActivity failed = openLink("market://details?id=com.example.redball");
        Host.idleUntil(() -> visible(failed, R.id.app_detail_error_view));
        // The server stays up for the whole class, so the setting is pointed back at it for the
        // tests that follow.
        Host.startServerSetting();
    }

    @Test
    public void aLinkWithoutAnIdOrAnUnknownAppShowsWhy()
    {
        AppDetailsActivity missing = openLink("market://details");
        // A link without an id still needs the posted work run before the error view shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(missing, R.id.app_detail_error_view));

        AppDetailsActivity unknown = openLink("market://details?id=com.example.nothere");
        // An id the feed doesn't know leads to the not-free view, not the error view.
        Host.idleUntil(() -> visible(unknown, R.id.app_detail_not_free_view));
    }

    @Test
    public void downloadOpensTheStoreWithoutAVideo()
    {
        AppDetailsActivity activity = open(apps[4]);
        AdManager ads = adsSettled();
        // The interstitial is a private field, read by reflection. Its load is completed by hand
        // so it counts as loaded.
        InterstitialAd interstitial = Host.get(ads, "interstitialAd");
        interstitial.completeLoad();
        // A probability of 1 makes the interstitial always chosen, so the result doesn't depend on
        // chance.
        ads.interstitialProbability = 1;

        activity.findViewById(R.id.app_detail_download).performClick();

        // The store is opened through a market link built from the app's package name.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.tinypuzzle", store.getDataString());
        // The open-store ad action showed the interstitial.
        assertFalse(interstitial.isLoaded());
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.startsWith("event checkout_progress")));
    }

    @Test
    public void downloadShowsAReadyRewardedVideoFirst()
    {
        AppDetailsActivity activity = open(apps[4]);
        AdManager ads = adsSettled();
        // Only the video is loaded here, so the click has a ready rewarded video to show first.
        RewardedVideoAd video = ads.rewardedVideoAd;
        video.completeLoad();

        activity.findViewById(R.id.app_detail_download).performClick();

        // The video was used up, and the time of the last video was recorded.
        assertFalse(video.isLoaded());
        assertTrue(ads.lastRewardedVideoTime > 0);
        // The store still opens after the video.
        assertEquals("market://details?id=com.example.tinypuzzle", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void watchlistButtonShowsComingSoonForAWhile()
    {
        AppDetailsActivity activity = open(apps[4]);
        activity.findViewById(R.id.app_detail_add_watchlist).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tooltip is added as the last child of the content view.
        View tooltip = content.getChildAt(content.getChildCount() - 1);
        assertEquals("Coming Soon...", ((TextView) tooltip).getText().toString());

        // After 1.6 s of main-looper time the tooltip has been removed from its parent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(tooltip.getParent());
    }

    @Test
    public void backRunsTheBackPressedAdActionAndCloses() throws Exception
    {
        AppDetailsActivity activity = open(apps[4]);
        AdManager ads = adsSettled();
        InterstitialAd interstitial = Host.get(ads, "interstitialAd");
        interstitial.completeLoad();
        ads.interstitialProbability = 1;

        // The screen is in its normal state, so back runs the ad action and finishes the activity.
        activity.onBackPressed();

        assertFalse(interstitial.isLoaded());
        assertTrue(activity.isFinishing());
    }
}
