package com.fenveza.paidappsfree;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test on the started app, which the next test gets anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    protected Application app;

    @Before
    public void startApp()
    {
        app = Host.start();
    }

    @After
    public void resetApp() throws Exception
    {
        Host.reset();
    }
}
