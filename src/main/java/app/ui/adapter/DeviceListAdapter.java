/*
 * Binds a list of sub-devices to rows that show an image, a name and a delete button, and styles
 * the rows so that runs of rows read as grouped cards. For each position it loads the product
 * image from the model code and shows the name, falling back to the model text. It wires the
 * delete click through DeleteClickHandler to the DeleteListener. It then decides whether to show a
 * divider above the row and a line below it, from the channel of this item and the next one and
 * from whether their main device has model code 0. These two flags pick the row's background
 * shape.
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
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.glide.CheckLoadKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import app.devicedata.SubDeviceInfo;
import app.ui.ClickBinder;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    public final Context context;

    /**
     * Read directly on every bind and count, so any change to this list shows only after
     * RecyclerView is told to rebind.
     */
    public ArrayList<SubDeviceInfo> deviceList;

    /**
     * Optional; while it is null, delete clicks are ignored.
     */
    public DeleteListener listener;

    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView deleteButton;
        public View divider;
        public ImageView image;
        public View line;
        public TextView nameText;

        public DeviceViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.text_device_name);
            this.nameText = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.img_device);
            this.image = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.img_delete);
            this.deleteButton = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(R.id.view_divider);
            this.divider = findViewById4;
            View findViewById5 = view.findViewById(R.id.cl_centent);
            this.container = findViewById5;
            if (Intrinsics.areEqual("Verdant", "Dewline")) {
                return;
            }
            // Unlike the other views, line is null-checked before every use in bind, because
            // findViewById returns null when the layout has no such id.
            this.line = view.findViewById(R.id.line);
        }
    }

    public interface DeleteListener {
        void onDeleteRequested(SubDeviceInfo subDeviceInfo);
    }

    public DeviceListAdapter(Context context, ArrayList<SubDeviceInfo> arrayList) {
        this.context = context;
        this.deviceList = arrayList;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.deviceList.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(DeviceViewHolder deviceViewHolder, int position) {
        // The item is wrapped in an ObjectRef so that the click handler reads the same reference
        // that this bind used.
        ObjectRef<SubDeviceInfo> objectRef = new ObjectRef<>();
        Object obj = this.deviceList.get(position);
        objectRef.element = (SubDeviceInfo) obj;
        // An unknown model code yields null, and the row then gets the default image instead of a
        // Glide load.
        ProductModel.DeviceModel findModelByModelCode = GlobalModelUtils.Companion.findModelByModelCode(((SubDeviceInfo) obj).modelCode);
        if (findModelByModelCode != null) {
            RequestManager requestManager = Glide.with(this.context);
            ((RequestBuilder) CheckLoadKt.checkLoad(requestManager, findModelByModelCode.getRealImage()).placeholder(R.mipmap.img_device_default)).into(deviceViewHolder.image);
        } else {
            // Clearing first cancels any load still pending for this recycled holder, so it cannot
            // later overwrite the default image.
            Glide.with(this.context).clear(deviceViewHolder.image);
            deviceViewHolder.image.setImageResource(R.mipmap.img_device_default);
        }
        TextView textView = deviceViewHolder.nameText;
        String str = ((SubDeviceInfo) objectRef.element).name;
        // An empty name falls back to the model text: name "" shows model, while name "Pump" shows
        // "Pump". The name must not be null, or length() throws.
        textView.setText((str.length() == 0 ? 1 : 0) != 0 ? ((SubDeviceInfo) objectRef.element).model : str);
        ClickBinder.bind(deviceViewHolder.deleteButton, new DeleteClickHandler(this, objectRef));
        MainDevice mainDevice = Business.INSTANCE.getMainDevice(objectRef.element.mid);
        boolean isModelZero = false;
        // This is true only when a main device is found for mid and its model code is 0. A missing
        // main device counts as false.
        if (mainDevice != null && mainDevice.getModelCode() == 0) {
            isModelZero = true;
        }
        boolean showDivider;
        // A channel-0 item, or one under a model-0 main device, starts a new group and gets a
        // divider, except at position 0. Visibility 0 is VISIBLE and 8 is GONE.
        if ((((SubDeviceInfo) objectRef.element).channel == 0 || isModelZero) && position != 0) {
            deviceViewHolder.divider.setVisibility(0);
            showDivider = true;
        } else {
            deviceViewHolder.divider.setVisibility(8);
            showDivider = false;
        }
        // Whether this item visually continues into the next one.
        boolean connectsNext = true;
        // The last row never connects downward, so its line is hidden.
        if (position == this.deviceList.size() - 1) {
            View view = deviceViewHolder.line;
            if (view != null) {
                view.setVisibility(8);
            }
            connectsNext = false;
        } else {
            View view2 = deviceViewHolder.line;
            if (view2 != null) {
                view2.setVisibility(0);
            }
            int i = position + 1;
            // Always true here because the row is not the last one. The next row breaks the chain
            // when it would start its own group, using the same test as the divider above.
            if (i < this.deviceList.size()) {
                Object obj2 = this.deviceList.get(i);
                SubDeviceInfo subDeviceInfo = (SubDeviceInfo) obj2;
                MainDevice mainDevice2 = Business.INSTANCE.getMainDevice(subDeviceInfo.mid);
                boolean nextIsModelZero = (mainDevice2 != null && mainDevice2.getModelCode() == 0);
                if (subDeviceInfo.channel == 0 || nextIsModelZero) {
                    View view3 = deviceViewHolder.line;
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    connectsNext = false;
                }
            }
        }
        // Divider plus connection gives shape_cor_top_8, divider alone gives shape_cor_8,
        // connection alone gives a plain white middle row, and neither gives shape_cor_bottom_8.
        if (showDivider && connectsNext) {
            deviceViewHolder.container.setBackgroundResource(R.drawable.shape_cor_top_8_solid_white);
        } else if (showDivider) {
            deviceViewHolder.container.setBackgroundResource(R.drawable.shape_cor_8_solid_white);
        } else if (connectsNext) {
            deviceViewHolder.container.setBackgroundColor(this.context.getColor(R.color.white));
        } else {
            deviceViewHolder.container.setBackgroundResource(R.drawable.shape_cor_bottom_8_solid_white);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(this.context);
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view; RecyclerView attaches the view itself.
        View inflate = from.inflate(R.layout.item_device_manager, parent, false);
        return new DeviceViewHolder(inflate);
    }
}
