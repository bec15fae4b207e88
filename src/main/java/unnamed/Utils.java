package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.activities.AppDetailsActivity;
import com.fenveza.paidappsfree.datatypes.App;

public final class Utils
{
    /**
     * Opens the details of the app; NEW_TASK so that it starts from any context, a worker's too.
     */
    public static Intent createAppIntent(Context context, App app)
    {
        Intent intent = new Intent(context, AppDetailsActivity.class);
        intent.putExtra("com.fenveza.paidappsfree.Constants.EXTRA", app);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Whether the user lets this app post notifications.
     */
    public static boolean canNotify(Context context)
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void applyTheme(Activity activity)
    {
        activity.setTheme(R.style.AppTheme);
    }
}
