// Stand-in for AdMob (play-services-ads, not served here): the reward a finished video gives.
package com.google.android.gms.ads.reward;

public interface RewardItem
{
}
