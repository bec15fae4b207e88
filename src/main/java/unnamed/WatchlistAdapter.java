/*
 * Binds a list of watched apps to rows inflated from the home list's item layout, showing each
 * app's name and its developer's name. The list is held by reference, so the owner changes it and
 * must notify the adapter. Row clicks go to the optional listener with the holder's current
 * adapter position.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.datatypes.App;
import com.fenveza.paidappsfree.datatypes.WatchedApp;

import java.util.ArrayList;

/**
 * Shows the watched apps in the list's app rows: name and developer.
 */
public final class WatchlistAdapter extends RecyclerView.Adapter<WatchlistAdapter.ViewHolder>
{
    private final ArrayList<WatchedApp> watchedApps;
    public Listener listener;

    public interface Listener
    {
        void onClick(View view, int position);
    }

    public WatchlistAdapter(ArrayList<WatchedApp> watchedApps)
    {
        this.watchedApps = watchedApps;
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // The row layout is shared with the deals list, so the ids below must stay in
        // paid_app_item.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.paid_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        App app = watchedApps.get(position).getApp();
        holder.title.setText(app.getName());
        holder.developer.setText(app.getDeveloper().getName());
    }

    @Override
    public int getItemCount()
    {
        return watchedApps.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView developer;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.paid_app_title);
            developer = itemView.findViewById(R.id.paid_app_developer);
            itemView.setOnClickListener(v -> {
                // With no listener set, clicks are ignored. The position is read at click time, so
                // it follows moves; it can be NO_POSITION for a row that is being removed.
                if(listener != null)
                    listener.onClick(v, getAdapterPosition());
            });
        }
    }
}
