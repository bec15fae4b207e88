/*
 * Helpers that open an app's store page, check whether a package is installed and check for an
 * active Wi-Fi connection. Opening a page first reports an ad action, then tries the market link
 * and falls back to the web page. When a page for a package other than this app opens, the event
 * is logged to Google Analytics and Firebase.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;

import java.util.List;

public final class StoreUtils
{
    public static void openStore(Context context, String packageName, boolean isMarketMode)
    {
        FreePaidAppsApp.getAdConfig(context).handleAction(AdAction.OPEN_STORE);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(isMarketMode)
            intent.setData(Uri.parse("market://details?id=" + packageName));
        else
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            // Fall back to the web store when the market link can't be opened
            if(isMarketMode)
                openStore(context, packageName, false);
            // The fallback call reports the ad action again and does its own logging; if the web
            // link fails as well, nothing is logged.
            return;
        }

        // The check ignores case, and opening this app's own page is not logged.
        if(!context.getPackageName().equalsIgnoreCase(packageName))
        {
            Tracker tracker = FreePaidAppsApp.getTracker(context);
            tracker.send(new HitBuilders.EventBuilder().setCategory("Google Play").setAction("Open").setLabel(packageName).build());

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, packageName);
            FreePaidAppsApp.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.CHECKOUT_PROGRESS, bundle);
        }
    }

    /**
     * getPackageInfo throws for a package that isn't installed, which lands in the catch and
     * returns false; a package that is found is then confirmed by a case-insensitive scan of the
     * installed list.
     */
    public static boolean isInstalled(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            for(PackageInfo packageInfo: packageInfoList)
            {
                if(packageInfo.packageName.equalsIgnoreCase(packageName))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi must be switched on and joined to a network; getNetworkId returns -1 when it isn't
        // joined to one.
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }
}
