/*
 * Drives one start of the app under Robolectric and reports on it. Host brings up the stub server
 * and the application first, then the system property decides which screen is built. The main
 * looper is run until that screen has content or shows its error, and its texts are printed to
 * standard output. The window is then drawn into a PNG, and Host stops the server and clears the
 * singletons. The server setting has to exist before any activity fetches, and the reset comes
 * last so the run leaves no state behind.
 */
package com.fenveza.paidappsfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.activities.AppDetailsActivity;
import com.fenveza.paidappsfree.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: starts the stub server, then the app as Android would
 * (the application with the manifest's providers, then the launcher activity, or with
 * -Dlink=... the screen that the link opens), prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Sets the server property the app reads, so it must come before any activity is built.
        Host.startServer();
        Host.start();
        // An unset link and an empty one both take the launcher branch.
        String link = System.getProperty("link");
        Activity activity;
        if(link == null || link.isEmpty())
        {
            // setup() takes the activity through its start-up lifecycle to a visible window before
            // the feed has answered.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            View error = home.findViewById(R.id.home_error);
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = ((RecyclerView) home.findViewById(R.id.home_apps)).getAdapter();
            // Either outcome ends the wait: rows arrived, or the error is shown. If neither
            // happens within 10 s, idleUntil fails with an AssertionError.
            Host.idleUntil(() -> adapter.getItemCount() > 0 || error.getVisibility() == View.VISIBLE);
            // Prints only the leading positions of view type 1 and stops at the first other type.
            // For view types 1, 1, 2, 1 it prints two rows.
            for(int i = 0; i < adapter.getItemCount() && adapter.getItemViewType(i) == 1; i++)
            {
                // Builds and binds each row through the adapter, into a detached FrameLayout, so
                // rows below the visible window print without scrolling.
                RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(home), adapter.getItemViewType(i));
                adapter.onBindViewHolder(row, i);
                System.out.println(shown(row.itemView, R.id.paid_app_title) + "  " + shown(row.itemView, R.id.paid_app_price_real)
                        + " " + shown(row.itemView, R.id.paid_app_price_discount));
            }
            // An empty line here means the error view was not visible.
            System.out.println(shown(home.getWindow().getDecorView(), R.id.home_error));
            activity = home;
        }
        else
        {
            // The link rides as the data of an ACTION_VIEW intent, as a link opened from outside
            // the app would.
            AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            Host.idleUntil(() -> details.findViewById(R.id.app_detail_loading_view).getVisibility() != View.VISIBLE);
            // The sale label's next tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Prints "name by developer: message"; shown turns hidden views into empty parts.
            System.out.println(shown(details.getWindow().getDecorView(), R.id.app_detail_name) + " by "
                    + shown(details.getWindow().getDecorView(), R.id.app_detail_developer) + ": "
                    + shown(details.getWindow().getDecorView(), R.id.app_detail_sale_end_message));
            activity = details;
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view. At mdpi one dp is one pixel, so
        // the qualifiers give about 360 by 640 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; it is made absolute only so the printed
        // path is complete.
        File file = new File("target/start.png").getAbsoluteFile();
        try(FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        Host.stopServer();
        // Clears the singletons after the server is stopped, as AppTestCase does after each test.
        Host.reset();
    }

    /** The text of the view, when it shows. */
    private static String shown(View parent, int id)
    {
        TextView view = parent.findViewById(id);
        // Hidden or gone views give an empty string, so each printed line keeps its shape.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
