/*
 * Adapts myItems to RecyclerView rows of two view types: ad rows and location rows. Click
 * listeners are attached once per created holder and read holder.item only when the click happens.
 * onBindViewHolder resets holder.item on every bind, so a recycled view reports the item it
 * currently shows. LocationSearchView replaces or edits myItems directly and pairs each change
 * with a notify call. dispose empties the four callback lists.
 */
package yo.host.ui.location.organizer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.CallbackList;
import yo.app.R;
import yo.host.ui.location.organizer.weather.RecentWeather;

/** The rows of the location search panel: binds SearchItems to views and reports their clicks. */
public class ItemController extends RecyclerView.Adapter<ItemController.RowHolder> {
    private static final int TYPE_LOCATION = 0;
    private static final int TYPE_AD = 1;

    public final CallbackList<SearchItem> onItemClick = new CallbackList<>();
    public final CallbackList<PropsClickEvent> onPropsClick = new CallbackList<>();
    public final CallbackList<SearchItem> onFavoriteClick = new CallbackList<>();
    public final CallbackList<SearchItem> onUseLocationClick = new CallbackList<>();

    List<SearchItem> myItems = new ArrayList<>();
    boolean myPersonalizedAdsEnabled = true;

    public static class RowHolder extends RecyclerView.ViewHolder {
        public SearchItem item;

        RowHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every item that is not an AdItem is taken as a location row, and onBindViewHolder casts
        // it to LocationItem, so each non-ad item has to be a LocationItem.
        return myItems.get(position) instanceof AdItem ? TYPE_AD : TYPE_LOCATION;
    }

    @Override
    public int getItemCount() {
        return myItems.size();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_AD ? R.layout.location_ad_item_view : R.layout.location_item_view;
        RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        // Ad rows get no listeners, so clicking them dispatches nothing.
        if (viewType == TYPE_AD) return holder;
        View view = holder.itemView;
        view.setOnClickListener(v -> onItemClick.dispatch(holder.item));
        view.findViewById(R.id.icon).setOnClickListener(v -> onFavoriteClick.dispatch(holder.item));
        // The pressed menu button itself goes out as the event's anchor, along with the row's
        // item.
        view.findViewById(R.id.menu_button).setOnClickListener(v -> onPropsClick.dispatch(new PropsClickEvent(holder.item, v)));
        view.findViewById(R.id.button).setOnClickListener(v -> onUseLocationClick.dispatch(holder.item));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        SearchItem searchItem = myItems.get(position);
        // This is set before either return, so click listeners and
        // LocationItemTouchCallback.itemOf both see the item of this row, ad rows included.
        holder.item = searchItem;
        View view = holder.itemView;
        if (searchItem instanceof AdItem) {
            ((TextView) view.findViewById(R.id.title)).setText(myPersonalizedAdsEnabled ? R.string.location_ad : R.string.location_ad_non_personalized);
            return;
        }
        LocationItem item = (LocationItem) searchItem;
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        setText(view.findViewById(R.id.subtitle), item.subtitle);
        setText(view.findViewById(R.id.time), item.time);
        RecentWeather weather = item.weather;
        setText(view.findViewById(R.id.weather), weather == null ? null : weather.format());
        // The spinner shows while either the row itself or its weather is loading.
        view.findViewById(R.id.loading).setVisibility(item.loading || item.weatherLoading ? View.VISIBLE : View.GONE);

        ImageView icon = view.findViewById(R.id.icon);
        // An iconId of 0 means no icon. INVISIBLE keeps the icon's space in the layout, and the
        // old image is left in place but hidden.
        icon.setVisibility(item.iconId == 0 ? View.INVISIBLE : View.VISIBLE);
        if (item.iconId != 0) icon.setImageResource(item.iconId);
        // A disabled icon is also made unclickable, so onFavoriteClick does not fire for it.
        icon.setEnabled(item.iconEnabled);
        icon.setClickable(item.iconEnabled);

        Button button = view.findViewById(R.id.button);
        // The button shows only when showButton is set and buttonText is non-null. Text and
        // drawable are still applied while it is hidden, and a buttonIconId of 0 sets no start
        // drawable.
        button.setVisibility(item.showButton && item.buttonText != null ? View.VISIBLE : View.GONE);
        button.setText(item.buttonText);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(item.buttonIconId, 0, 0, 0);
        view.findViewById(R.id.menu_button).setVisibility(item.showMenu ? View.VISIBLE : View.GONE);
    }

    private static void setText(TextView view, String text) {
        // null hides the view entirely; an empty string keeps it visible but blank.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    void dispose() {
        onItemClick.removeAll();
        onPropsClick.removeAll();
        onFavoriteClick.removeAll();
        onUseLocationClick.removeAll();
    }
}
