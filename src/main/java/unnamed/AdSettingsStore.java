package unnamed;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Keeps the last fetched ad settings, and says where to fetch them.
 */
public final class AdSettingsStore
{
    private static final String KEY = "ad_settings";

    /**
     * Never null: with nothing stored, empty settings that were never fetched.
     */
    public static AdSettings getSettings(Context context)
    {
        String json = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(KEY, null);
        AdSettings settings = new Gson().fromJson(json, AdSettings.class);
        return settings != null ? settings : new AdSettings();
    }

    public static void saveSettings(Context context, AdSettings settings)
    {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putString(KEY, new Gson().toJson(settings)).apply();
    }

    /**
     * Null until AppConfig.initialize.
     */
    public static AdServerConfig getServerConfig()
    {
        return AppConfig.serverConfig;
    }

    public static String getSettingsUrl(AdServerConfig config)
    {
        return AppConfig.serverUrl(config.baseUrl + "settings");
    }
}
