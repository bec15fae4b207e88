/*
 * Checks the watchlist screen against rows written straight into the app database. With two
 * watched apps, the list shows, the empty view hides, a banner ad fills its holder, and tapping a
 * row starts the details screen with that app. With no rows, only the empty view shows. watch() is
 * also used by the worker tests to seed rows before a check.
 */
package com.fenveza.paidappsfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.AppTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.datatypes.App;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppDatabase;

public class WatchlistActivityTest extends AppTestCase
{
    /** A row of the watchlist table, as the watchlist check leaves it. */
    public static void watch(App app, long updateTime)
    {
        // Writes one row into table t10: t11 gets the package name, t12 the app as JSON from the
        // database's own mapper so it reads back through the same mapper, and t13 the time given
        // in milliseconds.
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("t11", app.getPackageName());
        values.put("t12", database.getJsonMapper().toJson(app));
        values.put("t13", updateTime);
        database.getWritableDatabase().insert("t10", null, values);
    }

    @Test
    public void listsTheWatchedAppsAndOpensOne() throws Exception
    {
        App[] apps = Host.apps();
        // Two rows are written, so the list must bind positions 0 and 1 before the checks below
        // can run.
        watch(apps[1], 1000);
        watch(apps[2], 2000);

        WatchlistActivity activity = Robolectric.buildActivity(WatchlistActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.apps_watchlist);
        // Waits for the second row as well, so both watched apps are bound before the first row is
        // read.
        Host.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.watchlist_no_apps).getVisibility());
        Host.threadsEnd("fetchApps");
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Silent Tower", ((TextView) first.findViewById(R.id.paid_app_title)).getText().toString());
        assertTrue(((ViewGroup) activity.findViewById(R.id.watchlist_adview_holder)).getChildAt(0) instanceof AdView);

        // The click must start the details activity and carry the tapped app as a Serializable
        // extra under the EXTRA key.
        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.silenttower", ((App) intent.getSerializableExtra("com.fenveza.paidappsfree.Constants.EXTRA")).getPackageName());
    }

    @Test
    public void anEmptyWatchlistShowsTheEmptyView()
    {
        // No rows were written, so the screen must settle on the empty view and hide the list.
        WatchlistActivity activity = Robolectric.buildActivity(WatchlistActivity.class).setup().get();
        Host.idleUntil(() -> activity.findViewById(R.id.watchlist_no_apps).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.apps_watchlist).getVisibility());
    }
}
