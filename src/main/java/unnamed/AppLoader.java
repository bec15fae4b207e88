/*
 * Loads one app or a page of apps, asking the local cache first and turning to the feed when the
 * cache has too little. Cache hits pass straight through, while cache misses and feed replies are
 * turned into the error codes that the callers' callbacks receive.
 */
package unnamed;

import android.content.Context;

import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;

public final class AppLoader
{
    /**
     * After a cache miss the feed is asked: a null or empty list gives -2, feed error -1 stays -1,
     * feed error -2 becomes -3, and any other feed error code produces no callback.
     */
    public static void load(final Context context, final String packageName, final AppCallback callback)
    {
        AppDatabase.getInstance(context).getApp(packageName, new AppDatabase.CacheAppCallback(){
            @Override
            public void onApp(App app)
            {
                if(app != null)
                {
                    callback.onAppLoaded(app);
                }
                else
                {
                    FeedHelper.getApp(context, packageName, new FeedHelper.AppsCallback(){
                        @Override
                        public void onApps(ArrayList<App> apps)
                        {
                            if(apps == null || apps.size() <= 0)
                                callback.onError(-2);
                            else callback.onAppLoaded(apps.get(0));
                        }
                        @Override
                        public void onError(int error)
                        {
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
        });
    }

    /**
     * One page of apps from offset: the cache page first, then the feed at the same offset while
     * the cache holds less than a page.
     */
    public static void fetchApps(Context context, int offset, AppListCallback callback)
    {
        // The page size of 32 here matches the 32 that FetchFallbackCallback checks to decide
        // whether the cache filled the page.
        AppDatabase.getInstance(context).getApps(offset, new FetchFallbackCallback(callback, context, offset), 32);
    }

    public interface AppCallback
    {
        void onAppLoaded(App app);
        void onError(int error);
    }

    public interface AppListCallback
    {
        void onApps(ArrayList<App> apps);
        void onError(int error);
    }

    /**
     * mode names the source of a result: -1 for the cache in CachePagedCallback, -2 for the feed
     * in FeedPagedCallback.
     */
    public interface PagedCallback
    {
        void onApps(int mode, ArrayList<App> apps);
        void onError(int mode, int error);
    }
}
