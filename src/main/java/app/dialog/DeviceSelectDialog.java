/*
 * A dialog anchored to the bottom of the screen that shows the sub-devices of one mid in a
 * two-column grid of device cards. A Builder creates it from a BaseFragment or an RnActivity and
 * sets the mid and an add-device listener. Build then reads the list and the manage right from
 * Business and posts the first adapter fill to the UI thread. While the dialog is shown, it is
 * registered on the default EventBus and a RefreshThread asks refreshHandler to redraw every 5
 * seconds. Dismissing unregisters it and stops that thread. EventBus update events re-read the
 * list through the same owner-or-right-code rule.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.activity.RnActivity;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;

import app.activity.ReactViewUtils;
import app.devicedata.SubDeviceInfo;
import app.dispatch2.DevicePanelsRunnable;
import app.ui.adapter.DeviceCardAdapter;
import app.ui.adapter.ViewUtilsKt;
import app.adddevice.DeviceTaskRunnable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import java.util.ArrayList;
import kotlin.jvm.internal.PropertyReference0Impl;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class DeviceSelectDialog extends BaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    /**
     * Created in the constructor. The posted runnables, the click listener and refreshHandler all
     * read it and skip their work when it is null.
     */
    public DeviceCardAdapter adapter;

    /**
     * Set only by the RnActivity Builder. The fragment Builder sets fragment instead, and updates
     * are posted through whichever of the two is set.
     */
    public RnActivity activity;

    /**
     * Key for every Business device lookup. Builder.setMid writes it, so it must come before build
     * for the first list to match.
     */
    public String mid;
    /**
     * Non-null only between onShow and onDismiss. Each show starts a new thread here.
     */
    public RefreshThread refreshThread;
    /**
     * A no-argument Handler is bound to the Looper of the thread that runs the constructor, so
     * redraws happen there and not on the RefreshThread.
     */
    public final Handler refreshHandler;
    public Fragment fragment;
    public OnConfirmListener confirmListener;
    /**
     * Set to true in the constructor. Both dealMsg and build use it to choose between the
     * DevicePanel path and the SubDeviceInfo path.
     */
    public final boolean isListType;

    public static final KProperty<Object>[] propertyRefs = new KProperty[]{new PropertyReference0Impl(DeviceSelectDialog.class, "isListType", "<v#0>", 0)};

    /** Posts a refresh message every 5 seconds until interrupted. */
    public final class RefreshThread extends Thread {
        /**
         * Volatile so that a stop set from another thread through interrupt is seen at the loop's
         * next check.
         */
        public volatile boolean stopRequested;

        @Override
        public void run() {
            // The sleep comes before the send, so the first redraw arrives 5 seconds after show,
            // not at once.
            while (!this.stopRequested) {
                try {
                    sleep(5000L);

                    // The value 1 is the only what that refreshHandler acts on.
                    DeviceSelectDialog.this.refreshHandler.sendEmptyMessage(1);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop without sending a message for
                    // that round.
                    this.stopRequested = true;
                }
            }
        }

        @Override
        public void interrupt() {
            // The flag is set as well as the interrupt status, so the loop stops at its next check
            // even when the interrupt lands outside sleep.
            super.interrupt();
            this.stopRequested = true;
        }
    }


    /**
     * Invoked by DeviceSelectListener when the add button is tapped, just before the dialog
     * dismisses itself.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface){
        // Unregistering first stops dealMsg calls for a dismissed dialog. The thread is then
        // stopped and dropped, so the next onShow starts a fresh one.
        EventBus.getDefault().unregister(this);
        RefreshThread thread = this.refreshThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.refreshThread = null;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // A Thread can't be started twice, so each show creates a new one. This pairs with the
        // stop in onDismiss.
        EventBus.getDefault().register(this);
        refreshThread = new RefreshThread();
        RefreshThread t2=refreshThread;
        t2.start();
    }


    /**
     * Re-reads the panels for mid from Business and replaces the adapter's list on the calling
     * thread, without the manage flag. Does nothing without an adapter.
     */
    public final void reloadDevices() {
        DeviceCardAdapter devicePanelAdapter = this.adapter;
        if (devicePanelAdapter != null) {
            Business business = Business.INSTANCE;
            ArrayList<DevicePanel> subDevicePanelsByMID = business.getSubDevicePanelsByMID(this.mid);
            devicePanelAdapter.updateDevices(this.mid, subDevicePanelsByMID);
        }
    }

    @Subscribe
    public final void dealMsg(EventMsg eventBusMessage) {
        // Only events that ViewUtilsKt.matchesMode accepts for "msg" and "multi" and that carry
        // one of three update actions are handled. A null action or any other action is ignored.
        if (ViewUtilsKt.matchesMode(eventBusMessage, "msg", "multi")) {
            Action action = eventBusMessage.getAction();
            boolean shouldHandle = false;
            if (action != null) {
                switch (action) {
                    case UPDATE_STATUS_COMPLETE:
                    case UPDATE_STATUS_CHANGE:
                    case UPDATE_HOME_FRAGMENT:
                        shouldHandle = true;
                        break;
                    default:
                        shouldHandle = false;
                        break;
                }
            }
            if (shouldHandle) {
                if (this.isListType) {
                    Business business = Business.INSTANCE;
                    ArrayList<DevicePanel> subDevicePanelsByMID = business.getSubDevicePanelsByMID(this.mid);
                    // Owners and members with right code 1 may manage devices
                    Home mHome = business.getMHome();
                    Integer owner;
                    boolean canManage;
                    // getOwner 1 wins outright, otherwise getRightCode decides. A missing home or
                    // a null field gives false. Example: owner 0 with right code 1 gives true, and
                    // owner null with right code 2 gives false.
                    if (mHome != null && (owner = mHome.getOwner()) != null && owner == 1) {
                        canManage = true;
                    } else {
                        Home mHome1 = business.getMHome();
                        Integer rightCode;
                        canManage = mHome1 != null && (rightCode = mHome1.getRightCode()) != null && rightCode == 1;
                    }

                    // Fragment-built dialogs post through the fragment's host activity. Nothing is
                    // posted if it can't be found.
                    Fragment fragment = this.fragment;
                    if (fragment != null) {
                        Activity hostActivity = ReactViewUtils.getHomGarActivity(fragment);
                        if (null != hostActivity) {
                            Runnable r = new DeviceTaskRunnable(this, subDevicePanelsByMID, canManage, 1);
                            hostActivity.runOnUiThread(r);
                        }
                    }

                    // Each Builder sets only one of fragment and activity, so a dialog built by it
                    // posts once per event.
                    Activity activity = this.activity;
                    if (activity != null) {
                        Runnable r = new DeviceRefreshTask(this, subDevicePanelsByMID, canManage);
                        activity.runOnUiThread(r);
                    }

                } else {
                    // The same rule and posting as above, but over the SubDeviceInfo beans of mid.
                    Business business = Business.INSTANCE;
                    ArrayList<SubDeviceInfo> allSubDeviceBeansByMid = business.getAllSubDeviceBeansByMid(this.mid);
                    Home mHome = business.getMHome();
                    Integer owner;
                    boolean canManage;
                    if (mHome != null && (owner = mHome.getOwner()) != null && owner == 1) {
                        canManage = true;
                    } else {
                        Home mHome1 = business.getMHome();
                        Integer rightCode;
                        canManage = mHome1 != null && (rightCode = mHome1.getRightCode()) != null && rightCode == 1;
                    }

                    Fragment fragment = this.fragment;
                    if (fragment != null) {
                        Activity hostActivity = ReactViewUtils.getHomGarActivity(fragment);
                        if (null != hostActivity) {
                            Runnable r = new DeviceTaskRunnable(this, allSubDeviceBeansByMid, canManage, 1);
                            hostActivity.runOnUiThread(r);
                        }
                    }

                    Activity activity = this.activity;
                    if (activity != null) {
                        Runnable r = new DeviceRefreshTask(this, allSubDeviceBeansByMid, canManage);
                        activity.runOnUiThread(r);
                    }
                }
            }
        }
    }

    /**
     * Builds the window, the grid, the listeners and the handler. The mid and the host are filled
     * in afterwards by the Builder.
     */
    public DeviceSelectDialog(Context context) {
        super(context);
        this.isListType = true;
        this.mid = "";
        this.setContentView(R.layout.dialog_all_devices);

        Window w = this.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
        }

        w = this.getWindow();
        if (w != null) {
            w.setWindowAnimations(R.style.dialog_animation);
        }

        w = this.getWindow();
        if (w != null) {
            // Flag 2 is FLAG_DIM_BEHIND, so the screen behind the dialog is not dimmed.
            w.clearFlags(2);
        }

        w = this.getWindow();
        // The window is re-read at each step. If it is null, no attributes are changed or written
        // back.
        WindowManager.LayoutParams lp = w != null ? w.getAttributes() : null;
        if (lp != null) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the dialog spans the full width and is
            // as tall as its content.
            lp.width = -1;
        }
        if (lp != null) {
            lp.height = -2;
        }
        w = this.getWindow();
        if (w != null) {
            w.setAttributes(lp);
        }

        View view = this.findViewById(R.id.rvDevice);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.rvDevice)");
        RecyclerView recyclerView = (RecyclerView) view;
        Context adapterContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(adapterContext, "context");
        // The grid starts empty. Panels arrive from the runnables posted by build, from dealMsg,
        // or from reloadDevices.
        ArrayList<DevicePanel> devicePanels = new ArrayList<>();
        this.adapter = new DeviceCardAdapter(adapterContext, devicePanels, true);
        Context layoutContext = this.getContext();
        recyclerView.setLayoutManager(new GridLayoutManager(layoutContext, 2));
        recyclerView.setAdapter(adapter);
        DeviceCardAdapter da = this.adapter;
        if (da != null) {
            // Handles the add button and card taps, both of which dismiss the dialog.
            da.setListener(new DeviceSelectListener(this));
        }
        // The dialog is its own show and dismiss listener, which drives EventBus registration and
        // the refresh thread.
        this.setOnShowListener(this);
        this.setOnDismissListener(this);
        this.refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intrinsics.checkNotNullParameter(msg, "msg");
                super.handleMessage(msg);
                // Only the RefreshThread's message is acted on. It re-binds the current list
                // without re-reading any data.
                if (msg.what == 1) {
                    DeviceCardAdapter adapter = DeviceSelectDialog.this.adapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Creates the dialog up front so that the setters write straight into it. Build returns that
     * same instance.
     */
    public static final class Builder {
        public DeviceSelectDialog dialog;

        /**
         * requireContext throws if the fragment is not attached, so this Builder needs an attached
         * fragment.
         */
        public Builder(BaseFragment fragment) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "fragment.requireContext()");
            DeviceSelectDialog dialog = new DeviceSelectDialog(context);
            dialog.fragment = fragment;
            this.dialog = dialog;
        }

        public final Builder setMid(String mid) {
            this.dialog.mid = mid;
            return this;
        }

        /** The listener of the dialog's add-device button (its confirmListener). */
        public final Builder setCloseListener(OnConfirmListener listener) {
            this.dialog.confirmListener = listener;
            return this;
        }

        /**
         * Reads the current list and flag and posts the first fill. runOnUiThread runs it at once
         * when build is called on the UI thread and queues it otherwise.
         */
        public final DeviceSelectDialog build() {
            DeviceSelectDialog dialog = this.dialog;

            if (dialog.isListType) {
                Business business = Business.INSTANCE;
                ArrayList<DevicePanel> subDevicePanelsByMID = business.getSubDevicePanelsByMID(dialog.mid);
                Home mHome = business.getMHome();
                Integer owner;
                boolean canManage;
                if (mHome != null && (owner = mHome.getOwner()) != null && owner == 1) {
                    canManage = true;
                } else {
                    Home mHome1 = business.getMHome();
                    Integer rightCode;
                    canManage = mHome1 != null && (rightCode = mHome1.getRightCode()) != null && rightCode == 1;
                }

                Fragment fragment = this.dialog.fragment;
                if (fragment != null) {
                    Activity hostActivity = ReactViewUtils.getHomGarActivity(fragment);
                    if (null != hostActivity) {
                        hostActivity.runOnUiThread(new DeviceListRefreshRunnable(this, subDevicePanelsByMID, canManage));
                    }
                }

                Activity activity = this.dialog.activity;
                if (null != activity) {
                    activity.runOnUiThread(new DevicePanelsRunnable(this, subDevicePanelsByMID, canManage, 2));
                }
            } else {
                Business business = Business.INSTANCE;
                ArrayList<SubDeviceInfo> allSubDeviceBeansByMid = business.getAllSubDeviceBeansByMid(dialog.mid);
                Home mHome = business.getMHome();
                Integer owner;
                boolean canManage;
                if (mHome != null && (owner = mHome.getOwner()) != null && owner == 1) {
                    canManage = true;
                } else {
                    Home mHome1 = business.getMHome();
                    Integer rightCode;
                    canManage = mHome1 != null && (rightCode = mHome1.getRightCode()) != null && rightCode == 1;
                }

                Fragment fragment = this.dialog.fragment;
                if (fragment != null) {
                    Activity hostActivity = ReactViewUtils.getHomGarActivity(fragment);
                    if (null != hostActivity) {
                        hostActivity.runOnUiThread(new EmptyDeviceListRunnable(this, allSubDeviceBeansByMid, canManage));
                    }
                }

                Activity activity = this.dialog.activity;
                if (null != activity) {
                    activity.runOnUiThread(new DeviceTaskRunnable(this, allSubDeviceBeansByMid, canManage, 2));
                }
            }
            return this.dialog;
        }

        /**
         * Uses the activity's getHostContext and sets only activity, leaving fragment null.
         */
        public Builder(RnActivity rnActivity) {
            DeviceSelectDialog dialog = new DeviceSelectDialog(rnActivity.getHostContext());
            dialog.activity = rnActivity;
            this.dialog = dialog;
        }

    }
}
