// Stand-in for AdMob (play-services-ads, not served here): only the members the app calls.
package com.google.android.gms.ads;

public final class AdSize
{
    public static final AdSize SMART_BANNER = new AdSize();
}
