// Stand-in for AdMob (play-services-ads, not served here). It loads no ad by itself: a request
// stays pending until a test calls completeLoad(). show() counts as shown and closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd
{
    private AdListener listener;
    private boolean requested;
    private boolean loaded;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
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
        listener.onAdClosed();
    }

    /** Test hook: the pending request loads. */
    public void completeLoad()
    {
        if(!requested)
            return;
        requested = false;
        loaded = true;
        listener.onAdLoaded();
    }
}
