/*
 * Builds two interstitials and a rewarded video when constructed and keeps each of them loaded. A
 * close reloads at once, and a failed load posts a retry on the main-thread handler, reading
 * retryDelayMs at the moment of failure. The public tuning fields are overwritten by the settings
 * listener whenever settings arrive. showInterstitial and showVideoInterstitial share one
 * lastShowTime, so showing either one starts the wait for both.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Random;

/**
 * Drives AdMob: banners into their holders, an interstitial and a video interstitial kept loaded,
 * and a rewarded video. Interstitials and rewarded videos show at most once per showIntervalMs; a
 * failed load is tried again after retryDelayMs. Probabilities run from 0 to 1.
 */
public final class AdManager
{
    public Context context;
    public long retryDelayMs = 30000;
    public long showIntervalMs = 60000;
    public boolean bannerEnabled = true;
    public boolean interstitialEnabled = true;
    public boolean videoInterstitialEnabled = true;
    public boolean rewardedEnabled = true;
    public double interstitialProbability = 0.5;
    public double videoInterstitialProbability = 0.5;
    public double rewardedProbability = 1;
    public RewardCallback rewardCallback;
    public RewardedVideoAd rewardedVideoAd;
    /**
     * Public so that a caller can record when a video ran; canShowRewardedVideo measures
     * showIntervalMs from it, and at 0 the interval check passes at once.
     */
    public long lastRewardedVideoTime;

    final InterstitialAd interstitialAd;
    final InterstitialAd videoInterstitialAd;
    private final String rewardedId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * One timestamp for both interstitial kinds, set only when show actually displays an ad.
     */
    private long lastShowTime;
    /**
     * Set by onRewarded and read and cleared in onRewardedVideoAdClosed, so each video starts
     * unrewarded.
     */
    private boolean rewarded;

    public AdManager(Context context, String[] unitIds, String bannerId, String interstitialId, String rewardedId, String nativeId, String appId)
    {
        this.context = context;
        this.rewardedId = rewardedId;
        MobileAds.initialize(context, appId);
        interstitialAd = loadInterstitial(interstitialId);
        videoInterstitialAd = loadInterstitial(nativeId);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            @Override
            public void onRewarded(RewardItem reward)
            {
                rewarded = true;
            }

            @Override
            public void onRewardedVideoAdClosed()
            {
                // A video watched to the end completes the reward; one closed before only closes.
                if(rewardCallback != null)
                {
                    if(rewarded)
                        rewardCallback.onRewardCompleted();
                    else
                        rewardCallback.onRewardClosed();
                }
                rewarded = false;
                // The next video is requested as soon as one closes, so the rewarded slot is ready
                // again for the next caller.
                loadRewardedVideo();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode)
            {
                // The retry goes through the main-looper handler, so a settings change to
                // retryDelayMs applies to the next failure, not to one already posted.
                handler.postDelayed(AdManager.this::loadRewardedVideo, retryDelayMs);
            }
        });
        loadRewardedVideo();
    }

    private InterstitialAd loadInterstitial(String unitId)
    {
        final InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(unitId);
        ad.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                // An interstitial is shown once, so closing it loads the next one into the same
                // object.
                ad.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // A failed load tries again after retryDelayMs, with no limit on the number of
                // tries.
                handler.postDelayed(() -> ad.loadAd(new AdRequest.Builder().build()), retryDelayMs);
            }
        });
        // The first load starts right away, so the ad can be ready before the first show call.
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    private void loadRewardedVideo()
    {
        rewardedVideoAd.loadAd(rewardedId, new AdRequest.Builder().build());
    }

    public void addBanner(String bannerId, AdSize adSize, ViewGroup holder)
    {
        // With banners off, or with no holder, nothing is added and the holder keeps what it has.
        if(!bannerEnabled || holder == null)
            return;
        AdView adView = new AdView(holder.getContext());
        adView.setAdSize(adSize);
        adView.setAdUnitId(bannerId);
        // Clearing the holder first means repeated calls leave a single banner in it.
        holder.removeAllViews();
        holder.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public boolean showInterstitial()
    {
        return interstitialEnabled && show(interstitialAd);
    }

    public boolean showVideoInterstitial()
    {
        return videoInterstitialEnabled && show(videoInterstitialAd);
    }

    /**
     * One draw picks the interstitial, the video interstitial or neither by their probabilities.
     * True when one was shown.
     */
    public boolean showRandomInterstitial()
    {
        // For example, with probabilities 0.25 and 0.5: a draw of 0.1 picks the interstitial, 0.6
        // picks the video, and 0.8 picks neither. A pick that is disabled or not loaded returns
        // false without trying the other.
        double draw = random.nextDouble();
        if(draw < interstitialProbability)
            return showInterstitial();
        if(draw < interstitialProbability + videoInterstitialProbability)
            return showVideoInterstitial();
        return false;
    }

    private boolean show(InterstitialAd ad)
    {
        // With showIntervalMs at 60000, a call 59000 ms after the last show returns false and
        // leaves lastShowTime as it is.
        if(!ad.isLoaded() || System.currentTimeMillis() - lastShowTime < showIntervalMs)
            return false;
        lastShowTime = System.currentTimeMillis();
        ad.show();
        return true;
    }

    public boolean canShowRewardedVideo()
    {
        // The random draw happens only when the first two checks pass; at probability 1 it always
        // succeeds, since nextDouble stays below 1. The time is not recorded here.
        return rewardedEnabled
                && System.currentTimeMillis() - lastRewardedVideoTime >= showIntervalMs
                && random.nextDouble() < rewardedProbability;
    }
}
