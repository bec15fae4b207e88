/*
 * Checks watched apps for price drops in the background and posts a notification when one goes on
 * sale. startWork creates resultFuture and hands off to a background thread. loadWatchList picks
 * up to ten stored entries older than a day, and submitWatchList posts their package names to the
 * server. onFetchComplete parses the reply, and saveAndNotifyOnSale stores the new records and
 * compares them with the pre-save copies kept in watchedApps. For each app newly on sale,
 * notifyPriceChange, loadIconAndNotify and showNotification build the text, load the icon and post
 * the notification. Each path ends by completing resultFuture with success or failure.
 */
package com.fenveza.paidappsfree.workers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.activities.HomeActivity;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.datatypes.WatchedApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import unnamed.AppConfig;
import unnamed.AppDatabase;
import unnamed.Utils;

@SuppressLint("RestrictedApi")
public class WatchListWorker extends ListenableWorker {

  /**
   * Also used as the name of the background thread that startWork creates.
   */
  public static final String debugTag = "DBG_WORKER_" + WatchListWorker.class.getSimpleName();

  public Context context;

  public NotificationManager notificationManager;

  /**
   * Keyed by package name and filled in submitWatchList. It holds each app as stored before the
   * reply is saved, so saveAndNotifyOnSale can see whether the sale is new.
   */
  public Map<String, WatchedApp> watchedApps;

  /**
   * Created in startWork before any work is posted, so every later callback can complete it. It is
   * set on several paths, and only the first value set counts.
   */
  public SettableFuture<Result> resultFuture;

  public WatchListWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
    super(appContext, workerParams);
    this.context = appContext;
    notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @NonNull
  @Override
  public ListenableFuture<Result> startWork() {
    // The future must exist before loadWatchList is posted, because that method and its callbacks
    // may complete it.
    resultFuture = SettableFuture.create();

    // startWork runs on the main thread, so the database query and request building move to a
    // dedicated background looper, which ends once that task is done.
    HandlerThread handlerThread = new HandlerThread(debugTag);
    handlerThread.start();

    new Handler(handlerThread.getLooper()).post(this::loadWatchList);
    handlerThread.quitSafely();

    return resultFuture;
  }

