/*
 * Shows the full details page for one store app and keeps its sale label current while the screen
 * is visible. The app comes either as a serialized App in the launching intent, which is rendered
 * at once, or as a package id in a view URI, which AppLoader fetches and hands back through
 * onAppLoaded or onError. Four sibling views (loading, main, error, not free) act as page states,
 * and each routine that changes state shows one of them and hides the other three. onCreate builds
 * the handler and refresh runnable, onResume starts a loop that redraws the sale label, and
 * onPause stops it. Back presses close the full-screen screenshot gallery before they leave the
 * screen.
 */
package com.fenveza.paidappsfree.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.spyhunter99.supertooltips.ToolTip;
import com.spyhunter99.supertooltips.ToolTipManager;
import com.squareup.picasso.Picasso;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.view.HackyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.ithebk.barchart.BarChart;
import me.ithebk.barchart.BarChartModel;

import unnamed.AdAction;
import unnamed.AdConfig;
import unnamed.AdManager;
import unnamed.AppLoader;
import unnamed.Logger;
import unnamed.RewardCallback;
import unnamed.StoreUtils;

/**
 * Implements AppLoader.AppCallback so that AppLoader.load(this, id, this) in loadFromIntent
 * reports back to onAppLoaded or onError on this same instance.
 */
public class AppDetailsActivity extends AppCompatActivity implements AppLoader.AppCallback {

    /**
     * True while the screenshot pager covers the page. A thumbnail click sets it and onBackPressed
     * clears it, and onBackPressed uses it to choose between closing the gallery and leaving the
     * activity.
     */
    boolean showingGallery;

    /**
     * Parent of the detail content. It is hidden while the screenshot pager is open and shown
     * again on back.
     */
    ViewGroup contentView;
    /**
     * First of the four page-state views (loading, main, error, not free). The code toggles them
     * as a set so only one shows at a time.
     */
    ViewGroup loadingView;
    ViewGroup mainView;
    ViewGroup errorView;
    ViewGroup notFreeView;
    private ImageView coverImage;
    private ImageView iconImage;
    private TextView nameText;
    private TextView developerText;
    /**
     * Colored label whose visibility, background and text the refresh runnable rewrites on every
     * tick.
     */
    private ViewGroup saleEndView;
    private TextView saleEndMessage;
    /**
     * Shown in red when the app's minimum OS is above the device SDK level, or in yellow when that
     * minimum is 0. Its message text comes from the layout.
     */
    private ViewGroup notCompatibleView;
    private TextView notCompatibleMessage;
    private TextView installsText;
    private TextView ratingText;
    private TextView ratingCountText;
    private TextView sizeText;
    private Button downloadButton;
    private Button addWatchlistButton;
    private TextView miniDescriptionText;
    private ViewGroup screenshotsContainer;
    /**
     * Full-screen pager for zoomable screenshots. It gets a fresh adapter on each thumbnail click.
     */
    HackyViewPager screenshotsPager;
    private TextView descriptionText;
    private TextView ratingTextView;
    private TextView ratingCountTextView;
    /**
     * Filled by populateRatingHistogram with one bar per star level, from five down to one.
     */
    private BarChart ratingHistogram;
    private TextView contentRatingNameText;
    private ImageView contentRatingLogo;
    /**
     * Visible only when the content rating has a warning. onAppLoaded hides it again before each
     * render so an earlier app's warning does not linger.
     */
    private TextView contentRatingWarningText;
    private TextView contentRatingDescriptionText;

    /**
     * Main-thread handler that reposts refreshRunnable. Both are created at the end of onCreate,
     * so onResume and onPause can rely on them existing.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * The app on display, set from the intent extra in onCreate or by onAppLoaded. Click
     * listeners, the refresh loop and the histogram read this field when they run, so a later load
     * is picked up by listeners that were set earlier.
     */
    App app;

