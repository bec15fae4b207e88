package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Ad settings from the settings server: which ads are on, their chances in whole percent and the
 * intervals in seconds.
 */
public final class AdSettings
{
    @SerializedName("banner")
    public boolean bannerEnabled;

    @SerializedName("interstitial")
    public boolean interstitialEnabled;

    @SerializedName("video_interstitial")
    public boolean videoInterstitialEnabled;

    @SerializedName("rewarded")
    public boolean rewardedEnabled;

    @SerializedName("interstitial_percentage")
    public int interstitialProbability;

    @SerializedName("video_interstitial_percentage")
    public int videoInterstitialProbability;

    @SerializedName("rewarded_percentage")
    public int rewardedProbability;

    @SerializedName("refresh_interval")
    int refreshInterval;

    @SerializedName("show_interval")
    int showInterval;

    @SerializedName("last_fetched_time")
    public long lastFetchedTime;

    /**
     * In ms.
     */
    public int getRefreshInterval()
    {
        return refreshInterval * 1000;
    }

    /**
     * In ms.
     */
    public long getShowInterval()
    {
        return showInterval * 1000L;
    }
}
