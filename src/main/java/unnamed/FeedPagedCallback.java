/*
 * Adapts feed replies to paged results, treating a null or empty list as error -3.
 */
package unnamed;

import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;

// Forwards feed results and errors to the paged callback under mode -2
public final class FeedPagedCallback implements FeedHelper.AppsCallback
{
    final AppLoader.PagedCallback callback;

    public FeedPagedCallback(AppLoader.PagedCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onApps(ArrayList<App> apps)
    {
        if(apps != null && !apps.isEmpty())
            callback.onApps(-2, apps);
        else
            callback.onError(-2, -3);
    }

    @Override
    public void onError(int error)
    {
        // Feed errors -1, -2 and -3 become -1, -3 and -4; any other code produces no callback.
        switch (error)
        {
            case -1:
                callback.onError(-2, -1);
                break;
            case -2:
                callback.onError(-2, -3);
                break;
            case -3:
                callback.onError(-2, -4);
                break;
        }
    }
}
