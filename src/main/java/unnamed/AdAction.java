package unnamed;

/**
 * The ad actions, in the order that AdConfig.handleAction numbers them from 1.
 */
public enum AdAction
{
    INTERSTITIAL, VIDEO_INTERSTITIAL, RANDOM_INTERSTITIAL, NATIVE, INTERSTITIAL_OR_NATIVE;

    /**
     * Leaving for the store: an interstitial by chance, else the in-house ad.
     */
    public static final int OPEN_STORE = 5;

    /**
     * Leaving a screen: an interstitial by chance only.
     */
    public static final int BACK_PRESSED = 3;
}
