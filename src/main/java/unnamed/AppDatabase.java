/*
 * Caches app records as Gson JSON in a SQLite table keyed by package name, with an expiry time on
 * each row, and serves them back singly, as pages sorted by installs, or by name search. The
 * single instance creates its tables in the constructor, not in onCreate, then drops expired rows,
 * and every insert batch ends with another purge. Each read compares row expiry with the current
 * clock and skips expired rows, so a row can be hidden on read before a purge removes it. Results
 * reach callbacks synchronously on the caller's thread.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenveza.paidappsfree.datatypes.App;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppDatabase extends SQLiteOpenHelper
{
    private static final String TAG = "DBG_" + AppDatabase.class.getSimpleName();
    /**
     * Because onUpgrade does nothing, a schema change needs a new name here; changing either
     * embedded value opens a new file and leaves the old one as it was.
     */
    private static final String DATABASE_NAME = String.format(Locale.US, "app_cache_v%s_%d", "2.0.8", 38);
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppDatabase instance;

    public interface CacheListCallback
    {
        void onApps(ArrayList<App> apps);
    }
    interface CacheAppCallback
    {
        void onApp(App app);
    }

    /**
     * Returns the shared instance, built with the first context passed in; contexts passed on
     * later calls are not used.
     */
    public static AppDatabase getInstance(Context context)
    {
        if(instance == null)
            instance = new AppDatabase(context);
        return instance;
    }

    private AppDatabase(Context context)
    {
        // Version 1 with empty onCreate and onUpgrade: the schema is built below with IF NOT
        // EXISTS, so repeating it on each construction changes nothing once the tables exist.
        super(context, DATABASE_NAME, null, 1);
        SQLiteDatabase db;
        try
        {
            db = this.getWritableDatabase();
            Log.d(TAG, "init: ");
            String tablePackage = "t0";
            String columnPackage = "t1";
            // As insertApps fills them, t0 columns hold the package in t1, the name in t2, the
            // whole app JSON in t3, the install count in t4 (the getApps sort key), a 0/1 featured
            // flag in t5 and the expiry in epoch ms in t6.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tablePackage
                    + " (t1 TEXT NOT NULL, t2 TEXT NOT NULL, t3 TEXT NOT NULL, t4 INTEGER,t5 INTEGER,t6 INTEGER)");
            // The unique index on t1 is what makes CONFLICT_REPLACE in insertApps overwrite an
            // app's earlier row instead of adding a second one.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS t6"
                    + " ON " + tablePackage + " (" + columnPackage+")");
            // The watchlist: t11 package name, t12 app JSON, t13 update time in epoch ms.
            db.execSQL("CREATE TABLE IF NOT EXISTS t10 (t11 TEXT NOT NULL, t12 TEXT NOT NULL, t13 INTEGER)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS t14 ON t10 (t11)");
            try
            {
                // Removes rows whose expiry passed while the app was not running.
                purgeExpired();
            } catch (Exception e)
            {
                // Purge failures are ignored
            }
        }
        catch(SQLiteException ex)
        {

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * A new Gson is built on each call; every write and read goes through this one setup, so
     * stored Date fields are written and parsed with the same FULL date and time style.
     */
    private static Gson gson()
    {
        return new GsonBuilder()
                .setDateFormat(DateFormat.FULL, DateFormat.FULL)
                .create();
    }

    /**
     * The mapper that writes and reads the stored app JSON.
     */
    public Gson getJsonMapper()
    {
        return gson();
    }

    /**
     * Stores the apps as non-featured rows.
     */
    final void insertApps(ArrayList<App> apps)
    {
        insertApps(apps, false);
    }

    /**
     * Writes all apps in one transaction; an exception for one app is printed and skipped, so the
     * others still commit. A purge then runs in its own transaction.
     */
    final void insertApps(ArrayList<App> apps, boolean featured)
    {
        Log.d(TAG, "insertApps: "+apps.size());

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        for(App app: apps)
        {
            try
            {
                ContentValues cv = new ContentValues();
                cv.put("t1", app.getPackageName());
                cv.put("t2", app.getName());
                // The whole object is serialized, so reads rebuild the app from t3 alone.
                cv.put("t3", gson().toJson(app));
                cv.put("t4", app.getStore().getInstalls());
                cv.put("t5", featured ? 1 : 0);
                // At least one day from now, or later if the sale ends later; see expiryTime.
                cv.put("t6", expiryTime(app));

                // Replacing on the t1 index means re-inserting a package refreshes its JSON,
                // featured flag and expiry.
                long id = db.insertWithOnConflict("t0", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                Log.d(TAG, "insertApps: ID: [" + id + "], PKG: ["+app.getPackageName()+"]");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Marked successful whatever happened per app, since those exceptions were caught inside
        // the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
        purgeExpired();
    }

    /**
     * The callback gets the decoded app, or null when no row exists or the row has expired;
     * expired rows are left for purgeExpired to delete.
     */
    final void getApp(String packageName, CacheAppCallback callback)
    {
        Log.d(TAG, "getApp: "+packageName);
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = String.format(Locale.US, "SELECT * FROM %1$s WHERE %2$s = ?", "t0", "t1");
        Log.d(TAG, "getApp: Query:"+sql);
        Cursor cursor = db.rawQuery(sql, new String[]{packageName});
        Log.d(TAG, "getApp: Cursor:"+cursor.getCount());
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            long expiryTime = cursor.getLong(cursor.getColumnIndex("t6"));
            if(isExpired(expiryTime)) // Expired Result Found in the Database
            {
                Log.d(TAG, "getApp: Its Expired");
                callback.onApp(null);
                cursor.close();
                return;
            }
            String json = cursor.getString(cursor.getColumnIndex("t3"));
            App app = gson().fromJson(json, App.class);
            cursor.close();
            Log.d(TAG, "getApp: Found Result");
            callback.onApp(app);
            return;
        }
        cursor.close();
        callback.onApp(null);
    }

    /**
     * Reads at most 1024 rows from offset, highest install count first, and returns at most limit
     * apps. Offset counts raw rows, expired and filtered ones included, so a page can be short
     * while later rows exist: with limit 32 and 40 rows of which 10 are expired, at most 30 apps
     * come back.
     */
    public final void getApps(int offset, CacheListCallback callback, int limit)
    {
        ArrayList<App> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql= String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC LIMIT %d OFFSET %d", "t0", "t4", 1024, offset);
        Cursor cursor =  db.rawQuery(sql, null);
        Log.d(TAG, "getApps: Start: "+offset);
        Log.d(TAG, "getApps: Cursor: "+cursor.getCount());
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                boolean isFeatured = cursor.getInt(cursor.getColumnIndex("t5")) == 1;
                long expiryTime = cursor.getLong(cursor.getColumnIndex("t6"));
                if(isExpired(expiryTime))
                {
                    cursor.moveToNext();
                    continue;
                }
                String json = cursor.getString(cursor.getColumnIndex("t3"));
                App app = gson().fromJson(json, App.class);
                // Featured rows pass only when discounted (price difference above 0); other rows
                // always pass. Apps without a price, or whose price has expired, are then dropped.
                if(!isFeatured || app != null && app.getPrice() != null && app.getPrice().getPriceDifference() > 0)
                {
                    if(app != null && app.getPrice() != null && !app.getPrice().isExpired())
                    {
                        result.add(app);
                    }
                    // Checked after each row that passes the featured test, so the scan stops as
                    // soon as the result reaches limit.
                    if(result.size() >= limit)
                    {
                        break;
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        Log.d(TAG, "getApps: List: "+result.size());
        callback.onApps(result);
    }

    /**
     * Returns every unexpired row whose name matches; there is no limit or ordering.
     */
    public final void searchApps(String query, CacheListCallback callback)
    {
        ArrayList<App> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = String.format(Locale.US, "%s LIKE ?", "t2");
        // Each run of whitespace becomes %, so "photo editor" turns into %photo%editor% and
        // matches names that contain both words in that order; SQLite LIKE ignores ASCII case by
        // default.
        Cursor cursor = db.query("t0",null, sql
                , new String[]{"%"+query.replaceAll("\\s+", "%")+"%"}, null, null, null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                long expiryTime = cursor.getLong(cursor.getColumnIndex("t6"));
                if(!isExpired(expiryTime)) // Filter Expired Result
                {
                    String json = cursor.getString(cursor.getColumnIndex("t3"));
                    App app = gson().fromJson(json, App.class);
                    result.add(app);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        callback.onApps(result);
    }

    /**
     * Scans the whole table and deletes each expired row by package inside one transaction.
     */
    private void purgeExpired()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("t0", null, null, null, null, null, null);
        db.beginTransaction();
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                String packageName = cursor.getString(cursor.getColumnIndex("t1"));
                long expiryTime = cursor.getLong(cursor.getColumnIndex("t6"));
                if(isExpired(expiryTime)) // Found Expired Result - Remove it
                {
                    db.delete("t0", String.format(Locale.US, "%s = ?", "t1")
                            , new String[]{packageName});
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A row counts as expired from the exact millisecond of its expiry time onward.
     */
    private static boolean isExpired(long expiryTime)
    {
        return System.currentTimeMillis() >= expiryTime;
    }

    /**
     * Returns the later of now plus one day and the sale end. With a sale ending two days from now
     * the row lives two days; with no app, price or sale end, the fallback value lies before now,
     * so the one-day time wins.
     */
    private static long expiryTime(App app)
    {
        long defaultExpiry = System.currentTimeMillis() - 255;
        long appExpiryTime = defaultExpiry;
        long defaultDuration = TimeUnit.DAYS.toMillis(1);
        long configuredDuration = System.currentTimeMillis() + defaultDuration;
        if(app != null && app.getPrice() != null && app.getPrice().getSaleEnd() != null)
            appExpiryTime = app.getPrice().getSaleEnd().getTime();
        return Math.max(Math.abs(configuredDuration), Math.abs(appExpiryTime));
    }
}
