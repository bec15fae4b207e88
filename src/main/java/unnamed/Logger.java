package unnamed;

import android.util.Log;

/**
 * The app's log lines: log for what is worth keeping, logDebug for tracing.
 */
public final class Logger
{
    public static void log(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message)
    {
        Log.d(tag, message);
    }
}
