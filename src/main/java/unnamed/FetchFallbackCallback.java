/*
 * Finishes a page request once the cache has answered: a cache page of 32 or more ends the
 * request, otherwise the feed is asked at the same offset. A short but non-empty cache page is
 * delivered first, so the caller can get onApps twice, once from each source.
 */
package unnamed;

import android.content.Context;

import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;

public final class FetchFallbackCallback implements AppDatabase.CacheListCallback
{
    final AppLoader.AppListCallback callback;
    final Context context;
    final int offset;

    public FetchFallbackCallback(AppLoader.AppListCallback callback, Context context, int offset)
    {
        this.callback = callback;
        this.context = context;
        this.offset = offset;
    }

    @Override
    public void onApps(ArrayList<App> apps)
    {
        if(!apps.isEmpty())
        {
            callback.onApps(apps);
            if(apps.size() >= 32)
                return;
        }

        FeedHelper.fetchApps(context, offset, new FeedHelper.AppsCallback(){
            @Override
            public void onApps(ArrayList<App> apps)
            {
                if (apps == null || apps.isEmpty()) {
                    // A null feed list, or an empty one on the first page, gives -3; an empty list
                    // past the first page gives -4.
                    if (apps == null || offset == 0)
                        callback.onError(-3);
                    else
                        callback.onError(-4);
                } else {
                    callback.onApps(apps);
                }
            }

            @Override
            public void onError(int error)
            {
                // Feed error -1 passes through, -2 becomes -3, and other codes produce no
                // callback.
                switch (error)
                {
                    case -1:
                        callback.onError(-1);
                        break;
                    case -2:
                        callback.onError(-3);
                        break;
                }
            }
        });
    }
}
