// Stand-in for AdMob (play-services-ads, not served here). It loads no video by itself: a
// request stays pending until a test calls completeLoad(). show() plays the video to its end:
// the reward, then the close.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd
{
    private RewardedVideoAdListener listener;
    private boolean requested;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        requested = true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        if(!loaded)
            return;
        loaded = false;
        listener.onRewarded(new RewardItem() {});
        listener.onRewardedVideoAdClosed();
    }

    /** Test hook: the pending request loads. */
    public void completeLoad()
    {
        if(requested)
        {
            requested = false;
            loaded = true;
        }
    }
}
