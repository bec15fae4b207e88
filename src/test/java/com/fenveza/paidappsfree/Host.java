package com.fenveza.paidappsfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.AdCache;
import unnamed.AppConfig;
import unnamed.AppDatabase;
import unnamed.FeedHelper;
import unnamed.WatchlistRepository;

/**
 * The host's part in a test run: the stub server, what Android does at start, the main looper,
 * and the app's static state, which Robolectric keeps from one test to the next.
 */
@SuppressWarnings("unchecked")
public final class Host
{
    private static StubServer server;

    /** Starts the stub server (once per class) and points the app's server setting at it. */
    public static void startServer() throws IOException
    {
        server = new StubServer(Paths.get("stubs/data"), 0).start();
        startServerSetting();
    }

    /** Points the server setting back at the stub server. */
    public static void startServerSetting()
    {
        System.setProperty(AppConfig.SERVER_SETTING, server.url());
    }

    public static void stopServer()
    {
        server.stop();
        System.clearProperty(AppConfig.SERVER_SETTING);
    }

    /** The apps of the stub server's data file, as the feed serves them. */
    public static App[] apps() throws IOException
    {
        return new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/data/apps.json")), StandardCharsets.UTF_8), App[].class);
    }

    /** Reads a field that the app keeps to itself. */
    public static <T> T get(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** What Android does once the application is created: the manifest's providers and permissions. */
    public static Application start()
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenveza.paidappsfree.com.squareup.picasso");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    /** Runs the main looper, moving the clock, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition)
    {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while(!condition.getAsBoolean())
        {
            if(System.nanoTime() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no thread of that name is left: each background thread ends with its task. */
    public static void threadsEnd(String name)
    {
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals(name)));
    }

    /** Clears the app's singletons, so that the next test starts as a new install. */
    public static void reset() throws Exception
    {
        // No request of the app's is left in flight: its answer would run in the next test's set-up.
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
        AppDatabase database = (AppDatabase) set(AppDatabase.class, "instance", null);
        if(database != null)
            database.close();
        // Not closed: its start-up work may still hold the database.
        set(WorkManagerImpl.class, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
        set(WatchlistRepository.class, "instance", null);
        set(FreePaidAppsApp.class, "adConfig", null);
        set(FreePaidAppsApp.class, "tracker", null);
        set(FeedHelper.class, "totalCount", 10000);
        AdCache.view = null;
        AdCache.adInfo = null;
        AdCache.listener = null;
    }

    private static Object set(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
