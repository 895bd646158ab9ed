/*
 * Shows a list of strings, one per row, each in the tvWiFi text view of the item_device_wifi
 * layout. The adapter keeps the caller's list rather than a copy of it, so the item count and the
 * bound text follow its current contents. RecyclerView has to be notified after that list changes.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;

import java.util.ArrayList;

public final class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {

    public final Context context;

    public final ArrayList<String> names;

    public WifiListAdapter(Context context, ArrayList<String> arrayList) {
        this.context = context;
        this.names = arrayList;
    }

    @Override
    public final int getItemCount() {
        return this.names.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(WifiViewHolder wifiViewHolder, int position) {
        // The position must be a valid index into names. The string is shown as it is, with no
        // formatting.
        wifiViewHolder.wifiText.setText(this.names.get(position));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(this.context);
        // With a null parent, the layout size attributes on the item root in XML are not turned
        // into layout params, so RecyclerView supplies default params for the row.
        View inflate = from.inflate(R.layout.item_device_wifi, (ViewGroup) null, false);
        return new WifiViewHolder(inflate);
    }

    public static final class WifiViewHolder extends RecyclerView.ViewHolder {
        public final TextView wifiText;

        public WifiViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvWiFi);
            this.wifiText = (TextView) findViewById;
        }
    }
}
