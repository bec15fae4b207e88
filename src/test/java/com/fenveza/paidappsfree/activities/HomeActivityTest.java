/*
 * Tests HomeActivity's list against the stub feed. The first fetch gives 32 apps, one fetch-more
 * click brings 42, and a second click adds none. Tapping a row opens AppDetailsActivity with that
 * App as its extra. With the feed unreachable, the screen shows the network error and no
 * fetch-more row.
 */
package com.fenveza.paidappsfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.ServerTestCase;
import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.datatypes.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfig;

public class HomeActivityTest extends ServerTestCase
{
    private static View row(RecyclerView list, int position)
    {
        // RecyclerView only binds positions near the visible window. Scrolling, then idling until
        // the holder exists, makes any position readable.
        list.scrollToPosition(position);
        Host.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheDealsFetchesMoreAndOpensAnApp()
    {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.redball";
        // The package is installed before the screen starts, so the list is built with Red Ball
        // already installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.home_apps);
        Host.idleUntil(() -> activity.apps.size() == 32);

        View first = row(list, 0);
        assertEquals("Red Ball", text(first, R.id.paid_app_title));
        assertEquals("Ball Studio", text(first, R.id.paid_app_developer));
        assertEquals("3.0", text(first, R.id.paid_app_rating));
        assertEquals("1 000", text(first, R.id.paid_app_downloads));
        assertEquals("$0.99", text(first, R.id.paid_app_price_real));
        // The real price is struck through, next to the discounted one.
        assertTrue((((TextView) first.findViewById(R.id.paid_app_price_real)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Free", text(first, R.id.paid_app_price_discount));
        assertEquals(View.VISIBLE, first.findViewById(R.id.paid_app_featured).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.paid_app_featured).getVisibility());

        // With 32 apps at positions 0 to 31, position 32 is the fetch-more row.
        row(list, 32).findViewById(R.id.app_list_fetch_more_btn).performClick();
        Host.idleUntil(() -> activity.apps.size() == 42);
        assertEquals("Wild Scanner Pro", activity.apps.get(41).getName());
        row(list, 42).findViewById(R.id.app_list_fetch_more_btn).performClick();
        // The second fetch brings nothing new, and the count settles at 42 with no row after the
        // apps. Before the click there were 43 items: 42 apps plus the fetch-more row.
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 42);

        row(list, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.redball", ((App) intent.getSerializableExtra("com.fenveza.paidappsfree.Constants.EXTRA")).getPackageName());
    }

    @Test
    public void showsAnErrorWhenTheFeedFails()
    {
        // The stub server's URL is kept so the finally block can restore it for the rest of the
        // class.
        String server = System.getProperty(AppConfig.SERVER_SETTING);
        // Nothing listens on port 1 of the loopback address, so every feed request fails.
        System.setProperty(AppConfig.SERVER_SETTING, "http://127.0.0.1:1");
        try
        {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TextView error = activity.findViewById(R.id.home_error);
            Host.idleUntil(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.home_error_network), error.getText().toString());
            // After a failed feed the adapter offers no fetch-more row.
            assertFalse(activity.adapter.showFetchMore);
        }
        finally
        {
            System.setProperty(AppConfig.SERVER_SETTING, server);
        }
    }
}