    /**
     * Binds all views and starts in the loading state, then takes one of three paths from the
     * launching intent. A serialized App extra is rendered at once, a VIEW action is loaded by
     * package id, and anything else shows the error view. The sale-label loop is only built here;
     * onResume starts it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_details);


        // Views are looked up once here and kept in fields, which every later routine reads.
        contentView = findViewById(R.id.app_detail_content);

        loadingView = findViewById(R.id.app_detail_loading_view);
        mainView = findViewById(R.id.app_detail_main_view);
        errorView = findViewById(R.id.app_detail_error_view);
        notFreeView = findViewById(R.id.app_detail_not_free_view);
        coverImage = findViewById(R.id.app_detail_cover);
        iconImage = findViewById(R.id.app_detail_icon);
        nameText = findViewById(R.id.app_detail_name);
        developerText = findViewById(R.id.app_detail_developer);
        saleEndView = findViewById(R.id.app_detail_sale_end);
        saleEndMessage = findViewById(R.id.app_detail_sale_end_message);
        notCompatibleView = findViewById(R.id.app_detail_not_compatible);
        notCompatibleMessage = findViewById(R.id.app_detail_not_compatible_message);
        installsText = findViewById(R.id.app_detail_bar_installs);
        ratingText = findViewById(R.id.app_detail_bar_rating);
        ratingCountText = findViewById(R.id.app_detail_bar_rating_count);
        sizeText = findViewById(R.id.app_detail_bar_size);
        downloadButton = findViewById(R.id.app_detail_download);
        addWatchlistButton = findViewById(R.id.app_detail_add_watchlist);
        miniDescriptionText = findViewById(R.id.app_detail_mini_description);
        screenshotsContainer = findViewById(R.id.app_detail_screenshots);
        screenshotsPager = findViewById(R.id.app_detail_screenshots_view_pager);
        descriptionText = findViewById(R.id.app_detail_description);
        ratingTextView = findViewById(R.id.app_detail_rating);
        ratingCountTextView = findViewById(R.id.app_detail_rating_count);
        ratingHistogram = findViewById(R.id.app_detial_rating_histogram);
        contentRatingNameText = findViewById(R.id.app_detail_content_rating_name);
        contentRatingLogo = findViewById(R.id.app_detail_content_rating_logo);
        contentRatingWarningText = findViewById(R.id.app_detail_content_rating_warning);
        contentRatingDescriptionText = findViewById(R.id.app_detail_content_rating_description);


        // Loading is the starting state. It stays visible until a render, the error view or the
        // not-free view replaces it.
        loadingView.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        notFreeView.setVisibility(View.GONE);

        Intent intent = getIntent();
        // An App passed directly in the intent skips AppLoader entirely.
        if (intent.hasExtra("com.fenveza.paidappsfree.Constants.EXTRA")) {
            app = (App) intent.getSerializableExtra("com.fenveza.paidappsfree.Constants.EXTRA");
            // onCreate runs on the main thread, so runOnUiThread runs this block immediately
            // rather than posting it, and the page is filled before onCreate returns. The block
            // performs the rendering steps of onAppLoaded. onAppLoaded additionally resets the
            // labels and screenshots left by an earlier app, and this first render has none.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requests a garbage collection before the page's bitmaps are decoded and
                    // loaded.
                    System.gc();

                    loadingView.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    notFreeView.setVisibility(View.GONE);

                    // A minimum OS above the device's SDK level gets the red style, a minimum of
                    // exactly 0 gets the yellow style, and any other value leaves the label as the
                    // layout set it. For example, on SDK 28 a minimum of 30 is red and a minimum
                    // of 21 leaves the label alone.
                    if (app.getMinimumOS() > Build.VERSION.SDK_INT) {
                        notCompatibleView.setVisibility(View.VISIBLE);
                        notCompatibleView.setBackgroundColor(getResources().getColor(R.color.color_red_label));
                        notCompatibleMessage.setTextColor(getResources().getColor(R.color.color_red_label_text));
                    } else if (app.getMinimumOS() == 0) {
                        notCompatibleView.setVisibility(View.VISIBLE);
                        notCompatibleView.setBackgroundColor(getResources().getColor(R.color.color_yellow_label));
                        notCompatibleMessage.setTextColor(getResources().getColor(R.color.color_yellow_label_text));
                    }
                    // The store object chooses the cover and icon URLs for the current screen
                    // width. A null URL skips the load and leaves the ImageView unchanged. The
                    // icon also falls back to its placeholder when the load fails.
                    String coverUrl = app.getStore().getCover(FreePaidAppsApp.getScreenWidth());
                    if (coverUrl != null) {
                        Picasso.get().load(coverUrl).tag("P1C4550_5H0T_T4G").into(coverImage);
                    }
                    String iconUrl = app.getStore().getIcon(FreePaidAppsApp.getScreenWidth());
                    if (iconUrl != null) {
                        Picasso.get().load(iconUrl).tag("P1C4550_5H0T_T4G")
                                .placeholder(R.drawable.icon_placeholder)
                                .error(R.drawable.icon_placeholder)
                                .into(iconImage);
                    }
                    nameText.setText(app.getName());

                    developerText.setText(app.getDeveloper().getName());

                    // The summary bar shows preformatted strings from the store and rating
                    // objects; no formatting happens here.
                    installsText.setText(app.getStore().getInstallsText());
                    ratingText.setText(app.getStore().getRating().getRatingText());
                    ratingCountText.setText(app.getStore().getRating().getRatingCountText());
                    sizeText.setText(app.getSize());

                    // Html.fromHtml renders the short description's markup as styled text instead
                    // of showing raw tags.
                    miniDescriptionText.setText(Html.fromHtml(app.getStore().getShortDescription()));

                    // Every press leads to the store page for the app's package. The callback
                    // opens it both when a rewarded video completes and when it is closed early.
                    // When no video can be shown, the closed callback is called directly, so the
                    // store opens without an ad.
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdConfig adConfig = FreePaidAppsApp.getAdConfig(AppDetailsActivity.this);
                            RewardCallback rewardCallback = new RewardCallback() {
                                @Override
                                public void onRewardCompleted() {
                                    StoreUtils.openStore(AppDetailsActivity.this, app.getPackageName(), true);
                                }

                                @Override
                                public void onRewardClosed() {
                                    StoreUtils.openStore(AppDetailsActivity.this, app.getPackageName(), true);
                                }
                            };

                            // Show the rewarded video if one is ready, otherwise go on right away
                            AdManager adManager = adConfig.adController;
                            // The callback is put on the ad manager before the check, since the
                            // fallback below reads it back from there.
                            adManager.rewardCallback = rewardCallback;
                            // All three conditions must hold to show a video: an ad object exists,
                            // it has finished loading, and the manager allows another rewarded
                            // video. The show time is recorded on the manager just before showing,
                            // and the early return skips the direct fallback.
                            if (adManager.rewardedVideoAd != null && adManager.rewardedVideoAd.isLoaded() && adManager.canShowRewardedVideo()) {
                                Logger.log("Ads_AdmobManager", "showRewardedVideo: Success");
                                adManager.lastRewardedVideoTime = System.currentTimeMillis();
                                adManager.rewardedVideoAd.show();
                                return;
                            }
                            // Reached only when no video is shown. The field was assigned just
                            // above, so this call opens the store at once.
                            if (adManager.rewardCallback != null) {
                                adManager.rewardCallback.onRewardClosed();
                            }
                            Logger.log("Ads_AdmobManager", "showRewardedVideo: FAILED");
                        }
                    });
                    // The watchlist button only shows a tooltip anchored to the pressed button and
                    // closes it 1600 ms later. Nothing is stored.
                    addWatchlistButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ToolTipManager toolTipManager=new ToolTipManager(AppDetailsActivity.this);
                            final ToolTip toolTip=new ToolTip()
                                    .withText("Coming Soon...")
                                    .withColor(Color.parseColor("#5290C3"))
                                    .withTextColor(Color.WHITE)
                                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                                            .withPosition(ToolTip.Position.CENTER)
                                            .withShadow();
                                            toolTipManager.showToolTip(toolTip, v);

                                            // new Handler() binds to the looper of the current
                                            // thread, which is the main thread inside a click
                                            // handler. The delayed close targets the
                                            // ToolTipManager created for this press.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toolTipManager.closeActiveTooltip();
                                                }
                                            },1600);
                        }
                    });


                    // Thumbnails are 200 dp tall, converted to pixels for this display. The
                    // placeholder is scaled to that height and keeps its aspect ratio. A 300x600
                    // px image at density 2.0 gives a height of 400 px, a ratio of 400/600 and a
                    // width of 200 px.
                    float targetScreenshotHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics());
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot_placeholder);
                    float ratio = targetScreenshotHeight / bitmap.getHeight();
                    float targetScreenshotWidth = bitmap.getWidth() * ratio;
                    BitmapDrawable placeholderDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) targetScreenshotWidth, (int) targetScreenshotHeight, true));
                    // The decoded original is recycled once the scaled bitmap has been built from
                    // it.
                    bitmap.recycle();

                    // Adds one thumbnail per screenshot URL, in list order. An empty list adds
                    // none, and the gallery then cannot be opened.
                    for (int i = 0; i < app.getStore().getScreenshots().size(); i++) {
                        // Copied into a final local so that each click listener keeps its own
                        // position.
                        final int index = i;
                        String screenshotUrl = app.getStore().getScreenshots().get(i);
                        // Appends an '=h' suffix with the thumbnail height rounded to whole
                        // pixels. A 400 px height turns url into url=h400-rj-v1.
                        String url = String.format(Locale.US, "%s=h%.0f-rj-v1", screenshotUrl, targetScreenshotHeight);

                        // Inflated without a parent, then added to the container below before its
                        // image load starts.
                        ImageView imageView = (ImageView) View.inflate(AppDetailsActivity.this, R.layout.app_detail_screenshot_item, null);
                        // Opening the gallery hides the page content, gives the pager a new
                        // adapter over the full screenshot list and jumps to the tapped index.
                        // Tapping the third thumbnail opens the gallery at page 2.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                contentView.setVisibility(View.GONE);
                                screenshotsPager.setVisibility(View.VISIBLE);

                                ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(app.getStore().getScreenshots());
                                screenshotsPager.setAdapter(adapter);
                                screenshotsPager.setCurrentItem(index);

                                showingGallery = true;
                            }
                        });
                        screenshotsContainer.addView(imageView);

                        // While the image loads, and if it fails, the thumbnail shows the scaled
                        // placeholder. The request carries the shared tag that onDestroy cancels.
                        if (!TextUtils.isEmpty(url)) {
                            Picasso.get().load(url).tag("P1C4550_5H0T_T4G")
                                    .placeholder(placeholderDrawable)
                                    .error(placeholderDrawable)
                                    .into(imageView);
                        }
                    }

                    // The long description also goes through Html.fromHtml, so its markup shows as
                    // formatting.
                    descriptionText.setText(Html.fromHtml(app.getStore().getOriginalLongDescription()));

                    // The ratings section repeats the rating and count from the same rating object
                    // the summary bar uses.
                    ratingTextView.setText(app.getStore().getRating().getRatingText());
                    ratingCountTextView.setText(app.getStore().getRating().getRatingCountText());

                    // populateRatingHistogram reads the app field, which is already set when this
                    // runs.
                    populateRatingHistogram();

                    // The logo loads only for a non-empty URL. The warning and description views
                    // become visible only when they have text, so an empty value keeps their
                    // earlier visibility.
                    contentRatingNameText.setText(app.getContentRating().getName());
                    if (!TextUtils.isEmpty(app.getContentRating().getLogo())) {
                        Picasso.get().load(app.getContentRating().getLogo()).tag("P1C4550_5H0T_T4G").into(contentRatingLogo);
                    }
                    if (!TextUtils.isEmpty(app.getContentRating().getWarning())) {
                        contentRatingWarningText.setVisibility(View.VISIBLE);
                        contentRatingWarningText.setText(app.getContentRating().getWarning());
                    }
                    if (!TextUtils.isEmpty(app.getContentRating().getDescription())) {
                        contentRatingDescriptionText.setVisibility(View.VISIBLE);
                        contentRatingDescriptionText.setText(app.getContentRating().getDescription());
                    }

                    // The same five item fields go to a Product for a Google Analytics screen-view
                    // impression and to a Firebase view_item event: developer as brand, category,
                    // package as id, name, and real price.
                    if (app != null) {
                        final Product product = new Product();

                        product.setBrand(app.getDeveloper().getName())
                                .setCategory(app.getStore().getCategory())
                                .setId(app.getPackageName())
                                .setName(app.getName())
                                .setPrice(app.getPrice().getRealPrice());

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_BRAND, app.getDeveloper().getName());
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, app.getStore().getCategory());
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, app.getPackageName());
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, app.getName());
                        params.putDouble(FirebaseAnalytics.Param.PRICE, app.getPrice().getRealPrice());
                        FreePaidAppsApp.getFirebaseAnalytics()
                                .logEvent("view_item", params);
                        // Set screen name.
                        FreePaidAppsApp.getTracker(AppDetailsActivity.this).setScreenName(AppDetailsActivity.this.getClass().getSimpleName());
                        // The screen name is set on the tracker just before this send, so the hit
                        // is recorded under the simple class name AppDetailsActivity.
                        FreePaidAppsApp.getTracker(AppDetailsActivity.this).send(new HitBuilders.ScreenViewBuilder()
                                .addImpression(product, null)
                                .build());
                    }
                }
            });
        } else if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            // A VIEW intent without the extra is resolved by package id from its URI.
            loadFromIntent(intent);
        } else {
            // With no usable input, the error view is shown and no loading happens.
            showErrorState();
        }

        // Built last in onCreate. onResume runs it the first time, and it then keeps itself going
        // by reposting until onPause removes it.
        handler = new Handler();
        // Refreshes the sale label every 900 ms
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Hidden at the start of each tick, so any case below that shows nothing leaves
                // the label hidden rather than keeping the previous tick's text.
                saleEndView.setVisibility(View.GONE);
                // Nothing is shown until an app with a price exists, which covers the time while a
                // VIEW intent is still loading.
                if (app != null && app.getPrice() != null) {
                    // For an expired price, a recorded sale end means the promotion ran out (red).
                    // With no sale end and a zero price difference, the label says free when real
                    // plus discount price is 0 (green), and otherwise says not on sale (yellow).
                    // An expired price with no sale end and a nonzero difference leaves the label
                    // hidden.
                    if (app.getPrice().isExpired()) {
                        if (app.getPrice().getSaleEnd() != null) {
                            saleEndView.setVisibility(View.VISIBLE);
                            saleEndView.setBackgroundColor(getResources().getColor(R.color.color_red_label));
                            saleEndMessage.setText("Promotion expired");
                            saleEndMessage.setTextColor(getResources().getColor(R.color.color_red_label_text));
                        } else if (app.getPrice().getPriceDifference() == 0) {
                            if ((app.getPrice().getRealPrice() + app.getPrice().getDiscountPrice()) == 0) {
                                saleEndView.setVisibility(View.VISIBLE);
                                saleEndView.setBackgroundColor(getResources().getColor(R.color.color_green_label));
                                saleEndMessage.setText("This app is free");
                                saleEndMessage.setTextColor(getResources().getColor(R.color.color_green_label_text));
                            } else {
                                saleEndView.setVisibility(View.VISIBLE);
                                saleEndView.setBackgroundColor(getResources().getColor(R.color.color_yellow_label));
                                saleEndMessage.setText("This app is not on sale");
                                saleEndMessage.setTextColor(getResources().getColor(R.color.color_yellow_label_text));
                            }
                        }
                    } else {
                        // Active sale: the milliseconds left until the sale end are split into
                        // units from largest to smallest.
                        long timeDifferenceMS = app.getPrice().getSaleEnd().getTime() - System.currentTimeMillis();

                        saleEndView.setVisibility(View.VISIBLE);
                        saleEndView.setBackgroundColor(getResources().getColor(R.color.color_blue_label));

                        // Each unit's share is subtracted before the next, smaller unit is taken,
                        // so the parts add up to the remaining time.
                        TimeUnit[] hierarchy = new TimeUnit[]{TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS};

                        ArrayList<String> parts = new ArrayList<String>();
                        for (TimeUnit h : hierarchy) {
                            String saleText;
                            String unitName = h.toString();
                            // Turns the enum name into a singular label. DAYS becomes "D" plus
                            // "ay", giving Day, because the last character is dropped.
                            unitName = unitName.substring(0, 1).toUpperCase() + unitName.substring(1, unitName.length() - 1).toLowerCase();

                            // convert truncates toward zero, so 90 minutes left gives 0 days, then
                            // 1 hour, then 30 minutes.
                            long difference = h.convert(timeDifferenceMS, TimeUnit.MILLISECONDS);

                            // Zero and negative units are skipped, and a plural s is added only
                            // above 1. Tracing 90,061,000 ms gives "1 Day 1 Hour 1 Minute 1
                            // Second", and 2 days plus 5 seconds gives "2 Days 5 Seconds". Once
                            // the sale end has passed, every unit fails this test and the label is
                            // empty.
                            if (difference > 0) {
                                long passFromThis = TimeUnit.MILLISECONDS.convert(difference, h);

                                saleText = String.format(Locale.US, "%d %s%s", difference, unitName, (difference > 1) ? "s" : "");
                                parts.add(saleText);

                                timeDifferenceMS -= passFromThis;
                            }
                        }

                        saleEndMessage.setText(TextUtils.join(" ", parts));
                        saleEndMessage.setTextColor(getResources().getColor(R.color.color_blue_label_text));
                    }
                }
                // Reposting at the end of each run keeps the loop alive. onPause's removeCallbacks
                // drops the pending post.
                handler.postDelayed(this, 900L);
            }
        };
    }

    /**
     * Reads the package id from the id query parameter of the intent's URI and starts an AppLoader
     * request with this activity as the callback. For example, a URI ending in
     * ?id=com.example.game loads com.example.game. A missing URI, a missing parameter or an empty
     * value shows the error view, and no request is made.
     */
    private void loadFromIntent(Intent intent) {
        Uri uri = intent.getData();
        String appPackageName = null;
        if (uri != null) {
            appPackageName = uri.getQueryParameter("id");
        }

        if (!TextUtils.isEmpty(appPackageName)) {
            AppLoader.load(this, appPackageName, this);
        } else {
            showErrorState();
        }
    }

