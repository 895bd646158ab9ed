/*
 * Binds a list of found devices to RecyclerView rows of a single type. Each row shows a model name
 * followed by a short MAC suffix and a theme-tinted chevron. onCreateViewHolder inflates
 * item_found_device into a DeviceViewHolder that caches the two views. onBindViewHolder fills them
 * and rebinds the row click, which reports the row's current adapter position to
 * itemClickListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helpers.TransformUtils;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.ui.ClickBinder;
import theme.ThemeColors;

import java.util.ArrayList;
import java.util.Locale;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FoundDeviceAdapter extends RecyclerView.Adapter {
    public final Context context;
    /**
     * This is the list object the caller passed in, not a copy. getItemCount and binding read it
     * live, so callers that change it must notify the adapter.
     */
    public ArrayList<DeviceBean> devices;

    /**
     * Optional; while it is null, row taps are ignored. It is read at tap time, so setting it
     * after binding still takes effect.
     */
    public OnItemClickListener itemClickListener;

    public FoundDeviceAdapter(Context context, ArrayList<DeviceBean> devices) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        this.context = context;
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
        DeviceBean device = devices.get(position);
        Intrinsics.checkNotNullExpressionValue(device, "deviceList[position]");
        DeviceBean deviceBean = device;
        // For example, "AA:BB:CC:DD:EE:FF" loses its colons and is lower-cased with the English
        // locale to "aabbccddeeff".
        String rawMac = StringsKt.replace(deviceBean.mac, ":", "", false);
        Locale locale = Locale.ENGLISH;
        Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
        String mac = rawMac.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(mac, "this as java.lang.String).toLowerCase(locale)");
        String string = "";
        // Only a 12-character result yields a suffix: characters 6 to 11 of "aabbccddeeff" give
        // "(ddeeff)". Any other length leaves the suffix empty.
        if (mac.length() == 12) {
            StringBuilder builder = ViewUtilsKt.charToBuilder('(');
            String substring = mac.substring(6, 12);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            string = builder.append(substring).append(')').toString();
        }
        // The unbound flag chooses which helper and separator are used, and the result is appended
        // directly after the name.
        String macAfterColor = deviceBean.unbound
                ? UtilityHelper.concat2("--", string)
                : TransformUtils.concatChar('-', string);
        GlobalModelUtils.Companion companion = GlobalModelUtils.Companion;
        String name = deviceBean.modelName;
        companion.getClass();
        // The model lookup may return null. The display model replaces the raw model name only
        // when the model exists and its display model is non-null and non-empty.
        ProductModel.DeviceModel deviceModel = GlobalModelUtils.Companion.findModelByModelName(name);
        boolean hasDisplayModel = false;
        if (deviceModel != null) {
            String displayModel = deviceModel.getDisplayModel();
            if (displayModel != null) {
                if (displayModel.length() > 0) {
                    hasDisplayModel = true;
                }
            }
            if (hasDisplayModel) {
                name = deviceModel.getDisplayModel();
            }
        }
        deviceHolder.nameView.setText(name + macAfterColor);
        int color = ThemeColors.getColor(this.context, 1);
        // SRC_IN keeps the chevron's shape and replaces its colour with the theme colour fetched
        // above.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        deviceHolder.chevronView.setColorFilter(porterDuffColorFilter);
        View itemView = deviceHolder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
        // The click handler is bound anew on every bind. getAdapterPosition is read at click time,
        // so it reflects moves since binding and can be RecyclerView.NO_POSITION while the row is
        // being removed.
        ClickBinder.bindClick(itemView, new Function1() {
            @Override
            public final Object invoke(Object view) {
                Intrinsics.checkNotNullParameter((View) view, "it");
                OnItemClickListener listener = FoundDeviceAdapter.this.itemClickListener;
                if (listener != null) {
                    listener.onItemClick(deviceHolder.getAdapterPosition());
                }
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflates against parent without attaching, so the row gets the RecyclerView's layout
        // params.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.item_found_device, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(mContext).inflate(R\u2026.item_found_device, null)");
        return new DeviceViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter; the checked lookups throw if
     * the layout lacks tvName or ivChevron.
     */
    public final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final ImageView chevronView;

        public DeviceViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvName);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tvName)");
            nameView = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.ivChevron);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.ivChevron)");
            chevronView = (ImageView) findViewById2;
        }
    }

    /**
     * Receives an adapter position, not a device, and the position may be NO_POSITION as noted at
     * the click binding.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
