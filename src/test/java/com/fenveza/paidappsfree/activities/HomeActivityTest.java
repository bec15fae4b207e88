package com.fenveza.paidappsfree.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.Host;
import com.fenveza.paidappsfree.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        Host.startServer();
    }

    @AfterClass
    public static void stop()
    {
        Host.stopServer();
    }

    @Before
    public void start()
    {
        Host.start();
    }

    @After
    public void reset() throws Exception
    {
        Host.reset();
    }

    @Test
    public void listsTheFeedAndFetchesMore()
    {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.home_apps);
        Host.idleUntil(() -> activity.apps.size() == 32);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Red Ball", ((TextView) row.findViewById(R.id.paid_app_title)).getText().toString());
    }
}
