/*
 * Constants that copy the app's generated R ids, so library code in another package can find the
 * ad layout, its WebView and its close button.
 */
package unnamed;

import com.fenveza.paidappsfree.R;

/**
 * The app's resources that the in-house ad library uses.
 */
public final class AdResources
{
    public static final class LayoutRes
    {
        public static final int interstitial_ad_layout = R.layout.interstitial_ad_layout;
    }

    public static final class IdRes
    {
        public static final int interstitial_ad_webview = R.id.interstitial_ad_webview;
        public static final int interstitial_ad_close_btn = R.id.interstitial_ad_close_btn;
    }
}
