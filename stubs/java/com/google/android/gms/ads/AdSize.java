// Stand-in for AdMob (play-services-ads, not served here): only the members the app calls.
package com.google.android.gms.ads;

public final class AdSize
{
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
