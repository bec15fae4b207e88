/*
 * Delivers ad settings to a listener, either from the stored copy when it is under a day old or
 * from a network fetch. The constructor decides between the two, so with fresh settings the
 * listener runs before the constructor returns. A fetch appends the package name as the id
 * parameter and saves a successful result stamped with the current time, so the next start within
 * a day skips the network. It retries every 15 seconds while no JSON comes back.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Handles expiry management of Admob server configuration settings.
 * <b>Network call if fetch is expired.</b>
 */
public final class AdSettingsManager {

    private final String logTag = "Ads_AdmobSettingsManager";

    final AdSettingsListener listener;

    public AdSettingsManager(final Context context,
                             final AdSettingsListener configListener) {
        this.listener = configListener;

        final AdSettings adSettings = AdSettingsStore.getSettings(context);

        // Because of Math.abs, a stored time ahead of the clock counts by its distance too; a time
        // 2 hours ahead gives 2 hours and counts as fresh.
        long timeSinceFetch = Math.abs(System.currentTimeMillis() - adSettings.lastFetchedTime);

        boolean notOld = timeSinceFetch < DateUtils.DAY_IN_MILLIS;

        if (notOld) {
            Logger.logDebug(logTag, "AdSettingsManager: Not Old");

            configListener.onSettingsReady(adSettings);
        } else {
            Logger.logDebug(logTag, "AdSettingsManager: Too Old (Fetching)");
            fetchSettings(context);
        }
    }

    final void fetchSettings(final Context context) {

        AdServerConfig serverConfig = AdSettingsStore.getServerConfig();

        // With no server config the method returns silently and the listener is never called.
        if (serverConfig == null) {
            return;
        }

        String url = Uri.parse(AdSettingsStore.getSettingsUrl(serverConfig)).buildUpon()
                .appendQueryParameter("id", context.getPackageName())
                .build().toString();

        Logger.logDebug(logTag, "fetchData" + " " + " url: " + url);

        Ion.with(context.getApplicationContext())
                .load(url)
                .group("ion_tag")
                .asJsonObject() .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(final Exception e, final JsonObject result) {
                // An error is only logged; what follows depends on result alone.
                if (e != null) {
                    Logger.logDebug(logTag, "fetchData onCompleted error: " + Log.getStackTraceString(e));
                }

                if (result != null) {
                    boolean isSuccess = result.get("success").getAsBoolean();

                    Logger.logDebug(logTag, "fetchData onCompleted Result Success: " + isSuccess);
                    // A reply with success false ends here: nothing is saved, the listener is not
                    // called and no retry is scheduled.
                    if (isSuccess) {
                        Gson gson = new Gson();
                        AdSettings adSettings = gson.fromJson(result.getAsJsonObject("data"), AdSettings.class);

                        // The time is stamped before saving because the constructor measures
                        // freshness from this field.
                        adSettings.lastFetchedTime = System.currentTimeMillis();
                        AdSettingsStore.saveSettings(context, adSettings);

                        // Configure Ads using above config.
                        if (listener != null) {
                            listener.onSettingsReady(adSettings);
                        }
                    }
                } else {
                    Logger.logDebug(logTag, "fetchData onCompleted Result Null: ");

                    // Retry the fetch after 15 seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // Each retry runs the whole fetch again, including the server config
                            // check; the no-argument Handler needs a Looper on the thread running
                            // this callback.
                            fetchSettings(context);
                        }
                    }, 15*1000L);

                }

            }
        });
    }

    public interface AdSettingsListener {
        void onSettingsReady(final AdSettings adSettings);
    }
}
