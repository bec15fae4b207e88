/*
 * Tests app search two ways: a feed search, whose results reach a Paged recorder with mode -2, and
 * a search of the local cache, which answers with mode -1. The first test expects three apps for
 * "red", then polls the cache for "red note" until it returns "Red Notes" first. The second
 * expects error -3 from both searches when nothing matches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.datatypes.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class SearchTest extends ServerTestCase
{
    /** Records what a paged callback gets: the mode, then the apps or the error. */
    static final class Paged implements AppLoader.PagedCallback
    {
        /**
         * Volatile because callbacks may run on another thread while the test thread polls; 0
         * means no callback has arrived yet.
         */
        volatile int mode;
        volatile int error;
        volatile ArrayList<App> apps;

        @Override
        public void onApps(int mode, ArrayList<App> apps)
        {
            // Set before mode, so a poll that sees a non-zero mode also sees the apps.
            this.apps = apps;
            this.mode = mode;
        }

        @Override
        public void onError(int mode, int error)
        {
            // Set before mode for the same reason as in onApps.
            this.error = error;
            this.mode = mode;
        }
    }

    @Test
    public void feedSearchFindsTheAppsAndCachesThem()
    {
        Paged paged = new Paged();
        FeedHelper.searchApps(RuntimeEnvironment.getApplication(), "red", new FeedPagedCallback(paged));
        Host.idleUntil(() -> paged.mode != 0);
        assertEquals(-2, paged.mode);
        assertEquals(3, paged.apps.size());
        Host.threadsEnd("SearchHandlerThread");

        // The search results are cached, and a cache search finds them.
        Paged cached = new Paged();
        // Issues a new cache search on each poll until one delivers apps, since caching may finish
        // after the feed callback; an error alone does not end the wait.
        Host.idleUntil(() -> {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).searchApps("red note", new CachePagedCallback(cached));
            return cached.apps != null;
        });
        assertEquals(-1, cached.mode);
        assertEquals("Red Notes", cached.apps.get(0).getName());
    }

    @Test
    public void noMatchIsErrorThree()
    {
        // A one-element array, because the anonymous callback cannot assign a local int.
        int[] error = new int[1];
        FeedHelper.searchApps(RuntimeEnvironment.getApplication(), "nothing like it", new FeedHelper.AppsCallback()
        {
            @Override
            public void onApps(ArrayList<App> apps)
            {
            }

            @Override
            public void onError(int errorCode)
            {
                error[0] = errorCode;
            }
        });
        Host.idleUntil(() -> error[0] != 0);
        assertEquals(-3, error[0]);

        Paged cached = new Paged();
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).searchApps("nothing", new CachePagedCallback(cached));
        // Checked at once with no wait, so this expects the cache search to call back before it
        // returns.
        assertEquals(-1, cached.mode);
        assertEquals(-3, cached.error);
    }
}
