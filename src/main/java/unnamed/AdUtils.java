/*
 * All state lives in one SharedPreferences file: lists and maps as Gson JSON strings, and times as
 * epoch milliseconds. Loaders return an empty collection when nothing is stored. Savers write with
 * apply, so the write finishes in the background. The track methods write only an info log line.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the in-house ad library keeps between runs (installed and recent packages, the last
 * request and show times) and its tracking calls, which go to the ad network's log here.
 */
public final class AdUtils
{
    private static final String logTag = "Ads_AdUtils";

    /**
     * Every key below shares this one preferences file.
     */
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("fenveza_ads", Context.MODE_PRIVATE);
    }

    public static ArrayList<String> loadInstalledApps(Context context)
    {
        ArrayList<String> apps = new Gson().fromJson(prefs(context).getString("installed", null), new TypeToken<ArrayList<String>>(){}.getType());
        // Gson returns null for a null string, so a first run gets an empty, modifiable list.
        return apps != null ? apps : new ArrayList<String>();
    }

    public static void saveInstalledApps(Context context, ArrayList<String> apps)
    {
        prefs(context).edit().putString("installed", new Gson().toJson(apps)).apply();
    }

    public static HashMap<String, RecentApp> loadRecentApps(Context context)
    {
        // The TypeToken keeps the generic types, so the map's values come back as RecentApp
        // objects rather than raw maps.
        HashMap<String, RecentApp> apps = new Gson().fromJson(prefs(context).getString("recent", null), new TypeToken<HashMap<String, RecentApp>>(){}.getType());
        return apps != null ? apps : new HashMap<String, RecentApp>();
    }

    public static void saveRecentApps(Context context, HashMap<String, RecentApp> apps)
    {
        prefs(context).edit().putString("recent", new Gson().toJson(apps)).apply();
    }

    /**
     * A new request waits requestInterval after the last answer and showInterval after the last
     * shown ad (both in ms).
     */
    public static boolean canMakeRequest(Context context, long requestInterval, long showInterval)
    {
        long now = System.currentTimeMillis();
        // Missing keys read as 0, so a first request passes. For example, with requestInterval
        // 30000 and the last answer 10000 ms ago, the result is false.
        return now - prefs(context).getLong("last_response", 0) >= requestInterval
                && now - prefs(context).getLong("last_show", 0) >= showInterval;
    }

    public static void onResponseReceived(Context context)
    {
        prefs(context).edit().putLong("last_response", System.currentTimeMillis()).apply();
    }

    public static void onAdShown(Context context)
    {
        prefs(context).edit().putLong("last_show", System.currentTimeMillis()).apply();
    }

    /**
     * Request parameters go to the ad server in Base64.
     */
    public static String encode(String value)
    {
        // NO_WRAP leaves out the line breaks that Base64 would otherwise insert, giving one
        // unbroken string.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static boolean isInstalled(Context context, String packageName)
    {
        return StoreUtils.isInstalled(context, packageName);
    }

    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An unknown package gives an empty version rather than an exception.
            return "";
        }
    }

    public static void trackRequest(Context context)
    {
        Logger.log(logTag, "track request");
    }

    public static void trackFill(Context context, AdInfo adInfo)
    {
        Logger.log(logTag, "track fill [" + adInfo.packageName + "]");
    }

    public static void trackClick(Context context, AdInfo adInfo)
    {
        Logger.log(logTag, "track click [" + adInfo.packageName + "]");
    }

    public static void trackImpression(Context context, AdInfo adInfo)
    {
        Logger.log(logTag, "track impression [" + adInfo.packageName + "]");
    }
}
