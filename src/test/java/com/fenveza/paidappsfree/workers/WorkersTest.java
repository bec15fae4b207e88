/*
 * Runs the two background workers against the test server and checks their results, notifications
 * and saved state. The watchlist check is seeded through WatchlistActivityTest.watch with apps
 * made to look not on sale, so the server's sale prices read as new. The deal check is gated by
 * the LAST_NOTIF time in default shared preferences, which runDealCheck clears before each run.
 * Notifications are read through Robolectric's shadow of NotificationManager, and deal
 * notifications are counted from the FA log tag.
 */
package com.fenveza.paidappsfree.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.activities.AppDetailsActivity;
import com.fenveza.paidappsfree.activities.WatchlistActivityTest;
import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.datatypes.Price;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.AppDatabase;

public class WorkersTest extends ServerTestCase
{
    private NotificationManager notifications;
    private App[] apps;

    @Before
    public void start() throws Exception
    {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        apps = Host.apps();
    }

    private static ListenableWorker.Result run(ListenableWorker worker) throws Exception
    {
        // Starts the work and idles until its future completes, so work posted to loopers or other
        // threads can run before the result is read.
        ListenableFuture<ListenableWorker.Result> future = worker.startWork();
        Host.idleUntil(future::isDone);
        return future.get();
    }

    /** The app as it was before its sale: not on sale. */
    private App beforeSale(App app)
    {
        // A new Price with the discount set equal to the real price is not on sale, as
        // DatatypesTest checks. The given App is changed in place and then returned.
        Price price = new Price();
        price.setRealPrice(app.getPrice().getRealPrice());
        price.setDiscountPrice(app.getPrice().getRealPrice());
        app.setPrice(price);
        return app;
    }

    private List<String> formatted(int titles, App sale, Application context)
    {
        // Fills every title template in the string array with the app's name, price difference and
        // time-left text under Locale.US, giving each wording the notification title may have.
        return Arrays.asList(Arrays.stream(context.getResources().getStringArray(titles))
                .map(t -> String.format(Locale.US, t, sale.getName(), sale.getPrice().getPriceDifference(), sale.getPrice().getTimeDifference()))
                .toArray(String[]::new));
    }

    @Test
    public void watchlistCheckNotifiesOfEachAppThatWentOnSale() throws Exception
    {
        // 90,000,000 ms is 25 hours, so both rows were last checked more than a day ago and are
        // due.
        long dayAgo = System.currentTimeMillis() - 90000000L;
        WatchlistActivityTest.watch(beforeSale(Host.apps()[0]), dayAgo);
        WatchlistActivityTest.watch(beforeSale(Host.apps()[1]), dayAgo);

        // Both watched apps are on sale at the server, so the check must post one notification for
        // each.
        ListenableWorker.Result result = run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build());

        assertEquals(ListenableWorker.Result.success(), result);
        Host.idleUntil(() -> shadowOf(notifications).size() == 2);
        // Each notification opens its own app: free wording for Red Ball, discount for Pixel Racer Pro.
        for(Notification notification : shadowOf(notifications).getAllNotifications())
        {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
            App opened = (App) intent.getSerializableExtra("com.fenveza.paidappsfree.Constants.EXTRA");
            // Works out which seeded app this notification is for from the package name of the app
            // it opens.
            App sale = opened.getPackageName().equals(apps[0].getPackageName()) ? apps[0] : apps[1];
            // apps[0] must use a free-app title and apps[1] a discount title; if the assertion
            // fails, its message is the title that was seen.
            assertTrue(title, formatted(sale == apps[0] ? R.array.free_watchlist_app_notif_title : R.array.discount_watchlist_app_notif_title, sale, app).contains(title));
        }
        Host.threadsEnd(WatchListWorker.debugTag);
        Host.threadsEnd("WatchListHandlerThread");

        // The answer is saved: both rows now hold the server's state, checked just now.
        AppDatabase database = AppDatabase.getInstance(app);
        // After the check, each row's t13 time has moved past dayAgo, and its stored JSON now
        // reads back as on sale.
        try(Cursor cursor = database.getReadableDatabase().rawQuery("SELECT t12, t13 FROM t10", null))
        {
            assertEquals(2, cursor.getCount());
            while(cursor.moveToNext())
            {
                assertTrue(cursor.getLong(1) > dayAgo);
                assertTrue(database.getJsonMapper().fromJson(cursor.getString(0), App.class).getPrice().isOnSale());
            }
        }
    }

    @Test
    public void watchlistCheckEndsWithoutANotification() throws Exception
    {
        long dayAgo = System.currentTimeMillis() - 90000000L;
        // Checked within the day: not sent.
        WatchlistActivityTest.watch(beforeSale(Host.apps()[0]), System.currentTimeMillis());
        // Success is still the result when no row is due. This row stays in the table for the two
        // runs below.
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build()));

        // Already on sale: nothing new.
        WatchlistActivityTest.watch(apps[1], dayAgo);
        // apps[1] is stored as already on sale, so the server's sale price is nothing new. The
        // first row is still within its day.
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build()));

        // Notifications off.
        WatchlistActivityTest.watch(beforeSale(Host.apps()[2]), dayAgo);
        // The third row is due and was stored as not on sale, so disabling notifications is what
        // must stop this one.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build()));
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The "notification" analytics events logged so far: one per notification posted. */
    private static long notificationEvents()
    {
        // Counts log lines under the FA tag whose message starts with "event notification"; the
        // count adds up over the whole test.
        return ShadowLog.getLogsForTag("FA").stream().filter(log -> log.msg.startsWith("event notification ")).count();
    }

    /** Runs a deal check as the scheduler would after 7 hours, then lets any late answer arrive. */
    private void runDealCheck(ListenableWorker.Result expected) throws Exception
    {
        // Removing LAST_NOTIF lifts the seven-hour gate that noDealNotificationWithinSevenHours
        // checks, so each run is free to notify.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LAST_NOTIF").apply();
        assertEquals(expected, run(TestListenableWorkerBuilder.from(app, NotificationWorker.class).build()));
        // Then idles for two seconds of wall time (2,000,000,000 ns), so a notification that
        // follows the worker's result is still counted.
        long end = System.nanoTime() + 2000000000L;
        Host.idleUntil(() -> System.nanoTime() > end);
    }

    @Test
    public void dealNotificationOncePerRun() throws Exception
    {
        // A new install (empty cache), then a run once the feed's page is cached.
        runDealCheck(ListenableWorker.Result.success());
        // The first run, with nothing cached, still posts one notification.
        assertEquals(1, notificationEvents());
        Host.threadsEnd(NotificationWorker.logTag);
        // A posted notification records its time in LAST_NOTIF.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_NOTIF", 0) > 0);
        runDealCheck(ListenableWorker.Result.success());
        assertEquals(2, notificationEvents());

        // Notifications off: the run ends without one.
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications disabled, the count stays at 2, yet the run still succeeds.
        runDealCheck(ListenableWorker.Result.success());
        assertEquals(2, notificationEvents());
    }

    @Test
    public void noDealNotificationWithinSevenHours() throws Exception
    {
        // A notification one hour ago (3,600,000 ms) falls inside the seven hours.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LAST_NOTIF", System.currentTimeMillis() - 3600000L).apply();

        NotificationWorker worker = TestListenableWorkerBuilder.from(app, NotificationWorker.class).build();
        // Inside the gate, the worker asks to be retried and posts nothing.
        assertEquals(ListenableWorker.Result.retry(), worker.startWork().get());
        assertEquals(0, shadowOf(notifications).size());
    }
}
