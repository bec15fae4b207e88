package unnamed;

import android.view.View;

/**
 * Hands the prepared in-house ad from FenvezaAd to FenvezaAdActivity, and tells the listener when
 * an ad is done.
 */
public final class AdCache
{
    public static View view;
    public static AdInfo adInfo;
    public static AdListener listener;

    /**
     * When set, ads for installed or recently shown packages are skipped.
     */
    static boolean filtering = true;

    public static boolean isFilteringEnabled()
    {
        return filtering;
    }

    public interface AdListener
    {
        void onAdDone();
    }
}
