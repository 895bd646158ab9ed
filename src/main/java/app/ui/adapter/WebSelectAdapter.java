/*
 * Shows a list of UrlData entries as sections grouped by addr, highlights the one equal to
 * selected and reports taps to listener. getItemViewType gives type 0 to the first entry of each
 * run of equal addr and type 1 to the rest. onCreateViewHolder turns those into section rows,
 * which show device and port names, or item rows, which show only the port name. An entry counts
 * as selected when mid, addr, port number and port type all match selected, the same test
 * findSelectedPosition uses.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.bean.UrlData;
import app.ui.ClickBinder;
import theme.ThemeColors;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class WebSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    /**
     * Held by reference; the grouping assumes entries with the same addr sit next to each other.
     */
    public final ArrayList<UrlData> urlList;
    /**
     * Must be non-null with a non-null port, since every bind and findSelectedPosition dereference
     * it.
     */
    public final UrlData selected;
    /**
     * While it is null, taps do nothing; it is read at tap time.
     */
    public OnUrlSelectListener listener;

    public WebSelectAdapter(Context context, ArrayList<UrlData> urlList, UrlData selected) {
        this.context = context;
        this.urlList = urlList;
        this.selected = selected;
    }

    /**
     * Compares each entry with the one before it: addrs [3, 3, 5] give types [0, 1, 0], while [3,
     * 5, 3] give [0, 0, 0] because the repeated 3 is not adjacent. Position 0 is always a section.
     */
    @Override
    public int getItemViewType(int position) {
        if (position > 0) {
            UrlData currentUrl = (UrlData) this.urlList.get(position);
            Intrinsics.checkNotNullExpressionValue(currentUrl, "list[position]");
            UrlData previousUrl = (UrlData) this.urlList.get(position - 1);
            Intrinsics.checkNotNullExpressionValue(previousUrl, "list[position - 1]");
            if (currentUrl.getAddr() == previousUrl.getAddr()) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed here rather than read from the holder, so it matches the type
        // used at creation only if the list has not changed without a notify call.
        int itemType = getItemViewType(position);
        UrlData url = (UrlData) this.urlList.get(position);
        Intrinsics.checkNotNullExpressionValue(url, "list[position]");
        UrlData urlData = url;
        // mid and port type are compared null-safely with Intrinsics.areEqual; addr and port
        // number are compared by value.
        boolean isSelected = Intrinsics.areEqual(urlData.getMid(), this.selected.getMid())
                && urlData.getAddr() == this.selected.getAddr()
                && urlData.getPort().getPort() == this.selected.getPort().getPort()
                && Intrinsics.areEqual(urlData.getPort().getType(), this.selected.getPort().getType());

        if (itemType == 0) {
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            sectionHolder.nameView.setText(urlData.getDname());
            sectionHolder.typeView.setText(urlData.getPort().getName());
            // Both colours are set on every bind because holders are recycled; without the else
            // branch, a reused row would stay highlighted.
            if (isSelected) {
                sectionHolder.typeView.setTextColor(ThemeColors.getColor(this.context, 1));
            } else {
                sectionHolder.typeView.setTextColor(this.context.getColor(R.color.country_item_gray));
            }
            // The lambda captures this row's urlData, so a tap reports the entry bound here, not a
            // lookup by the tap-time position.
            ClickBinder.bindClick(sectionHolder.typeView, new Function1() {
                @Override
                public final Object invoke(Object it) {
                    Intrinsics.checkNotNullParameter((View) it, "it");
                    OnUrlSelectListener listener = WebSelectAdapter.this.listener;
                    if (listener != null) {
                        listener.onUrlSelected(urlData);
                    }
                    return Unit.INSTANCE;
                }
            });
        } else if (itemType == 1) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.typeView.setText(urlData.getPort().getName());
            if (isSelected) {
                itemHolder.typeView.setTextColor(ThemeColors.getColor(this.context, 1));
            } else {
                itemHolder.typeView.setTextColor(this.context.getColor(R.color.country_item_gray));
            }
            ClickBinder.bindClick(itemHolder.typeView, new Function1() {
                @Override
                public final Object invoke(Object it) {
                    Intrinsics.checkNotNullParameter((View) it, "it");
                    OnUrlSelectListener listener = WebSelectAdapter.this.listener;
                    if (listener != null) {
                        listener.onUrlSelected(urlData);
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        RecyclerView.ViewHolder viewHolder;
        // Type 0 gets the section layout; type 1 and any other value get the plain item layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_web_select_section, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "view");
            viewHolder = new SectionViewHolder(view);
        } else if (viewType != 1) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_web_select, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "view");
            viewHolder = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_web_select, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "view");
            viewHolder = new ItemViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * Linear scan with the same match rule as binding. It returns the first match, or 0 when
     * nothing matches, which a caller cannot tell apart from a match at position 0.
     */
    public final int findSelectedPosition() {
        int size = this.urlList.size();
        for (int i = 0; i < size; i++) {
            UrlData url = (UrlData) this.urlList.get(i);
            Intrinsics.checkNotNullExpressionValue(url, "list[i]");
            UrlData urlData = url;
            if (Intrinsics.areEqual(urlData.getMid(), this.selected.getMid())
                    && urlData.getAddr() == this.selected.getAddr()
                    && urlData.getPort().getPort() == this.selected.getPort().getPort()
                    && Intrinsics.areEqual(urlData.getPort().getType(), this.selected.getPort().getType())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return this.urlList.size();
    }

    /**
     * Ids equal positions, so an entry's id changes when entries before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives the tapped entry itself rather than its position.
     */
    public interface OnUrlSelectListener {
        void onUrlSelected(UrlData urlData);
    }

    /**
     * Caches the name and type views of a section row; each lookup throws if the layout lacks the
     * id.
     */
    public static final class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView typeView;

        public SectionViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvName);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tvName)");
            this.nameView = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvType);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tvType)");
            this.typeView = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.ivSelect);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.ivSelect)");
            ImageView selectIcon = (ImageView) findViewById3;
        }
    }

    /**
     * Item rows keep only the type view; the lookups throw if the layout lacks tvType or ivSelect.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView typeView;

        public ItemViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvType);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tvType)");
            this.typeView = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.ivSelect);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.ivSelect)");
            ImageView selectIcon = (ImageView) findViewById2;
        }
    }
}
