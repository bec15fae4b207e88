/*
 * Lists the user's watched apps in a RecyclerView, with an empty-state view when there are none.
 * onCreate wires the adapter to the watchedApps list and hides both views until data arrives. Each
 * onResume loads a banner and asks WatchlistRepository for the watchlist, passing the activity as
 * its Callback. onLoaded then refills that same list and picks which view to show. A tap on a row
 * goes through openApp to an app intent.
 */
package com.fenveza.paidappsfree.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.WatchedApp;
import com.fenveza.paidappsfree.view.NoErrorLinearManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.Utils;
import unnamed.WatchlistAdapter;
import unnamed.WatchlistRepository;

public class WatchlistActivity extends AppCompatActivity implements WatchlistRepository.Callback {

    public RecyclerView recyclerView;
    public ViewGroup emptyView;
    /**
     * After onCreate the shown code never assigns a new list here; onLoaded only clears and
     * refills this one.
     */
    public ArrayList<WatchedApp> watchedApps;
    public WatchlistAdapter adapter;

    /**
     * A position outside the list does nothing, so with 3 items a tap reported at position 3
     * starts no activity.
     */
    public void openApp(View view, int position) {
        if (position < 0 || position >= watchedApps.size()) {
            return;
        }
        startActivity(Utils.createAppIntent(this, watchedApps.get(position).getApp()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FreePaidAppsApp.setupActivity(this);
        Utils.applyTheme(this);

        setContentView(R.layout.activity_watchlist);

        emptyView = findViewById(R.id.watchlist_no_apps);
        recyclerView = findViewById(R.id.apps_watchlist);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new NoErrorLinearManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);
        watchedApps = new ArrayList<>();
        adapter = new WatchlistAdapter(watchedApps);
        // The adapter calls back with the tapped view and its position.
        adapter.listener = this::openApp;
        recyclerView.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        // Both views stay hidden until the first onLoaded, so neither an empty message nor an
        // empty list flashes before the fetch returns.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner is requested again on every resume, into the holder view from the layout.
        FreePaidAppsApp.getAdConfig(this).loadBanner("ca-app-pub-0000000000000000/0000000000", AdSize.SMART_BANNER, findViewById(R.id.watchlist_adview_holder));

        // The fetch runs off the UI thread; each resume starts its own thread, which ends once the
        // fetch is done.
        HandlerThread handlerThread = new HandlerThread("fetchApps");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(() -> WatchlistRepository.getInstance(this).fetchWatchlist(this));
        handlerThread.quitSafely();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item counts as handled; only home closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }


    @Override
    public void onLoaded(List<WatchedApp> watchlist) {
        // The adapter reads the list on the UI thread, so it is refilled there too.
        this.runOnUiThread(() -> {
            watchedApps.clear();
            watchedApps.addAll(watchlist);
            // Exactly one of the two views is visible after each load.
            if (watchedApps.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // The whole list was swapped, so a full refresh is used rather than per-item
            // notifications.
            adapter.notifyDataSetChanged();
        });


    }
}
