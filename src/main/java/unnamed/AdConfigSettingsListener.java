/*
 * Copies server ad settings onto the config's controllers when the settings manager reports them
 * ready. The ad controller gets intervals, enable flags and probabilities, while the native
 * controller gets only the two intervals. A controller that is null is skipped.
 */
package unnamed;

public final class AdConfigSettingsListener implements AdSettingsManager.AdSettingsListener {
    final AdConfig config;

    public AdConfigSettingsListener(AdConfig adConfig) {
        this.config = adConfig;
    }

    @Override
    public final void onSettingsReady(AdSettings adSettings) {
        if (this.config.adController != null) { // Admob
            // Only positive intervals replace the current values.
            long refreshInterval = adSettings.getRefreshInterval();
            if (refreshInterval > 0) {
                this.config.adController.retryDelayMs = refreshInterval;
            }
            long showInterval = adSettings.getShowInterval();
            if (showInterval > 0) {
                this.config.adController.showIntervalMs = showInterval;
            }

            // Unlike the intervals, the four enable flags are always overwritten, so a false in
            // the settings turns that ad type off.
            this.config.adController.bannerEnabled = adSettings.bannerEnabled;
            this.config.adController.interstitialEnabled = adSettings.interstitialEnabled;
            this.config.adController.videoInterstitialEnabled = adSettings.videoInterstitialEnabled;
            this.config.adController.rewardedEnabled = adSettings.rewardedEnabled;

            // Settings hold whole percentages. Dividing by 100d keeps the fraction, so 25 becomes
            // 0.25 instead of 0.
            this.config.adController.interstitialProbability =
                    adSettings.interstitialProbability / 100d;

            // Same scaling as above: a stored 100 gives a probability of 1.0.
            this.config.adController.videoInterstitialProbability =
                    adSettings.videoInterstitialProbability / 100d;

            this.config.adController.rewardedProbability =
                    adSettings.rewardedProbability / 100d;
        }

        if (this.config.nativeController != null) {
            // Held as an int here, while the ad controller takes the same getter into a long; zero
            // or a negative value keeps the native controller's current interval.
            int nativeRefreshInterval = adSettings.getRefreshInterval();
            if (nativeRefreshInterval > 0) {
                this.config.nativeController.refreshInterval = nativeRefreshInterval;
            }
            long nativeShowInterval = adSettings.getShowInterval();
            if (nativeShowInterval > 0) {
                this.config.nativeController.showInterval = nativeShowInterval;
            }
        }

    }
}
