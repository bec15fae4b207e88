/*
 * Tests the app cache in AppDatabase through its own calls and through raw SQL on table t0, where
 * t1 holds the package name and t6 the expiry time. It covers how long inserted apps are kept,
 * that expired rows are hidden from lookups and deleted by the next insert, the paging order and
 * which featured apps a page includes, and the word-order rule of search.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenveza.paidappsfree.AppTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.datatypes.Price;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppDatabaseTest extends AppTestCase
{
    private AppDatabase database;
    private App[] apps;

    @Before
    public void start() throws Exception
    {
        database = AppDatabase.getInstance(app);
        apps = Host.apps();
    }

    private ArrayList<App> page(int offset, int limit)
    {
        ArrayList<App> page = new ArrayList<>();
        // getApps hands its page to the callback, and the list is returned right away, so the test
        // relies on the callback having run by then.
        database.getApps(offset, page::addAll, limit);
        return page;
    }

    private App cached(String packageName)
    {
        App[] found = new App[1];
        // The one-element array carries the callback's app out of the lambda; null means nothing
        // usable was cached.
        database.getApp(packageName, app -> found[0] = app);
        return found[0];
    }

    private long expiry(String packageName)
    {
        // Reads the stored expiry straight from t0, or -1 when there is no row for the package.
        try(Cursor cursor = database.getReadableDatabase().rawQuery("SELECT t6 FROM t0 WHERE t1 = ?", new String[]{packageName}))
        {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void keepsAppsUntilADayOrTheSaleEndAndPurgesExpiredRows()
    {
        Price threeDays = new Price();
        threeDays.setRealPrice(2.99f);
        threeDays.setDiscountPrice(0.99f);
        threeDays.setSaleEnd(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)));
        apps[1].setPrice(threeDays);
        // apps[1] gets a sale that ends in three days; apps[40] keeps no sale end.
        database.insertApps(new ArrayList<>(Arrays.asList(apps[0], apps[1], apps[40])));

        // An app with a sale end expires at that moment.
        assertEquals(threeDays.getSaleEnd().getTime(), expiry(apps[1].getPackageName()));
        // No sale end: one day.
        long oneDay = expiry(apps[40].getPackageName()) - System.currentTimeMillis();
        // The 1,000 ms tolerance covers the time between the insert and this read.
        assertEquals(TimeUnit.DAYS.toMillis(1), oneDay, 1000);
        assertNotNull(cached(apps[0].getPackageName()));

        // Moving apps[0]'s expiry one millisecond into the past hides it from getApp at once. The
        // row itself stays until the next insert removes it, after which the expiry reads -1.
        ContentValues past = new ContentValues();
        past.put("t6", System.currentTimeMillis() - 1);
        database.getWritableDatabase().update("t0", past, "t1 = ?", new String[]{apps[0].getPackageName()});
        assertNull(cached(apps[0].getPackageName()));
        database.insertApps(new ArrayList<>(Arrays.asList(apps[2])));
        assertEquals(-1, expiry(apps[0].getPackageName()));
    }

    @Test
    public void pagesByInstallsWithoutExpiredSalesAndFeaturedOnlyWhileDiscounted()
    {
        // Apps 0 to 7 go in as the normal list.
        database.insertApps(new ArrayList<>(Arrays.asList(apps).subList(0, 8)));
        // Featured: app 41 is on no discount while its sale runs, app 2 is discounted, app 11 has no price.
        apps[41].getPrice().setSaleEnd(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)));
        apps[11].setPrice(null);
        // The true flag stores these three as featured, so apps[2] is now in both sets.
        database.insertApps(new ArrayList<>(Arrays.asList(apps[41], apps[2], apps[11])), true);

        // Seven names come back from eight normal apps, with one skipped as expired. The featured
        // apps without a discount are left out, and no name appears twice.
        ArrayList<App> page = page(0, 32);
        ArrayList<String> names = new ArrayList<>();
        for(App app : page)
            names.add(app.getName());
        // Installs order; app 3's sale is over; featured apps 41 and 11 are left out.
        assertEquals(Arrays.asList("Cosmic Notes", "Pixel Racer Pro", "Tiny Puzzle", "Lucky Launcher Pro",
                "Silent Tower", "Rapid Scanner Pro", "Red Ball"), names);
        // A limit of 3 cuts the page to 3 rows. Tiny Puzzle is third in the visible order, yet
        // offset 3 returns it, so the skipped expired row sorts ahead of it.
        assertEquals(3, page(0, 3).size());
        // The offset counts stored rows, the expired one too.
        assertEquals("Tiny Puzzle", page(3, 1).get(0).getName());
    }

    @Test
    public void searchFindsTheWordsInOrder()
    {
        // All test apps are cached, and search must match the query's words in the same order.
        database.insertApps(new ArrayList<>(Arrays.asList(apps)));
        ArrayList<App> found = new ArrayList<>();
        database.searchApps("red ball", found::addAll);
        assertEquals(1, found.size());
        assertEquals("Red Ball", found.get(0).getName());

        found.clear();
        database.searchApps("ball red", found::addAll);
        assertEquals(0, found.size());
    }
}
