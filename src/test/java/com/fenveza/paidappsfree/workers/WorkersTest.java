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
        ListenableFuture<ListenableWorker.Result> future = worker.startWork();
        Host.idleUntil(future::isDone);
        return future.get();
    }

    /** The app as it was before its sale: not on sale. */
    private App beforeSale(App app)
    {
        Price price = new Price();
        price.setRealPrice(app.getPrice().getRealPrice());
        price.setDiscountPrice(app.getPrice().getRealPrice());
        app.setPrice(price);
        return app;
    }

    private List<String> formatted(int titles, App sale, Application context)
    {
        return Arrays.asList(Arrays.stream(context.getResources().getStringArray(titles))
                .map(t -> String.format(Locale.US, t, sale.getName(), sale.getPrice().getPriceDifference(), sale.getPrice().getTimeDifference()))
                .toArray(String[]::new));
    }

    @Test
    public void watchlistCheckNotifiesOfAnAppThatWentOnSale() throws Exception
    {
        long dayAgo = System.currentTimeMillis() - 90000000L;
        WatchlistActivityTest.watch(beforeSale(Host.apps()[0]), dayAgo);
        WatchlistActivityTest.watch(apps[1], dayAgo);

        ListenableWorker.Result result = run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build());

        assertEquals(ListenableWorker.Result.success(), result);
        Host.idleUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, formatted(R.array.free_watchlist_app_notif_title, apps[0], app).contains(title));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.redball", ((App) intent.getSerializableExtra("com.fenveza.paidappsfree.Constants.EXTRA")).getPackageName());

        // The answer is saved: both rows now hold the server's state, checked just now.
        AppDatabase database = AppDatabase.getInstance(app);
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
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build()));

        // Already on sale: nothing new.
        WatchlistActivityTest.watch(apps[1], dayAgo);
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build()));

        // Notifications off.
        WatchlistActivityTest.watch(beforeSale(Host.apps()[2]), dayAgo);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(app, WatchListWorker.class).build()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dealNotificationOnANewInstall() throws Exception
    {
        ListenableWorker.Result result = run(TestListenableWorkerBuilder.from(app, NotificationWorker.class).build());

        assertEquals(ListenableWorker.Result.success(), result);
        Host.idleUntil(() -> shadowOf(notifications).size() == 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_NOTIF", 0) > 0);
    }

    @Test
    public void noDealNotificationWithinSevenHours() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LAST_NOTIF", System.currentTimeMillis() - 3600000L).apply();

        NotificationWorker worker = TestListenableWorkerBuilder.from(app, NotificationWorker.class).build();
        assertEquals(ListenableWorker.Result.retry(), worker.startWork().get());
        assertEquals(0, shadowOf(notifications).size());
    }
}
