/*
 * Fetches app lists from a remote feed: a page by start offset, a search by query, or one app by
 * package name. Each request adds the security token as the hash parameter and parses the JSON
 * reply with Gson. Parsing runs 300 ms later on a new single-use HandlerThread, so callbacks after
 * a request arrive on that thread, not the main thread. Results go to the callback and are then
 * written to the AppDatabase cache. Error codes are -1 for a failed request or empty body, -2 for
 * an unreadable reply, and -3 for a search with no matches.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedHelper {

    /**
     * This upper bound on page offsets is shared by all callers. It starts at 10000 so the first
     * page is always requested, and each page reply then replaces it with its "total".
     */
    static int totalCount = 10000;
    private static final String logTag = "DBG_" + FeedHelper.class.getSimpleName();

    FeedHelper() {}

    public static void fetchApps(final Context context, final int start, final AppsCallback callback) {
        // Example: after a reply with total 120, a call with start 120 returns an empty list at
        // once without a request, which marks the end of paging.
        if (start >= totalCount) {
            callback.onApps(new ArrayList<App>());
            return;
        }

        String url = Uri.parse(AppConfig.serverUrl("https://api.example/pagf/v2/app1/")).buildUpon()
                .appendQueryParameter("start",String.valueOf(start))
                .appendQueryParameter("hash", FreePaidAppsApp.getSecurityToken())
                .build().toString();
        Log.d(logTag, "FeedHelper.getApps URL = ["+ url +"]");
        Ion.with(context)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject object) {
                        // A network failure or an empty body gives -1 before any thread is made.
                        if (e != null || object == null) {
                            callback.onError(-1);
                        } else {
                            // A new thread per reply keeps Gson parsing off the thread that runs
                            // the Ion callback.
                            HandlerThread listHandlerThread = new HandlerThread("ListHandlerThread");
                            listHandlerThread.start();

                            Handler handler = new Handler(listHandlerThread.getLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The thread ends once this task is done.
                                    listHandlerThread.quitSafely();
                                    // Any exception in this block reports onError(-2), even one
                                    // raised after onApps has run. That includes a missing "total"
                                    // field or a throw from onApps or the database insert.
                                    try {
                                        // totalCount is written from this background thread and
                                        // read by later fetchApps calls; a missing "total" throws
                                        // here before any list is parsed.
                                        FeedHelper.totalCount = object.get("total").getAsInt();
                                        Gson gson = new Gson();
                                        // A reply without an "apps" array makes getAsJsonArray
                                        // return null, and Gson turns a null element into a null
                                        // list.
                                        ArrayList<App> apps = gson.fromJson(object.getAsJsonArray("apps"), new TypeToken<List<App>>(){}.getType());
                                        if (apps != null) {
                                            // The callback gets the list before it is written to
                                            // the cache. Searches pass true to insertApps where
                                            // pages pass false.
                                            callback.onApps(apps);
                                            AppDatabase.getInstance(context).insertApps(apps, false);
                                        } else {
                                            // No data fetched
                                            if (start == 0) {
                                                // Only the first page reports -2; a later page with
                                                // no list gets no callback at all.
                                                callback.onError(-2);
                                            }
                                        }
                                    } catch (Exception e) {
                                        callback.onError(-2);
                                    }
                                }
                            }, 300);
                        }
                    }
                });

    }

    /**
     * Nothing here checks an offset or totalCount: each call sends one request, and the query goes
     * in as a URL-encoded parameter.
     */
    public static void searchApps(final Context context, final String query, final AppsCallback callback) {
        String url = Uri.parse(AppConfig.serverUrl("https://api.example/pagf/v2/app1/search")).buildUpon()
                .appendQueryParameter("query",query)
                .appendQueryParameter("hash", FreePaidAppsApp.getSecurityToken())
                .build().toString();
        Log.d(logTag, "FeedHelper.searchApps URL = ["+ url +"]");
        Ion.with(context)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject object) {
                        // Same -1 case as a page fetch.
                        if (e != null || object == null) {
                            callback.onError(-1);
                        } else {
                            HandlerThread searchHandlerThread = new HandlerThread("SearchHandlerThread");
                            searchHandlerThread.start();

                            Handler handler = new Handler(searchHandlerThread.getLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The thread ends once this task is done.
                                    searchHandlerThread.quitSafely();
                                    try {
                                        Gson gson = new Gson();
                                        ArrayList<App> apps = gson.fromJson(object.getAsJsonArray("apps"), new TypeToken<List<App>>() {
                                        }.getType());
                                        if (apps != null) {
                                            // Only search treats an empty list as an error (-3); a
                                            // page passes an empty list to onApps.
                                            if (apps.size() == 0) {
                                                // no matching apps
                                                callback.onError(-3);
                                            } else {
                                                callback.onApps(apps);
                                                // Search results are cached only when the list is
                                                // non-empty.
                                                AppDatabase.getInstance(context).insertApps(apps, true);
                                            }
                                        } else {
                                            // A reply without "apps" gives -2 here, the same code
                                            // as a parse exception.
                                            callback.onError(-2);
                                        }
                                    } catch (Exception ex) {
                                        callback.onError(-2);
                                    }
                                }
                            }, 300);
                        }
                    }
                });
    }

    /**
     * Looks up a single app by package name. String.valueOf sends a null name as the text "null".
     * An answer without an app gives an empty list.
     */
    static void getApp(final Context context, final String packageName, final AppsCallback callback) {
        String url = Uri.parse(AppConfig.serverUrl("https://api.example/pagf/v2/app1/app")).buildUpon()
                .appendQueryParameter("p", String.valueOf(packageName))
                .appendQueryParameter("hash", FreePaidAppsApp.getSecurityToken())
                .build().toString();
        Log.d(logTag, "FeedHelper.getApp URL = ["+ url +"]");
        Ion.with(context)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, final JsonObject object) {
                        // Same -1 case as the other two requests.
                        if (e != null || object == null) {
                            callback.onError(-1);
                        } else {
                            HandlerThread appHandlerThread = new HandlerThread("AppHandlerThread");
                            appHandlerThread.start();

                            Handler handler = new Handler(appHandlerThread.getLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The thread ends once this task is done.
                                    appHandlerThread.quitSafely();
                                    try {
                                        Gson gson = new Gson();
                                        // A missing "app" object gives a null element, which Gson
                                        // turns into a null App and the empty-list branch below.
                                        App app = gson.fromJson(object.getAsJsonObject("app"), App.class);
                                        if (app != null) {
                                            // The list is copied into an ArrayList because the
                                            // callback takes ArrayList and singletonList is
                                            // immutable.
                                            ArrayList<App> apps = new ArrayList<>(Collections.singletonList(app));
                                            callback.onApps(apps);
                                            // This path uses the one-argument insertApps, unlike
                                            // the page and search paths, which pass a flag.
                                            AppDatabase.getInstance(context).insertApps(apps);
                                        } else {
                                            // The feed has no such app: an empty result.
                                            callback.onApps(new ArrayList<App>());
                                        }
                                    } catch (Exception ex) {
                                        callback.onError(-2);
                                    }

                                }
                            }, 300);
                        }
                    }
                });
    }

    /**
     * One callback type serves all three requests. fetchApps with a start at or past totalCount
     * calls onApps synchronously on the caller's thread; every other result arrives on a
     * background HandlerThread.
     */
    public interface AppsCallback {
        void onApps(final ArrayList<App> apps);
        void onError(int errorCode);
    }
}
