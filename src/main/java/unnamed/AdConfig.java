/*
 * Gathers the ad unit ids and two optional controllers, and routes ad requests to whichever
 * controller is set; each call does nothing when its controller is null. handleAction maps a
 * numeric action to an AdAction and picks the interstitial or native path. setContext passes one
 * Context to both controllers, and isConfigured reports whether the required ids are present.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

/**
 * Holds basic data object reference of ads.
 */

public final class AdConfig {
    public String appId;

    public String bannerId;
    public String interstitialId;
    public String nativeId;
    public String rewardedId;

    public String [] adUnitIds;

    public AdManager adController;
    public AdSdkWrapper nativeController;

    public static final class Builder {
        /**
         * The constructor is private, so the Builder only hands out a fresh instance through this
         * field; callers then fill the public fields directly.
         */
        public AdConfig config = new AdConfig();
    }

    private AdConfig() { }

    public final boolean isConfigured() {

        // Needs a non-empty id array plus the banner and interstitial ids; nativeId and rewardedId
        // are not checked. TextUtils.isEmpty treats null and "" alike.
        return adUnitIds != null
                && adUnitIds.length != 0
                && !TextUtils.isEmpty(bannerId)
                && !TextUtils.isEmpty(interstitialId);
    }

    public final void loadBanner(final String bannerId, final AdSize adSize, final ViewGroup bannersContainer) {
        if (adController != null) {
            adController.addBanner(bannerId, adSize, bannersContainer);
        }
    }

    public final void handleAction(int action) {
        // action is one-based: 1 picks the first AdAction constant, and 0, negatives or values
        // above the constant count throw ArrayIndexOutOfBoundsException.
        AdAction adAction = AdAction.values()[action-1];

        switch (adAction) {
            case INTERSTITIAL:
                if (adController != null) {
                    adController.showInterstitial();
                }
                break;
            case VIDEO_INTERSTITIAL:
                if (adController != null) {
                    adController.showVideoInterstitial();
                }
                break;
            case RANDOM_INTERSTITIAL:
                if (adController != null) {
                    adController.showRandomInterstitial();
                }
                break;
            case NATIVE:
                if (nativeController != null) {
                    nativeController.show();
                }
                break;
            case INTERSTITIAL_OR_NATIVE:
                // Show the native ad only when no interstitial was shown.

                if (adController == null || !adController.showRandomInterstitial()) {
                    // With no ad controller the native ad is shown directly; otherwise only a
                    // false return from showRandomInterstitial reaches here.
                    if (nativeController != null) {
                        nativeController.show();
                    }
                }

                break;
            default:
                break;
        }
    }

    public final void setContext(final Context context) {
        if (nativeController != null) {
            nativeController.setContext(context);
        }

        if (adController != null) {
            // The ad controller's context is a plain field, so it just holds this reference with
            // no setter in between.
            adController.context = context;
        }
    }


}
