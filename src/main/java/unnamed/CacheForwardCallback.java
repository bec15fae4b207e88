/*
 * Passes a non-empty cache list to the list callback and reports an empty one as error -3.
 */
package unnamed;

import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;

public final class CacheForwardCallback implements AppDatabase.CacheListCallback
{
    final AppLoader.AppListCallback callback;

    public CacheForwardCallback(AppLoader.AppListCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onApps(ArrayList<App> apps)
    {
        // AppDatabase always hands over a list it built itself, so apps is never null here.
        if(!apps.isEmpty())
            callback.onApps(apps);
        else
            callback.onError(-3);
    }
}
