/*
 * Checks what starting the application leaves behind: the US locale both as default and in the
 * resources, an initialized Facebook SDK, a Firebase Analytics instance, the screen width taken
 * from the display metrics, no security token, and two unique workers waiting in WorkManager.
 */
package com.fenveza.paidappsfree.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.FacebookSdk;
import com.fenveza.paidappsfree.AppTestCase;
import com.fenveza.paidappsfree.Host;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class FreePaidAppsAppTest extends AppTestCase
{
    @Test
    public void startSetsUpTheAppAndSchedulesTheWorkers() throws Exception
    {
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals(Locale.US, app.getResources().getConfiguration().getLocales().get(0));
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(FreePaidAppsApp.getFirebaseAnalytics());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, FreePaidAppsApp.getScreenWidth());
        // The native library is not here: the hidden code is not decoded.
        assertNull(FreePaidAppsApp.getSecurityToken());

        // Each unique work name must have exactly one entry, in the ENQUEUED state, so a single
        // schedule under each name is waiting to run.
        for(String work : new String[]{"NotificationWorker", "WatchListWorker"})
        {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get();
            assertEquals(1, infos.size());
            assertTrue(infos.get(0).getState() == WorkInfo.State.ENQUEUED);
        }
    }
}