    /**
     * A null result is handled like a failure. Otherwise the app field is replaced before the UI
     * block runs, and the block goes through runOnUiThread so the callback can arrive on any
     * thread. onNewIntent can load a second app into the same screen, so this path first clears
     * the labels, screenshots and histogram bars that an earlier app set.
     */
    @Override
    public void onAppLoaded(App loadedApp) {
        if (loadedApp == null) {
            showErrorState();
            return;
        }

        this.app = loadedApp;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.gc();

                loadingView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                notFreeView.setVisibility(View.GONE);
                // Labels that a previous app showed start hidden again, as in the layout.
                notCompatibleView.setVisibility(View.GONE);
                contentRatingWarningText.setVisibility(View.GONE);
                contentRatingDescriptionText.setVisibility(View.GONE);

                // Uses the same compatibility rule as the extra path. Because of the reset above,
                // the case with no label ends up hidden here.
                if (app.getMinimumOS() > Build.VERSION.SDK_INT) {
                    notCompatibleView.setVisibility(View.VISIBLE);
                    notCompatibleView.setBackgroundColor(getResources().getColor(R.color.color_red_label));
                    notCompatibleMessage.setTextColor(getResources().getColor(R.color.color_red_label_text));
                } else if (app.getMinimumOS() == 0) {
                    notCompatibleView.setVisibility(View.VISIBLE);
                    notCompatibleView.setBackgroundColor(getResources().getColor(R.color.color_yellow_label));
                    notCompatibleMessage.setTextColor(getResources().getColor(R.color.color_yellow_label_text));
                }

                // Loads into the same ImageViews, replacing an earlier app's images when a URL
                // exists. A null URL leaves the previous image in place.
                String coverUrl = app.getStore().getCover(FreePaidAppsApp.getScreenWidth());
                if (coverUrl != null) {
                    Picasso.get().load(coverUrl).tag("P1C4550_5H0T_T4G").into(coverImage);
                }
                String iconUrl = app.getStore().getIcon(FreePaidAppsApp.getScreenWidth());
                if (iconUrl != null) {
                    Picasso.get().load(iconUrl).tag("P1C4550_5H0T_T4G")
                            .placeholder(R.drawable.icon_placeholder)
                            .error(R.drawable.icon_placeholder)
                            .into(iconImage);
                }
                nameText.setText(app.getName());

                developerText.setText(app.getDeveloper().getName());

                installsText.setText(app.getStore().getInstallsText());
                ratingText.setText(app.getStore().getRating().getRatingText());
                ratingCountText.setText(app.getStore().getRating().getRatingCountText());
                sizeText.setText(app.getSize());

                miniDescriptionText.setText(Html.fromHtml(app.getStore().getShortDescription()));

                // Same download flow as the extra path. Both reward outcomes and the no-video
                // fallback open the store for the app held in the field at press time.
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdConfig adConfig = FreePaidAppsApp.getAdConfig(AppDetailsActivity.this);
                        RewardCallback rewardCallback = new RewardCallback() {
                            @Override
                            public void onRewardCompleted() {
                                StoreUtils.openStore(AppDetailsActivity.this, app.getPackageName(), true);
                            }

                            @Override
                            public void onRewardClosed() {
                                StoreUtils.openStore(AppDetailsActivity.this, app.getPackageName(), true);
                            }
                        };

                        // Show the rewarded video if one is ready, otherwise go on right away
                        AdManager adManager = adConfig.adController;
                        adManager.rewardCallback = rewardCallback;
                        // A video is shown only if it is loaded and the manager allows it. The
                        // time is recorded on the manager just before show.
                        if (adManager.rewardedVideoAd != null && adManager.rewardedVideoAd.isLoaded() && adManager.canShowRewardedVideo()) {
                            Logger.log("Ads_AdmobManager", "showRewardedVideo: Success");
                            adManager.lastRewardedVideoTime = System.currentTimeMillis();
                            adManager.rewardedVideoAd.show();
                            return;
                        }
                        if (adManager.rewardCallback != null) {
                            adManager.rewardCallback.onRewardClosed();
                        }
                        Logger.log("Ads_AdmobManager", "showRewardedVideo: FAILED");
                    }
                });
                // Placeholder action: a tooltip on the button that closes after 1600 ms.
                addWatchlistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ToolTipManager toolTipManager=new ToolTipManager(AppDetailsActivity.this);
                        final ToolTip toolTip=new ToolTip()
                                .withText("Coming Soon...")
                                .withColor(Color.parseColor("#5290C3"))
                                .withTextColor(Color.WHITE)
                                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                                .withPosition(ToolTip.Position.CENTER)
                                .withShadow();
                        toolTipManager.showToolTip(toolTip, v);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toolTipManager.closeActiveTooltip();
                            }
                        },1600);
                    }
                });


                // Scales the placeholder as on the extra path: 200 dp high, with the width taken
                // from the image's aspect ratio.
                float targetScreenshotHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics());
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot_placeholder);
                float ratio = targetScreenshotHeight / bitmap.getHeight();
                float targetScreenshotWidth = bitmap.getWidth() * ratio;
                BitmapDrawable placeholderDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) targetScreenshotWidth, (int) targetScreenshotHeight, true));
                bitmap.recycle();

                // A new intent can load another app into this screen: its screenshots replace the
                // previous app's.
                screenshotsContainer.removeAllViews();
                // One thumbnail and gallery listener per URL, as on the extra path.
                for (int i = 0; i < app.getStore().getScreenshots().size(); i++) {
                    final int index = i;
                    String screenshotUrl = app.getStore().getScreenshots().get(i);
                    String url = String.format(Locale.US, "%s=h%.0f-rj-v1", screenshotUrl, targetScreenshotHeight);

                    ImageView imageView = (ImageView) View.inflate(AppDetailsActivity.this, R.layout.app_detail_screenshot_item, null);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contentView.setVisibility(View.GONE);
                            screenshotsPager.setVisibility(View.VISIBLE);

                            // The adapter reads the screenshot list of whichever app is shown when
                            // the thumbnail is tapped.
                            ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(app.getStore().getScreenshots());
                            screenshotsPager.setAdapter(adapter);
                            screenshotsPager.setCurrentItem(index);

                            showingGallery = true;
                        }
                    });
                    screenshotsContainer.addView(imageView);

                    if (!TextUtils.isEmpty(url)) {
                        Picasso.get().load(url).tag("P1C4550_5H0T_T4G")
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .into(imageView);
                    }
                }

                descriptionText.setText(Html.fromHtml(app.getStore().getOriginalLongDescription()));

                ratingTextView.setText(app.getStore().getRating().getRatingText());
                ratingCountTextView.setText(app.getStore().getRating().getRatingCountText());

                // populateRatingHistogram clears the previous bars itself before it adds new ones.
                populateRatingHistogram();

                contentRatingNameText.setText(app.getContentRating().getName());
                if (!TextUtils.isEmpty(app.getContentRating().getLogo())) {
                    Picasso.get().load(app.getContentRating().getLogo()).tag("P1C4550_5H0T_T4G").into(contentRatingLogo);
                }
                // The warning and description were hidden above, so an app without them does not
                // keep the previous app's text visible.
                if (!TextUtils.isEmpty(app.getContentRating().getWarning())) {
                    contentRatingWarningText.setVisibility(View.VISIBLE);
                    contentRatingWarningText.setText(app.getContentRating().getWarning());
                }
                if (!TextUtils.isEmpty(app.getContentRating().getDescription())) {
                    contentRatingDescriptionText.setVisibility(View.VISIBLE);
                    contentRatingDescriptionText.setText(app.getContentRating().getDescription());
                }

                // Each successful load logs one view_item event and one screen-view hit, so a URI
                // opened twice in this screen is counted twice.
                if (app != null) {
                    final Product product = new Product();

                    product.setBrand(app.getDeveloper().getName())
                            .setCategory(app.getStore().getCategory())
                            .setId(app.getPackageName())
                            .setName(app.getName())
                            .setPrice(app.getPrice().getRealPrice());

                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_BRAND, app.getDeveloper().getName());
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, app.getStore().getCategory());
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, app.getPackageName());
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, app.getName());
                    params.putDouble(FirebaseAnalytics.Param.PRICE, app.getPrice().getRealPrice());
                    FreePaidAppsApp.getFirebaseAnalytics()
                            .logEvent("view_item", params);
                    // Set screen name.
                    FreePaidAppsApp.getTracker(AppDetailsActivity.this).setScreenName(AppDetailsActivity.this.getClass().getSimpleName());
                    FreePaidAppsApp.getTracker(AppDetailsActivity.this).send(new HitBuilders.ScreenViewBuilder()
                            .addImpression(product, null)
                            .build());
                }
            }
        });
    }

    /**
     * Failure callback from AppLoader. Statuses -1 and -3 show the error view, -2 shows the
     * not-free view on the main thread, and any other value changes nothing, so the loading view
     * stays up.
     */
    @Override
    public void onError(int status) {
        switch (status) {
            case -3:
            case -1:
                showErrorState();
                break;
            case -2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        mainView.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        notFreeView.setVisibility(View.VISIBLE);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the error state through runOnUiThread because it is reached both from onCreate
     * on the main thread and from the AppLoader callbacks.
     */
    private void showErrorState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                mainView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                notFreeView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When this instance is reused for a new intent, only its URI is read. The id query parameter
     * decides the next app, and a missing id shows the error view.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        loadFromIntent(intent);
    }

    /**
     * Starts the refresh loop with an immediate tick, then loads a smart banner into the holder
     * view.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Running the runnable directly draws the label at once instead of waiting for the first
        // delay, and its final postDelayed schedules the next tick.
        refreshRunnable.run();
        Picasso.get().pauseTag("P1C4550_1C0N_T4G");

        ViewGroup adViewHolder = findViewById(R.id.app_detail_adview_holder);
        FreePaidAppsApp.getAdConfig(this).loadBanner("ca-app-pub-0000000000000000/0000000000",AdSize.SMART_BANNER,adViewHolder);
    }

    /**
     * Removing the pending tick stops the label from updating while the screen is not in front,
     * until onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(refreshRunnable);

        Picasso.get().resumeTag("P1C4550_1C0N_T4G");
    }

    /**
     * Draws one bar per star level from 5 down to 1, colored by star index. Entry 0 of the colors
     * array is never read because the loop stops at 1. With no histogram map, the chart is left
     * cleared with only its maximum set.
     */
    private void populateRatingHistogram() {
        // Indexed by star count, so colors[5] colors the five-star bar and colors[1] the one-star
        // bar.
        int[] colors = new int[]{Color.BLACK, Color.parseColor("#FFFF6F31"), Color.parseColor("#FFFF9F02"), Color.parseColor("#FFFFCF02"), Color.parseColor("#FF9ACE6A"), Color.parseColor("#FF57BB8A")};

        HashMap<Integer, Integer> histogram = app.getStore().getRating().getHistogram();

        // Each bar is scaled against the total number of ratings, not against the largest bar. The
        // bars of an app shown before are dropped first.
        ratingHistogram.clearAll();
        // The maximum is the total rating count. With 200 ratings, 120 of them five-star, the
        // five-star bar gets the value 120 against a maximum of 200.
        ratingHistogram.setBarMaxValue(app.getStore().getRating().getRatingCount());
        // Bars are added five stars first.
        for (int i = 5; i > 0; i--) {
            if (histogram != null) {
                BarChartModel model = new BarChartModel();
                model.setBarValue(histogram.get(i));
                model.setBarColor(colors[i]);

                ratingHistogram.addBar(model);
            }
        }
    }

    /**
     * The toolbar's home button closes the screen with a plain finish, without the back-press ad
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
         finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes an open gallery and stays on the page. Only with no gallery open does it
     * report a back press to the ad config and then leave.
     */
    @Override
    public void onBackPressed() {
        if (showingGallery) {
            showingGallery = false;

            contentView.setVisibility(View.VISIBLE);
            screenshotsPager.setVisibility(View.GONE);
        } else {
            FreePaidAppsApp.getAdConfig(this).handleAction(AdAction.BACK_PRESSED);
            super.onBackPressed();
        }
    }

    /**
     * Cancels every pending request with the shared image tag, which covers the cover, icon,
     * thumbnails, content-rating logo and gallery pages, so none of them completes into this
     * destroyed screen's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Picasso.get().cancelTag("P1C4550_5H0T_T4G");
    }

    /**
     * Gallery adapter with one zoomable page per screenshot URL, using each page's view as its
     * key. Being static, it holds no reference to the activity and gets the URL list only through
     * its constructor.
     */
    static final class ScreenshotPagerAdapter extends PagerAdapter {

        private ArrayList<String> screenshotUrls;

        ScreenshotPagerAdapter(ArrayList<String> screenshotUrls) {
            this.screenshotUrls = screenshotUrls;
        }

        @Override
        public int getCount() {
            return screenshotUrls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view as its key, so an identity check is enough
            // here.
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages leaving the pager's retained range are removed. instantiateItem rebuilds and
            // reloads a page if the user swipes back to it.
            container.removeView((View) object);
        }

        /**
         * Builds one gallery page: inflates it, sets zoom levels of 1x, 2x and 5x, and loads the
         * image with an '=s0' suffix in place of the thumbnail's height suffix.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ViewGroup viewGroup = (ViewGroup) View.inflate(container.getContext(), R.layout.app_detail_screenshot_gallery_item, null);
            PhotoView photoView = viewGroup.findViewById(R.id.app_detail_screenshots_gallery_item);
            photoView.setScaleLevels(1f, 2f, 5f);

            // Page i shows screenshot i, so setCurrentItem(index) on open lands on the tapped
            // thumbnail's image.
            String imageUrl = String.format(Locale.US, "%s=s0-rj-v1", screenshotUrls.get(position));

            Picasso.get().load(imageUrl).tag("P1C4550_5H0T_T4G").into(photoView);

            // Added with MATCH_PARENT width and height because the inflate had no parent to supply
            // layout params.
            container.addView(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The returned view is the key that the pager later passes to isViewFromObject and
            // destroyItem.
            return viewGroup;
        }
    }
}
