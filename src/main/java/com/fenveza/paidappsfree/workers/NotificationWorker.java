/*
 * A WorkManager worker that posts one promotional notification about current app deals. startWork
 * returns a SettableFuture at once. If the last notification, stored under LAST_NOTIF, is too
 * recent, it completes with retry. Otherwise notifyWithApps fetches the feed through FeedHelper,
 * drops expired offers and chooses either a savings summary or one random app. notifyWithIcon may
 * download the app icon with Ion before showNotification builds and posts the notification.
 * showNotification then completes the future, records the time and logs an analytics event.
 */
package com.fenveza.paidappsfree.workers;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.koushikdutta.ion.Ion;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.activities.HomeActivity;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import unnamed.FeedHelper;
import unnamed.Utils;

@SuppressLint("RestrictedApi")
public class NotificationWorker extends ListenableWorker {

    /**
     * Also names the background thread that startWork creates.
     */
    public static final String logTag = "DBG_WORKER_" + NotificationWorker.class.getSimpleName();

    /**
     * Created fresh in each startWork and completed later by the fetch callbacks or
     * showNotification; it must exist before notifyWithApps runs.
     */
    public SettableFuture<Result> resultFuture;
    public NotificationManager notificationManager;
    public Context context;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final void notifyWithApps() {
        FeedHelper.fetchApps(context, 0, new FeedHelper.AppsCallback() {
            @Override
            public void onError(int errorCode) {
                // A failed fetch ends the run with failure and posts nothing.
                resultFuture.set(Result.failure());
            }

            @Override
            public void onApps(ArrayList<App> apps) {

                // collect first, removing while iterating would break the loop
                List<App> expiredApps = new ArrayList<>();
                for (App app : apps) {
                    if (app.getPrice().isExpired()) {
                        expiredApps.add(app);
                    }
                }
                for (App expiredApp : expiredApps) {
                    apps.remove(expiredApp);
                }

                // If every offer had expired, the run fails without a notification.
                if (apps.isEmpty()) {
                    resultFuture.set(Result.failure());
                    return;
                }

                String[] saveMoneyTitles = context.getResources().getStringArray(R.array.save_money_notif_title);
                String[] saveMoneyTexts = context.getResources().getStringArray(R.array.save_money_notif_text);
                Random random = randomGenerator();
                // A coin flip chooses between a total-savings message and a message about one
                // random app.
                if (random.nextBoolean()) {
                    // Sums each offer's price difference; two apps saving 1.99 and 2.50 give about
                    // 4.49, which becomes the format argument of the chosen title.
                    float priceSaved = 0;
                    for (App app : apps) {
                        priceSaved += app.getPrice().getPriceDifference();
                    }

                    if (priceSaved > 0) {
                        String title = saveMoneyTitles[randomGenerator().nextInt(saveMoneyTitles.length)];
                        String text = saveMoneyTexts[randomGenerator().nextInt(saveMoneyTexts.length)];
                        notifyWithIcon(null, String.format(Locale.US, title, priceSaved), text);
                    } else {
                        String text = saveMoneyTexts[randomGenerator().nextInt(saveMoneyTexts.length)];
                        notifyWithIcon(null, context.getString(R.string.app_name), text);
                    }
                } else {
                    // The list is non-empty here, so nextInt(size) yields a valid index from 0 to
                    // size-1.
                    App randomApp = apps.get(randomGenerator().nextInt(apps.size()));
                    // A discount price of exactly 0 counts as free and picks the free-app strings;
                    // any other price picks the discount strings.
                    if (randomApp.getPrice().getDiscountPrice() == 0)
                        notifyRandomApp(randomApp, R.array.free_random_app_notif_title, R.array.free_random_app_notif_text);
                    else
                        notifyRandomApp(randomApp, R.array.discount_random_app_notif_title, R.array.discount_random_app_notif_text);
                }

            }
        });
    }

    /**
     * Each call builds a new generator seeded from System.nanoTime(), so every draw above uses its
     * own Random.
     */
    public final Random randomGenerator() {
        return new Random(System.nanoTime());
    }

