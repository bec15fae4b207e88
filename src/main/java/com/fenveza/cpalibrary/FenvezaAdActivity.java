/*
 * Displays the ad view cached in AdCache, with its orientation taken from the cached ad info, and
 * closes on a close-button click or on the broadcast that FenvezaAd.openUri sends after opening a
 * link. onResume delays and fades in the close button using the ad's closeDelay. onDestroy clears
 * the cached view and then notifies the listener.
 */
package com.fenveza.cpalibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Random;

import unnamed.AdCache;
import unnamed.AdResources;

/**
 * Default class that is used to show an interstitial ad. It loads a View
 * previously cached by the cpalibrary by manually launching an Intent to open
 * this class.
 * 
 * It's main functionality is to unregister receivers, recycle references to
 * views, etc. It shows the close button after a delay.
 */
public class FenvezaAdActivity extends Activity {
	private View adView;
	private View closeButton;
	private boolean closeTimerStarted = false;

	/**
	 * Finishes the activity once the user has been sent out to a link, so the ad does not remain
	 * behind it.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver is registered before the null-view check, so the unregister in onDestroy
		// has a matching registration even when the activity finishes at once.
		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
				new IntentFilter("com.fenveza.cpalibrary.Constants.BROADCAST_EVENT"));
		
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		
		if (AdCache.adInfo != null) {
			switch (AdCache.adInfo.orientation) {
			case BOTH:
				int[] possibleOrientations = new int[] {
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
						};
				// For BOTH, one orientation is picked at random on each launch; nextBoolean() true
				// gives landscape.
				orientation = (new Random().nextBoolean()) ? possibleOrientations[0] : possibleOrientations[1];
				break;
			case LANDSCAPE:
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
			case PORTRAIT:
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			}
		}
		setRequestedOrientation(orientation);
		adView = AdCache.view;
		// The cached view may already have been cleared, for example by an earlier activity's
		// onDestroy; with nothing to show, the activity finishes immediately.
		if (adView == null) {
			finish();
			return;
		}
		setContentView(adView);

		closeButton = findViewById(AdResources.IdRes.interstitial_ad_close_btn);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AdCache.adInfo != null) {
			// Seconds to milliseconds; for example 2.5 gives 2500, while 0 leaves the button
			// visible from the start.
			int delay = (int) (AdCache.adInfo.closeDelay * 1000);

			// The flag keeps repeated onResume calls from hiding the button and starting the timer
			// again.
			if (delay > 0 && !closeTimerStarted) {
				closeButton.setVisibility(View.GONE);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Fades the button from transparent to opaque over 1100 ms, once.
								AlphaAnimation alpha = new AlphaAnimation(0.0f,
										1.0f);
								alpha.setDuration(1100);
								alpha.setRepeatCount(0);
								closeButton.setVisibility(View.VISIBLE);
								closeButton.startAnimation(alpha);
							}
						});
					}
				}, delay);
				closeTimerStarted = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				closeReceiver);
		super.onDestroy();
		adView = null;
		// Once cleared, the same ad cannot be reopened, and the next show needs a fresh load.
		AdCache.view = null;
		System.gc();
		// The listener hears onAdDone each time an ad activity is destroyed, including one that
		// finished with no view.
		if (AdCache.listener != null) {
			AdCache.listener.onAdDone();
		}
	}
}
