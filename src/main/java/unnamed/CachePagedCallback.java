/*
 * Forwards cache results to a paged callback under mode -1, turning an empty list into error -3
 * for that mode.
 */
package unnamed;

import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;

public final class CachePagedCallback implements AppDatabase.CacheListCallback
{
    final AppLoader.PagedCallback callback;

    public CachePagedCallback(AppLoader.PagedCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onApps(ArrayList<App> apps)
    {
        if(!apps.isEmpty())
            callback.onApps(-1, apps);
        else
            callback.onError(-1, -3);
    }
}
