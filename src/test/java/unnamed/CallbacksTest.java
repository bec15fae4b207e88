/*
 * Checks the loader callbacks that join the app cache with the remote feed, the error codes they
 * pass on, AppLoader.load's errors, and the rows PaidAppAdapter binds. A cache page reaches
 * FetchFallbackCallback, which forwards it and asks the feed for more when the page is short. The
 * feed and cache wrappers turn empty or failed results into the negative codes asserted here.
 * Server failures come from pointing AppConfig.SERVER_SETTING at a closed local port, and
 * Host.startServerSetting restores it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.datatypes.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CallbacksTest extends ServerTestCase
{
    private App[] apps;

    @Before
    public void start() throws Exception
    {
        apps = Host.apps();
    }

    /** Records each page and error a list callback gets. */
    static final class Pages implements AppLoader.AppListCallback
    {
        /**
         * The list is synchronized and the error is volatile, so pages and errors delivered from
         * another thread are seen by the test while it polls.
         */
        final List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        volatile int error;

        @Override
        public void onApps(ArrayList<App> apps)
        {
            sizes.add(apps.size());
        }

        @Override
        public void onError(int error)
        {
            this.error = error;
        }
    }

    private ArrayList<App> first(int count)
    {
        return new ArrayList<>(Arrays.asList(apps).subList(0, count));
    }

    @Test
    public void aFullCachePageEndsTheLoadAShortOneAsksTheFeedToo()
    {
        Pages full = new Pages();
        // A full page of 32 ends the load: it is forwarded, and nothing else follows.
        new FetchFallbackCallback(full, RuntimeEnvironment.getApplication(), 0).onApps(first(32));
        assertEquals(Collections.singletonList(32), full.sizes);

        Pages shorter = new Pages();
        // A page of 5 is forwarded, then the feed is asked and its page of 32 follows, so two
        // sizes arrive in that order.
        new FetchFallbackCallback(shorter, RuntimeEnvironment.getApplication(), 0).onApps(first(5));
        Host.idleUntil(() -> shorter.sizes.size() == 2);
        assertEquals(Arrays.asList(5, 32), shorter.sizes);
        Host.threadsEnd("ListHandlerThread");
    }

    @Test
    public void feedErrorsMapToTheLoadersCodes()
    {
        // Past the known total: an empty page, -4 after the first page.
        Pages more = new Pages();
        // With 42 apps known and offset 64 already past them, the empty page becomes error -4
        // before the call returns.
        FeedHelper.totalCount = 42;
        new FetchFallbackCallback(more, RuntimeEnvironment.getApplication(), 64).onApps(new ArrayList<>());
        assertEquals(-4, more.error);

        Pages down = new Pages();
        // Port 1 refuses the connection, so the feed fails and the error is -1.
        System.setProperty(AppConfig.SERVER_SETTING, "http://127.0.0.1:1");
        new FetchFallbackCallback(down, RuntimeEnvironment.getApplication(), 0).onApps(new ArrayList<>());
        Host.idleUntil(() -> down.error != 0);
        Host.startServerSetting();
        assertEquals(-1, down.error);

        Pages empty = new Pages();
        // An empty cache page passed through CacheForwardCallback gives -3.
        new CacheForwardCallback(empty).onApps(new ArrayList<>());
        assertEquals(-3, empty.error);

        int[] paged = new int[2];
        AppLoader.PagedCallback recorder = new AppLoader.PagedCallback()
        {
            @Override
            public void onApps(int mode, ArrayList<App> apps)
            {
            }

            @Override
            public void onError(int mode, int error)
            {
                paged[0] = mode;
                paged[1] = error;
            }
        };
        // FeedPagedCallback reports mode -2 and shifts each feed code down by one: -2 becomes -3,
        // and -3 becomes -4.
        new FeedPagedCallback(recorder).onError(-2);
        assertEquals(-2, paged[0]);
        assertEquals(-3, paged[1]);
        new FeedPagedCallback(recorder).onError(-3);
        assertEquals(-4, paged[1]);
        // CachePagedCallback reports an empty cache page as mode -1 with error -3.
        new CachePagedCallback(recorder).onApps(new ArrayList<>());
        assertEquals(-1, paged[0]);
        assertEquals(-3, paged[1]);
    }

    @Test
    public void appLoadErrors()
    {
        int[] error = new int[1];
        AppLoader.AppCallback recorder = new AppLoader.AppCallback()
        {
            @Override
            public void onAppLoaded(App app)
            {
            }

            @Override
            public void onError(int code)
            {
                error[0] = code;
            }
        };
        // An unknown package gives -2; the same call with the server unreachable gives -1.
        AppLoader.load(RuntimeEnvironment.getApplication(), "com.example.nothere", recorder);
        Host.idleUntil(() -> error[0] != 0);
        assertEquals(-2, error[0]);

        error[0] = 0;
        System.setProperty(AppConfig.SERVER_SETTING, "http://127.0.0.1:1");
        AppLoader.load(RuntimeEnvironment.getApplication(), "com.example.redball", recorder);
        Host.idleUntil(() -> error[0] != 0);
        Host.startServerSetting();
        assertEquals(-1, error[0]);
    }

    @Test
    public void adapterRowsShowFreeOnePriceOrAStruckPriceAndTheFetchMoreRow()
    {
        // Each row is created for its own view type and bound at its position.
        ArrayList<App> list = new ArrayList<>(Arrays.asList(apps[40], apps[41], apps[2]));
        PaidAppAdapter adapter = new PaidAppAdapter(RuntimeEnvironment.getApplication(), list);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder[] rows = new RecyclerView.ViewHolder[3];
        for(int i = 0; i < 3; i++)
        {
            rows[i] = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(rows[i], i);
        }
        // A free app shows Free in the discount view and hides the real price.
        assertEquals("Free", price(rows[0], R.id.paid_app_price_discount));
        assertNull(price(rows[0], R.id.paid_app_price_real));
        // An app without a discount shows only its real price.
        assertEquals("$4.99", price(rows[1], R.id.paid_app_price_real));
        assertNull(price(rows[1], R.id.paid_app_price_discount));
        // A discounted app shows both prices.
        assertEquals("$2.99", price(rows[2], R.id.paid_app_price_real));
        assertEquals("$1.50", price(rows[2], R.id.paid_app_price_discount));

        assertEquals(3, adapter.getItemCount());
        // showFetchMore adds one row after the apps. While loadingMore is set, that row shows the
        // progress bar and hides the button.
        adapter.showFetchMore = true;
        adapter.loadingMore = true;
        assertEquals(4, adapter.getItemCount());
        RecyclerView.ViewHolder more = adapter.onCreateViewHolder(parent, adapter.getItemViewType(3));
        adapter.onBindViewHolder(more, 3);
        assertEquals(View.GONE, more.itemView.findViewById(R.id.app_list_fetch_more_btn).getVisibility());
        assertEquals(View.VISIBLE, more.itemView.findViewById(R.id.app_list_progress_bar).getVisibility());
    }

    /** The price a row shows in that view, null when the view is hidden. */
    private static String price(RecyclerView.ViewHolder row, int id)
    {
        TextView view = row.itemView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