  /**
   * Runs on the background thread. It turns the selected rows into WatchedApp objects, keeping
   * each stored update time and the App parsed from its JSON.
   */
  public final void loadWatchList() {
    watchedApps = new HashMap<>();
    List<WatchedApp> appsToSubmit = new ArrayList<>();

    AppDatabase db = AppDatabase.getInstance(context);
    // appsToSubmit stays empty here, so the request carries only the rows read below.
    List<WatchedApp> watchedAppsToSubmit = new ArrayList<>();
    // up to 10 random entries that were not updated during the last day
    Cursor cursor = db.getReadableDatabase()
        .rawQuery(String.format(Locale.US,
            "SELECT * FROM %1$s WHERE ROWID IN (SELECT ROWID FROM %1$s WHERE %2$s < ? ORDER BY RANDOM() LIMIT 10)",
            "t10", "t13"), new String[]{String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)});
    // The subquery takes rows whose t13 is older than now minus one day, in random order, limited
    // to 10. With 25 such rows, 10 are picked at random. With 3, all 3 are read. With none, the
    // loop is skipped.
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        // t12 holds the App as JSON, and t13 holds its last update time in epoch milliseconds.
        String appJson = cursor.getString(cursor.getColumnIndex("t12"));
        WatchedApp watchedApp = new WatchedApp();
        watchedApp.setUpdateTime(new Date(cursor.getLong(cursor.getColumnIndex("t13"))));
        watchedApp.setApp(db.getJsonMapper().fromJson(appJson, App.class));
        watchedAppsToSubmit.add(watchedApp);
        cursor.moveToNext();
      }
    }
    cursor.close();

    submitWatchList(appsToSubmit, watchedAppsToSubmit);
  }

  /** Submit the watchlist from the database to server */
  public void submitWatchList(List<WatchedApp> appsToSubmit, List<WatchedApp> watchedAppsToSubmit) {
    // With nothing to check, the work succeeds without a network call.
    appsToSubmit.addAll(watchedAppsToSubmit);
    if(appsToSubmit.isEmpty()) {
      resultFuture.set(ListenableWorker.Result.success());
      return;
    }

    String url = Uri
        .parse(AppConfig.serverUrl("https://api.watchlist.example/apps/lfao/watch"))
        .buildUpon()
        .appendQueryParameter("hash", FreePaidAppsApp.getSecurityToken())
        .build().toString();
    // noCache makes every run hit the server rather than reuse a cached reply.
    Builders.Any.B wsBuilder = Ion.with(context).load("POST", url);
    wsBuilder.noCache();

    // Each package name is sent as a repeated p[] form field. If two entries share a package name,
    // both are sent but the map keeps only the later one.
    for (WatchedApp watchedApp : appsToSubmit) {
      watchedApps.put(watchedApp.getApp().getPackageName(), watchedApp);
      wsBuilder.setBodyParameter("p[]", watchedApp.getApp().getPackageName());
    }

    // Ion calls back with either an error or the parsed JSON object.
    wsBuilder.asJsonObject().setCallback(this::onFetchComplete);
  }

  public void onFetchComplete(Exception error, JsonObject result) {
    // A transport error or an empty body fails the work, and nothing is saved.
    if (error != null || result == null) {
      resultFuture.set(ListenableWorker.Result.failure());
      return;
    }

    HandlerThread handlerThread = new HandlerThread("WatchListHandlerThread");
    handlerThread.start();

    new Handler(handlerThread.getLooper()).postDelayed(() -> {
      // The thread ends once this task is done.
      handlerThread.quitSafely();
      try {
        Gson gson = new Gson();
        // The reply must hold an "apps" array. If that key is missing, result.get returns null,
        // Gson yields null and the work fails.
        ArrayList<App> apps = gson.fromJson(result.get("apps"), new TypeToken<ArrayList<App>>(){}.getType());
        if (apps == null) {
          resultFuture.set(ListenableWorker.Result.failure());
        } else {
          //if free or discounted send notification
          saveAndNotifyOnSale(apps);
        }
      } catch (Exception e) {
        // Parse errors, and any exception thrown while saving or notifying, end the work as a
        // failure.
        resultFuture.set(ListenableWorker.Result.failure());
      }
    }, 250);
  }

  /**
   * Writes every returned app, including any that were not submitted, inside one transaction. Each
   * row gets its package name, its JSON and the current time. The fresh time keeps the row out of
   * loadWatchList's selection for a day. CONFLICT_REPLACE replaces any existing row that clashes
   * on a unique constraint.
   */
  public final void saveAndNotifyOnSale(List<App> apps) {
    AppDatabase db = AppDatabase.getInstance(context);
    SQLiteDatabase database = db.getWritableDatabase();
    database.beginTransaction();
    for (App app : apps) {
      try {
        ContentValues cv = new ContentValues();
        cv.put("t11", app.getPackageName());
        cv.put("t12", db.getJsonMapper().toJson(app));
        cv.put("t13", System.currentTimeMillis());
        database.insertWithOnConflict("t10", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
      } catch (Exception e) {
        // A row that fails is logged and skipped. The other rows are still committed.
        e.printStackTrace();
      }
    }
    // Without this call, endTransaction would roll back every insert.
    database.setTransactionSuccessful();
    database.endTransaction();

    // The comparison uses the state captured before saving. Returned apps that were not submitted
    // are ignored. A run that notifies of nothing ends here.
    boolean wentOnSale = false;
    for (App app : apps) {
      WatchedApp oldApp = watchedApps.get(app.getPackageName());
      if (oldApp != null) {
        if (app.getPrice().isOnSale()) {
          if (!oldApp.getApp().getPrice().isOnSale()) {
            wentOnSale = true;
            // For example, if the stored app was not on sale and the new discount price is 0, the
            // free texts are used. With a discount price of 1.99, the discount texts are used.
            if (app.getPrice().getDiscountPrice() == 0) {
              // Send free app notification
              notifyPriceChange(app, R.array.free_watchlist_app_notif_title, R.array.free_watchlist_app_notif_text);
            } else {
              // Send discount notification
              notifyPriceChange(app, R.array.discount_watchlist_app_notif_title, R.array.discount_watchlist_app_notif_text);
            }
          }
        }
      }
    }
    // When at least one notification was started, showNotification completes the future later,
    // possibly after an async icon download.
    if (!wentOnSale) {
      resultFuture.set(ListenableWorker.Result.success());
    }
  }

  /** send free and discount notification */
  public final void notifyPriceChange(final App app, final @ArrayRes int titlesRes, final @ArrayRes int descriptionRes) {
    String[] messageTitles = context.getResources().getStringArray(titlesRes);
    String[] messageDescription = context.getResources().getStringArray(descriptionRes);

    // Every call to createRandom makes a new generator, so each choice here is drawn
    // independently.
    if (createRandom().nextBoolean()) {
      String titleStr = messageTitles[createRandom().nextInt(messageTitles.length)];
      String descriptionStr = messageDescription[createRandom().nextInt(messageDescription.length)];
      loadIconAndNotify(app, String.format(Locale.US, titleStr,
          app.getName(), app.getPrice().getPriceDifference(), app.getPrice().getTimeDifference()),
          String.format(Locale.US, descriptionStr,
              app.getName(), app.getPrice().getPriceDifference(), app.getPrice().getTimeDifference()));
    } else {
      String titleStr = messageTitles[createRandom().nextInt(messageTitles.length)];
      loadIconAndNotify(app, String.format(Locale.US, titleStr,
          app.getName(), app.getPrice().getPriceDifference(), app.getPrice().getTimeDifference()),
          app.getStore().getShortDescription());
    }
  }

  /** This method will load the app icon and send a notification */
  public final void loadIconAndNotify(App app, String title, String description) {
    if (!TextUtils.isEmpty(app.getStore().getIcon())) {
      Ion.with(context).load("GET", app.getStore().getIcon()).asBitmap()
          .setCallback((error, result) -> showNotification(app, result, title, description));
    } else {
      // Without an icon URL, the app's own bundled icon is used, and the notification is shown at
      // once.
      Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
      showNotification(app, icon, title, description);
    }
  }

  /** show a notification */
  public final void showNotification(@Nullable App app, Bitmap icon, String title, String description) {
    // When notifications are not allowed, the work still counts as a success.
    if (!Utils.canNotify(context)) {
      resultFuture.set(ListenableWorker.Result.success());
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel whose id already exists does not reset the settings the user chose for
      // it.
      NotificationChannel notificationChannel = new NotificationChannel
          ("com.fenveza.paidappsfree.Constants.NOTIFICATION_CHANNEL", "Reminder", NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.enableVibration(true);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
        "com.fenveza.paidappsfree.Constants.NOTIFICATION_CHANNEL");
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
    builder.setSmallIcon(R.drawable.ic_attach_money_white_24dp);
    builder.setLargeIcon(icon);
    builder.setColor(context.getResources().getColor(R.color.colorAccent));
    builder.setAutoCancel(true);
    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
    // Priority, sound, lights and vibration set here apply below Android O. From Android O on, the
    // channel's settings govern them.
    builder.setPriority(Notification.PRIORITY_HIGH);
    builder.setLights(Color.RED, 1000, 1000);
    builder.setVibrate(new long[]{0, 150, 100, 150});
    // Title and text pass through Html.fromHtml, so markup in the resource strings is rendered.
    builder.setContentTitle(Html.fromHtml(title));
    builder.setContentText(Html.fromHtml(description));

    Intent intent;

    // A notification for an app opens that app's entry. Without an app or a package name, it opens
    // HomeActivity as a new task.
    if (app != null && app.getPackageName() != null) {
      intent = Utils.createAppIntent(context, app);
    } else {
      intent = new Intent(context, HomeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // The request code is the notification's id, so each notification keeps its own PendingIntent
    // (intents to the details compare equal whatever their extras) and opens its own app.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, (title + description).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);

    // Tagged with this package name and keyed by the text's hash, so a second notification with
    // the same title and description replaces the first.
    notificationManager.notify(context.getPackageName(), (title + description).hashCode(), builder.build());

    // Set right after posting the first notification. Later notifications from the same run still
    // appear, but their set calls have no effect.
    resultFuture.set(ListenableWorker.Result.success());

    Bundle params = new Bundle();
    params.putString("content_type", "watch_list");
    // Counts each notification shown, under the "watch_list" content type.
    FreePaidAppsApp.getFirebaseAnalytics().logEvent("notification", params);
  }

  public final Random createRandom() {
    // Each call returns a new generator seeded from the nanosecond clock.
    return new Random(System.nanoTime());
  }

}
