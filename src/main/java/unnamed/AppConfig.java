package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * App-wide configuration. The system property paidappsfree.server ("scheme://host:port") points
 * every server URL that the app builds at another server, and puts the ads in test mode; unset,
 * the given URLs stay.
 */
public final class AppConfig
{
    public static final String SERVER_SETTING = "paidappsfree.server";

    private static boolean testMode;
    static AdServerConfig serverConfig;

    public static void loadConfig()
    {
        testMode = !TextUtils.isEmpty(System.getProperty(SERVER_SETTING));
    }

    public static boolean isTestMode()
    {
        return testMode;
    }

    /**
     * Records that the ads run on the test ad units.
     */
    public static void markTestMode()
    {
        Logger.log("Ads_AppConfig", "using test ad units");
    }

    public static void initialize(Context context)
    {
        serverConfig = new AdServerConfig("https://ads.example/admob/");
    }

    /**
     * The URL with the scheme, host and port of the server setting, if set.
     */
    public static String serverUrl(String url)
    {
        String server = System.getProperty(SERVER_SETTING);
        if(TextUtils.isEmpty(server))
            return url;
        Uri serverUri = Uri.parse(server);
        return Uri.parse(url).buildUpon().scheme(serverUri.getScheme())
                .encodedAuthority(serverUri.getEncodedAuthority()).build().toString();
    }
}
