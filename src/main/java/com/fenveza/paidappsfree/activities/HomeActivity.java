package com.fenveza.paidappsfree.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.view.NoErrorLinearManager;

import java.util.ArrayList;

import unnamed.AppLoader;
import unnamed.PaidAppAdapter;
import unnamed.Utils;

/**
 * The deals list: pages of apps from the cache, then the feed, with a "fetch more" row while
 * pages come.
 */
public class HomeActivity extends AppCompatActivity implements AppLoader.AppListCallback, PaidAppAdapter.Listener {

    final ArrayList<App> apps = new ArrayList<>();
    PaidAppAdapter adapter;
    TextView errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        errorText = findViewById(R.id.home_error);
        RecyclerView recyclerView = findViewById(R.id.home_apps);
        recyclerView.setLayoutManager(new NoErrorLinearManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new PaidAppAdapter(this, apps);
        adapter.clickListener = this;
        recyclerView.setAdapter(adapter);

        AppLoader.fetchApps(this, 0, this);
    }

    @Override
    public void onApps(ArrayList<App> page) {
        runOnUiThread(() -> {
            // The cache and then the feed may both answer for one offset: an app already listed
            // is replaced, not repeated.
            for (App app : page) {
                int index = indexOf(app.getPackageName());
                if (index >= 0)
                    apps.set(index, app);
                else
                    apps.add(app);
            }
            adapter.loadingMore = false;
            adapter.showFetchMore = true;
            errorText.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        });
    }

    private int indexOf(String packageName) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getPackageName().equals(packageName))
                return i;
        }
        return -1;
    }

    /**
     * -4: no more pages, so the fetch-more row goes. -1 (network) and -3 (no apps) show the error
     * text while the list is empty.
     */
    @Override
    public void onError(int error) {
        runOnUiThread(() -> {
            adapter.loadingMore = false;
            if (error == -4) {
                adapter.showFetchMore = false;
            } else if (apps.isEmpty()) {
                errorText.setText(error == -1 ? R.string.home_error_network : R.string.home_error_no_apps);
                errorText.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onItemClick(int index) {
        startActivity(Utils.createAppIntent(this, apps.get(index)));
    }

    @Override
    public void onLoadMore() {
        adapter.loadingMore = true;
        adapter.notifyDataSetChanged();
        AppLoader.fetchApps(this, apps.size(), this);
    }
}
