/*
 * Application-wide setup and shared singletons: onCreate pins the app's locale to US, reads a
 * token from the native library, starts analytics, records the screen width and schedules two
 * unique periodic background jobs. The static accessors return state that onCreate filled in
 * (token, Firebase instance, screen width), so they give null or 0 if read before the Application
 * is created. The ad configuration and the Google Analytics tracker are built lazily on first
 * request under the class lock and reused afterwards. The static initializer loads the native
 * library before any instance exists, which getSecurityCode depends on.
 */
package com.fenveza.paidappsfree.components;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDexApplication;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenveza.paidappsfree.workers.NotificationWorker;
import com.fenveza.paidappsfree.workers.WatchListWorker;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AdConfig;
import unnamed.AdConfigSettingsListener;
import unnamed.AdManager;
import unnamed.AdSdkWrapper;
import unnamed.AdSettingsManager;
import unnamed.AppConfig;
import unnamed.Logger;

/**
 * Main App Class
 */
public class FreePaidAppsApp extends MultiDexApplication implements androidx.work.Configuration.Provider
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Force the US locale for the whole app
		final Configuration configuration = new Configuration(getResources().getConfiguration());
		configuration.locale = Locale.US;

		// setLocale exists only from API 17, so older releases rely on the locale field assigned
		// just above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			configuration.setLocale(Locale.US);

		// Pushes the edited copy back into the shared resources; passing null metrics leaves the
		// display metrics unchanged.
		getResources().updateConfiguration(configuration, null);
		// Also changes the JVM default, so formatting done without an explicit locale follows US
		// conventions.
		Locale.setDefault(Locale.US);

		// Native call that works only because the static block has already loaded the library.
		security = getSecurityCode(this);
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		// The deal notification is held to one per 7 hours, the watchlist check to one a day.
		final WorkManager workManager = WorkManager.getInstance(this);
		// KEEP leaves an already scheduled job with the same unique name untouched, so each app
		// start does not reset its period.
		workManager.enqueueUniquePeriodicWork("NotificationWorker", ExistingPeriodicWorkPolicy.KEEP,
				new PeriodicWorkRequest.Builder(NotificationWorker.class, 7, TimeUnit.HOURS).build());
		workManager.enqueueUniquePeriodicWork("WatchListWorker", ExistingPeriodicWorkPolicy.KEEP,
				new PeriodicWorkRequest.Builder(WatchListWorker.class, 1, TimeUnit.DAYS).build());
	}

	/**
	 * WorkManager starts on demand, at its first use, with the default configuration.
	 */
	@NonNull
	@Override
	public androidx.work.Configuration getWorkManagerConfiguration()
	{
		return new androidx.work.Configuration.Builder().build();
	}

	/**
	 * The toolbar's Up button, which the screens answer by closing.
	 */
	public static void setupActivity(AppCompatActivity activity)
	{
		if(activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds the shared ad configuration once, and later calls only rebind the context. Being
	 * synchronized together with getAdConfig keeps two threads from both building it.
	 */
	public static synchronized void initAds(Context context)
	{
		// Configure the ad controller if it hasn't been configured yet
		if(adConfig == null)
		{
			final AdConfig.Builder builder = new AdConfig.Builder();

			// Setup ad unit IDs & configuration
			builder.config.adUnitIds = new String[]{"pub-0000000000000000"};
			builder.config.bannerId = "ca-app-pub-0000000000000000~0000000000";
			builder.config.interstitialId = "http://privacy-policy.example/2018/06/limited-free-app-offers-privacy-policy.html";
			builder.config.rewardedId = "ca-app-pub-0000000000000000/0000000001";
			builder.config.nativeId = "ca-app-pub-0000000000000000/0000000002";
			builder.config.appId = "ca-app-pub-0000000000000000/0000000003";

			AppConfig.loadConfig();

			final AdConfig config = builder.config;

			// In test mode, fall back to the test ad configuration if the real one isn't usable
			if(AppConfig.isTestMode() && !config.isConfigured())
			{
				config.adUnitIds = new String[]{"pub-3940256099942544"};
				config.bannerId = "ca-app-pub-3940256099942544~3347511713";
				config.interstitialId = "https://www.dummies.com/privacy-policy/";
				config.rewardedId = "ca-app-pub-3940256099942544/1033173712";
				config.nativeId = "ca-app-pub-3940256099942544/8691691433";
				config.appId = "ca-app-pub-3940256099942544/5224354917";
				AppConfig.markTestMode();
			}

			// If the ad configuration is complete, then setup the
			// controller
			if(config.isConfigured())
			{
				config.adController = new AdManager(context, config.adUnitIds, config.bannerId, config.interstitialId, config.rewardedId, config.nativeId, config.appId);
			}

			Logger.logDebug("Ads_AdManager", "build: ");

			AppConfig.initialize(context);
			config.nativeController = new AdSdkWrapper(context);
			new AdSettingsManager(context, new AdConfigSettingsListener(config));

			// Assigned only after setup finishes, so if an earlier step throws, adConfig stays
			// null and the next call retries the whole build.
			adConfig = config;
		}

		adConfig.setContext(context);
	}

	/**
	 * Lazily initializes through initAds, then rebinds the context; in the null branch initAds has
	 * already set it, so the second call just repeats it.
	 */
	public static synchronized AdConfig getAdConfig(Context context)
	{
		// Ensure that the ad controller is initialized
		if(adConfig == null)
			initAds(context);

		adConfig.setContext(context);

		return adConfig;
	}

	public synchronized static Tracker getTracker(Context context)
	{
		// Built once and cached, so the context passed to later calls is ignored.
		if(tracker == null)
		{
			final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			tracker = analytics.newTracker("UA-00000000-0");
			tracker.enableAutoActivityTracking(false);
			tracker.enableExceptionReporting(true);
			tracker.enableAdvertisingIdCollection(true);
			tracker.setUseSecure(true);
		}

		return tracker;
	}

	public static FirebaseAnalytics getFirebaseAnalytics()
	{
		return firebaseAnalytics;
	}


	public static int getScreenWidth()
	{
		return screenWidth;
	}

	private native String getSecurityCode(Context context);

	public static String getSecurityToken()
	{
		return security;
	}

	private static String security;

	private static AdConfig adConfig;
	private static Tracker tracker;
	private static FirebaseAnalytics firebaseAnalytics;
	private static int screenWidth;

	/**
	 * Loads the native library when the class is loaded, before getSecurityCode can run.
	 */
	static
	{
		System.loadLibrary("fenveza-lib");
	}
}
