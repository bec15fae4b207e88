package com.fenveza.paidappsfree;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test on the started app with the stub server up, once per class. */
public abstract class ServerTestCase extends AppTestCase
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        Host.startServer();
    }

    @AfterClass
    public static void stopServer()
    {
        Host.stopServer();
    }
}