    public final void showNotification(App app, Bitmap icon, String title, String text) {

        // Nothing is posted when Utils.canNotify is false, and the run ends.
        if (!Utils.canNotify(context)) {
            resultFuture.set(Result.success());
            return;
        }

        // Channels are required from Android 8; creating one that already exists with this id
        // keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Reminder";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("com.fenveza.paidappsfree.Constants.NOTIFICATION_CHANNEL", name, importance);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }

        // show notification
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "com.fenveza.paidappsfree.Constants.NOTIFICATION_CHANNEL");
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        notification.setStyle(bigText);
        notification.setSmallIcon(R.drawable.ic_attach_money_white_24dp);
        notification.setLargeIcon(icon);
        notification.setColor(context.getResources().getColor(R.color.colorAccent));
        notification.setAutoCancel(true);
        // Sound, priority, lights and vibration on the builder take effect before Android 8; from
        // then on the channel settings govern.
        notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setLights(Color.RED, 1000, 1000);
        // Vibration: no delay, 150 ms on, 100 ms off, 150 ms on.
        long[] vibratePattern = {0, 150, 100, 150};
        notification.setVibrate(vibratePattern);
        // Title and text are parsed as HTML, so markup in the resource strings or formatted values
        // is rendered.
        notification.setContentTitle(Html.fromHtml(title));
        notification.setContentText(Html.fromHtml(text));

        Intent intent;
        // An app with a package name opens its own screen; otherwise the home screen opens.
        if (app != null && app.getPackageName() != null) {
            intent = Utils.createAppIntent(context, app);
        } else {
            intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Intents to the details compare equal whatever their extras, so the request code is the
        // notification's id: each notification keeps its own PendingIntent and opens its own app.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (title + text).hashCode() /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pendingIntent);

        // The package name as tag plus the title+text hash as id means a notification with
        // identical wording replaces the earlier one instead of stacking.
        notificationManager.notify(context.getPackageName(), (title + text).hashCode(), notification.build());
        resultFuture.set(Result.success());

        // This is the timestamp startWork checks before the next run.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_NOTIF", System.currentTimeMillis()).apply();

        Bundle bundle = new Bundle();
        bundle.putString("content_type", "regular");
        FreePaidAppsApp.getFirebaseAnalytics().logEvent("notification", bundle);

    }

    public final void notifyWithIcon(App app, String title, String text) {
        // With no app or an empty icon URL, the bundled icon is decoded at once and the
        // notification is posted right away.
        if (app == null || TextUtils.isEmpty(app.getStore().getIcon())) {
            showNotification(app, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), title, text);
        } else {
            // load the app icon as a bitmap, then show the notification with it
            // The notification is posted from the download callback, so it appears only after the
            // request completes.
            Ion.with(context).load("GET", app.getStore().getIcon()).asBitmap()
                    .setCallback((e, bitmap) -> showNotification(app, bitmap, title, text));
        }
    }

    /**
     * Every template gets the same three format arguments: name, price difference and time
     * difference. String.format ignores any extra arguments that a template does not use.
     */
    public final void notifyRandomApp(App app, @ArrayRes int titles, @ArrayRes int texts) {
        String[] titleArray = context.getResources().getStringArray(titles);
        String[] textArray = context.getResources().getStringArray(texts);
        Random random = randomGenerator();
        // A coin flip picks either a templated body or the store's short description, with HTML
        // stripped by fromHtml().toString().
        if (random.nextBoolean()) {
            String title = titleArray[randomGenerator().nextInt(titleArray.length)];
            String text = textArray[randomGenerator().nextInt(textArray.length)];
            notifyWithIcon(app, String.format(Locale.US, title, app.getName(), app.getPrice().getPriceDifference(), app.getPrice().getTimeDifference()), String.format(Locale.US, text, app.getName(), app.getPrice().getPriceDifference(), app.getPrice().getTimeDifference()));
        } else {
            String title = titleArray[randomGenerator().nextInt(titleArray.length)];
            notifyWithIcon(app, String.format(Locale.US, title, app.getName(), app.getPrice().getPriceDifference(), app.getPrice().getTimeDifference()), Html.fromHtml(app.getStore().getShortDescription()).toString());
        }
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        // A new future for every run, so one run's callbacks never complete another run's result.
        resultFuture = SettableFuture.create();

        long lastNotif = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_NOTIF", 0);

        // At most one notification per 7 hours
        if (System.currentTimeMillis() - lastNotif <= 25200000L)
            resultFuture.set(Result.retry());
        else {
            // The fetch starts on a dedicated thread, which ends once that task is done, so
            // startWork returns the pending future at once.
            HandlerThread handlerThread = new HandlerThread(logTag);
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(this::notifyWithApps);
            handlerThread.quitSafely();
        }

        // Usually still pending here; WorkManager waits until a callback sets it.
        return resultFuture;
    }
}
