/*
 * Binds a list of apps to RecyclerView rows that show icon, name, developer, rating, installs and
 * prices, plus an optional last row that holds either a fetch-more button or a progress bar. The
 * list is kept by reference, so changes to it or to the two public flags show up only once the
 * adapter is notified, when getItemCount and getItemViewType are read again. Row clicks and button
 * clicks go to the public listener, which may be null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.fenveza.paidappsfree.R;
import com.fenveza.paidappsfree.components.FreePaidAppsApp;
import com.fenveza.paidappsfree.datatypes.App;

import java.util.ArrayList;
import java.util.Locale;

public final class PaidAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * App rows use view type 1 and the footer uses 0; getItemViewType produces only these two.
     */
    private final int viewTypeApp = 1;
    private final int viewTypeFetchMore = 0;
    /**
     * When true, one footer row is added after the apps.
     */
    public boolean showFetchMore = false;
    /**
     * Picks what the footer shows: the progress bar while true, the fetch-more button otherwise.
     */
    public boolean loadingMore = false;
    private ArrayList<App> apps;
    private Context context;
    public Listener clickListener;
    private int iconWidth;
    
    public PaidAppAdapter(Context context, ArrayList<App> apps)
    {
        this.apps = apps;
        this.context = context;
    }

    public interface Listener
    {
        void onItemClick(int index);

        void onLoadMore();
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == viewTypeApp)
        {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.paid_app_item, parent, false);
            viewHolder = new PaidAppViewHolder(viewGroup);
        }
        else if(viewType == viewTypeFetchMore)
        {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item_progress_bar, parent, false);
            viewHolder = new FetchMoreViewHolder(viewGroup);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The footer always sits at position apps.size(), so app rows are checked against the list
        // bounds.
        if(holder instanceof FetchMoreViewHolder)
        {
            FetchMoreViewHolder fetchHolder = (FetchMoreViewHolder)holder;
            fetchHolder.fetchMoreButton.setVisibility(loadingMore ? View.GONE : View.VISIBLE);
            fetchHolder.progressBar.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        }
        else if(apps.size() > 0 && position < apps.size())
        {
            PaidAppViewHolder appHolder = (PaidAppViewHolder) holder;
            App app = apps.get(position);
            if(appHolder.icon.getWidth() > 0) iconWidth = appHolder.icon.getWidth();
            // Both price views are reset to visible because holders are recycled, and a row that
            // hid one of them earlier would keep it hidden.
            appHolder.priceReal.setVisibility(View.VISIBLE);
            appHolder.priceDiscount.setVisibility(View.VISIBLE);
            // Picasso loads the icon URL chosen for the screen width, with the placeholder shown
            // while loading and on failure.
            if(!TextUtils.isEmpty(app.getStore().getIcon()))
                Picasso.get()
                        .load(app.getStore().getIcon(FreePaidAppsApp.getScreenWidth()))
                        .tag("P1C4550_1C0N_T4G")
                        .placeholder(R.drawable.icon_placeholder)
                        .error(R.drawable.icon_placeholder)
                        .into(appHolder.icon);
            appHolder.title.setText(app.getName());
            appHolder.developer.setText(app.getDeveloper().getName());
            appHolder.rating.setText(app.getStore().getRating().getRatingText());
            appHolder.downloads.setText(app.getStore().getInstallsText());
            setPrice(appHolder.priceReal, app.getPrice().getRealPrice());
            setPrice(appHolder.priceDiscount, app.getPrice().getDiscountPrice());
            // The real price is always struck through; when both views show, it is the old price
            // beside the discount.
            appHolder.priceReal.setPaintFlags(appHolder.priceReal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // With no price difference only one view shows: if both prices are 0 (0 + 0 = 0) the
            // discount view shows and reads Free, otherwise only the struck real price shows.
            if(app.getPrice().getPriceDifference() == 0)
            {
                boolean free = (app.getPrice().getRealPrice() + app.getPrice().getDiscountPrice() == 0);
                appHolder.priceReal.setVisibility(free ? View.GONE : View.VISIBLE);
                appHolder.priceDiscount.setVisibility(free ? View.VISIBLE : View.GONE);
            }
            // Reset first, since the recycled holder may still show the installed badge of another
            // app.
            appHolder.featured.setVisibility(View.GONE);
            if(StoreUtils.isInstalled(context, app.getPackageName()))
            {
                appHolder.featured.setVisibility(View.VISIBLE);
                appHolder.featured.setImageResource(R.drawable.installed);
            }
        }
    }

    /**
     * Uses the US locale so the decimal point is always a dot: 2.5 gives $2.50, and exactly 0
     * gives Free.
     */
    private static void setPrice(TextView textView, float price)
    {
        String priceText = String.format(Locale.US, "$%.2f", price);
        priceText = price == 0 ? "Free" : priceText;
        textView.setText(priceText);
    }

    @Override
    public int getItemCount()
    {
        return showFetchMore ? apps.size() + 1 : apps.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // With the footer on, any position at or past apps.size() is the footer.
        return (showFetchMore && position >= apps.size()) ? viewTypeFetchMore : viewTypeApp;
    }

    final class PaidAppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView icon;
        TextView title;
        TextView developer;
        TextView rating;
        TextView downloads;
        TextView priceReal;
        TextView priceDiscount;
        ImageView featured;

        PaidAppViewHolder(ViewGroup itemView)
        {
            super(itemView);
            this.icon = itemView.findViewById(R.id.paid_app_icon);
            this.title = itemView.findViewById(R.id.paid_app_title);
            this.developer = itemView.findViewById(R.id.paid_app_developer);
            this.rating = itemView.findViewById(R.id.paid_app_rating);
            this.downloads = itemView.findViewById(R.id.paid_app_downloads);
            this.priceReal = itemView.findViewById(R.id.paid_app_price_real);
            this.priceDiscount = itemView.findViewById(R.id.paid_app_price_discount);
            featured = itemView.findViewById(R.id.paid_app_featured);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The position is read at click time, so it follows moves since binding; while a
            // layout is pending it can be RecyclerView.NO_POSITION.
            if(clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }
    }

    final class FetchMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        Button fetchMoreButton;
        ProgressBar progressBar;

        FetchMoreViewHolder(ViewGroup itemView)
        {
            super(itemView);
            this.fetchMoreButton = itemView.findViewById(R.id.app_list_fetch_more_btn);
            this.progressBar = itemView.findViewById(R.id.app_list_progress_bar);
            fetchMoreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Only the button triggers onLoadMore, not the rest of the footer row.
            if(clickListener != null)
                clickListener.onLoadMore();
        }
    }
}
