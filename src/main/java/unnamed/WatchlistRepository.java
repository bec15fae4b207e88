/*
 * A lazily created singleton over AppDatabase that reads every watched-app row into a WatchedApp,
 * parsing the stored app JSON with the database's mapper.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.datatypes.WatchedApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The watched apps kept in AppDatabase's table t10 (t11 package, t12 app JSON, t13 update time).
 */
public final class WatchlistRepository
{
    private static WatchlistRepository instance;
    private final AppDatabase database;

    public interface Callback
    {
        void onLoaded(List<WatchedApp> watchlist);
    }

    private WatchlistRepository(Context context)
    {
        database = AppDatabase.getInstance(context);
    }

    /**
     * Synchronized, so that two threads calling at once cannot build two repositories.
     */
    public static synchronized WatchlistRepository getInstance(Context context)
    {
        if(instance == null)
            instance = new WatchlistRepository(context);
        return instance;
    }

    /**
     * Answers on the calling thread, most recently updated first.
     */
    public void fetchWatchlist(Callback callback)
    {
        List<WatchedApp> watchlist = new ArrayList<>();
        // The query runs on the calling thread and returns all columns, ordered by t13 descending.
        Cursor cursor = database.getReadableDatabase().query("t10", null, null, null, null, null, "t13 DESC");
        while(cursor.moveToNext())
        {
            WatchedApp watchedApp = new WatchedApp();
            watchedApp.setApp(database.getJsonMapper().fromJson(cursor.getString(cursor.getColumnIndex("t12")), App.class));
            // t13 holds epoch milliseconds, which Date takes directly.
            watchedApp.setUpdateTime(new Date(cursor.getLong(cursor.getColumnIndex("t13"))));
            watchlist.add(watchedApp);
        }
        // The cursor is closed before the callback runs, so the callback never holds it open.
        cursor.close();
        callback.onLoaded(watchlist);
    }
}
