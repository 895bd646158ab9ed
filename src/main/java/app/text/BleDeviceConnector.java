/*
 * Connects the device given by mid and port over BLE by posting EventBus messages aimed at
 * "BleService", and uses one BleConnectingUtils instance to run the connecting dialog. The
 * constructor resolves did from the main device when port is 0, and from the sub device otherwise.
 * startConnect chooses an id and pcode, then hands four callback objects to a new connect thread;
 * those callbacks share the id and pcode through Ref holders. It shows the dialog only when no
 * dialog is already up, then posts the connect request. sendParam pairs each send-param message
 * with a TimeoutThread, so the callback hears of a reply or of a 30-second timeout on the UI
 * thread.
 */
package app.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.AddDeviceStep;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.service.BleService;
import com.lorrotor.homgar.ui.activity.RnActivity;
import com.lorrotor.homgar.ui.activity.SmartConfigActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment;
import com.lorrotor.homgar.ui.widget.dialog.BleConnectingDialog;
import com.lorrotor.homgar.utils.BleConnectingUtils;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import java.util.ArrayList;

import app.ble.BleParamCallback;
import app.device.DeviceConfigHandler;
import app.device.TaggedCallbackAdapter;
import app.dialog.CommonUtils;
import app.dispatch2.CallbackRunnable;
import app.dispatch2.DispatchRunnable;
import app.dispatch2.EventMsgFactory;
import text.StringKey;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import app.capture.EventQuery;
import io.reactivex.Observable;
import org.greenrobot.eventbus.EventBus;

/**
 * BLE 设备连接、扫描控制与参数发送。
 * Core BLE device connection, scan control, and parameter sending.
 */
public final class BleDeviceConnector {

    public final RnActivity activity;
    public final String mid;
    public final int port;
    public final HomgarClient client;
    /**
     * Null when the constructor finds no main or sub device for mid and port.
     */
    public String did;
    public final EventQuery subscriptions;
    /**
     * Starts empty. ConnectCheckCondition skips the in-use check while this equals
     * "SettingsScreen".
     */
    public String currentScreen;
    public String logTag;
    public boolean isFinished;
    public boolean isPaused;
    public boolean isScanning;
    public boolean isDisconnecting;
    /**
     * Created on the first startConnect that has a non-empty id, then reused, so its dialogs and
     * connect thread last across calls.
     */
    public BleConnectingUtils connectingUtils;
    /**
     * Timer of the most recent sendParam. A handler clears it only when the timer is its own.
     */
    public TimeoutThread sendParamThread;

    public BleDeviceConnector(RnActivity mContext, String mid, int port) {
        this.activity = mContext;
        this.mid = mid;
        this.port = port;
        this.logTag = BleDeviceConnector.class.getSimpleName();
        this.currentScreen = "";
        this.subscriptions = new EventQuery(0);
        ServiceGenerator generator = ServiceGenerator.INSTANCE;
        Business business = Business.INSTANCE;
        this.client = generator.createHomgarService(business.getMToken());
        // Port 0 marks the main device itself. Any other port names a sub device under mid.
        if (port == 0) {
            MainDevice device = business.getMainDevice(mid);
            this.did = device != null ? device.getDid() : null;
        } else {
            SubDevice sub = business.getSubDevice(mid, port);
            this.did = sub != null ? sub.getDid() : null;
        }
    }

    /**
     * Unlike DisconnectRetryAction, this also sends the address in data2 and the ConnectScan mode
     * in data3.
     */
    public static void disconnectDevice(int addr, String did) {
        EventMsg eventMsg = EventMsgFactory.createTargetMsg("BleService");
        eventMsg.setAction(Action.BLE_EVENT_DISCONNECT_DEVICE);
        eventMsg.setData3(BleService.ScanMode.ConnectScan);
        eventMsg.setData1(did);
        eventMsg.setData2(addr);
        EventBus.getDefault().post(eventMsg);
    }

    /**
     * Only the BLE main model counts here. ConnectCheckCondition also accepts the BLE sub model.
     */
    public static boolean isTargetModel(int pcode) {
        return pcode == ProductModel.BLE_MAIN_MODEL.getPCode();
    }

    public static void stopScan() {
        EventMsg msg = EventMsgFactory.createTargetMsg("BleService");
        EventMsgFactory.setActionAndPost(msg, Action.BLE_EVENT_STOP_SCAN, msg);
    }

    public final void startConnect() {
        // Held in Ref objects so the callback objects built below read the same id and pcode
        // chosen here.
        ObjectRef<String> deviceId = new ObjectRef<>();
        deviceId.element = "";
        IntRef pcode = new IntRef();
        Business business = Business.INSTANCE;
        MainDevice mainDevice = business.getMainDevice(mid);
        // A main device of the BLE main model uses its own did and pcode. A main device with model
        // code 0 uses its sub device at port. In every other case the id stays "", so nothing is
        // shown or sent.
        if (mainDevice != null && isTargetModel(mainDevice.getPcode())) {
            deviceId.element = mainDevice.getDid();
            pcode.element = mainDevice.getPcode();
        } else if (mainDevice != null && mainDevice.getModelCode() == 0) {
            SubDevice sub = business.getSubDevice(mid, port);
            if (sub != null) {
                deviceId.element = sub.getDid();
                pcode.element = sub.getPcode();
            }
        }
        String id = deviceId.element;
        // A null or empty id ends the call without touching the dialog or BleService.
        if (id != null && id.length() != 0) {
            if (connectingUtils == null) {
                connectingUtils = new BleConnectingUtils(activity);
            }
            // Only start the connecting flow when neither dialog is already on screen
            boolean idle = false;
            BleConnectingUtils utils = connectingUtils;
            if (utils != null) {
                Dialog conn = utils.connectingDialog;
                boolean showing;
                if (conn != null ? !conn.isShowing() : true) {
                    Dialog hint = utils.hintDialog;
                    if (hint != null ? !hint.isShowing() : true) {
                        showing = false;
                    } else {
                        showing = true;
                    }
                } else {
                    showing = true;
                }
                idle = !showing;
            }
            if (idle) {
                BleConnectingUtils utils2 = connectingUtils;
                if (utils2 != null) {
                    Home home = business.getMHome();
                    Integer ownerFlag = home != null ? home.getOwner() : null;
                    // Manage right holds when the home's owner flag is 1 or its right code is 1.
                    // With no home, both are null and the right is false.
                    boolean owner = ownerFlag != null && ownerFlag.intValue() == 1;
                    if (!owner) {
                        Home home2 = business.getMHome();
                        Integer rightCode = home2 != null ? home2.getRightCode() : null;
                        if (rightCode != null && rightCode.intValue() == 1) {
                            owner = true;
                        } else {
                            owner = false;
                        }
                    }
                    utils2.hasManageRight = owner;
                }
                BleConnectingUtils utils3 = connectingUtils;
                if (utils3 != null) {
                    // The retry, stop-scan, connect and check callbacks go to ConnectFailedAction
                    // together with the helper. The retry and stop-scan callbacks read deviceId,
                    // and the check reads pcode.
                    DisconnectRetryAction retryAction = new DisconnectRetryAction(deviceId, this);
                    DisconnectStopScanAction stopScanAction = new DisconnectStopScanAction(deviceId, this);
                    ConnectAction connectTask = new ConnectAction(this);
                    ConnectCheckCondition conditionCheck = new ConnectCheckCondition(pcode, this);
                    if (utils3.connectingDialog == null) {
                        BleConnectingDialog newDialog = utils3.connectingDialog = new BleConnectingDialog(utils3.context);
                        String hintText = TextManager.Companion.getText(StringKey.BLUETOOTH_CONNECTING) + "...";
                        newDialog.getHintText().setText(hintText);
                    }
                    // The previous connect thread is interrupted before a new one starts, and
                    // canceled is cleared, so a stale attempt cannot run alongside this one.
                    BleConnectingUtils.ConnectThread oldThread = utils3.connectThread;
                    if (oldThread != null) {
                        oldThread.interrupt();
                    }
                    utils3.canceled = false;
                    (utils3.connectThread = new BleConnectingUtils.ConnectThread(
                            new ConnectFailedAction(utils3, conditionCheck, stopScanAction, connectTask, retryAction))).start();
                    Dialog connectingDialog = utils3.connectingDialog;
                    Intrinsics.checkNotNull(connectingDialog);
                    // The dialog appears only if the check passes. For example, a BLE main model
                    // device whose panel is taken on, outside the settings screen, gets no dialog,
                    // but the connect thread still runs.
                    if (!connectingDialog.isShowing() && conditionCheck.invoke()) {
                        Dialog shownDialog = utils3.connectingDialog;
                        Intrinsics.checkNotNull(shownDialog);
                        shownDialog.show();
                    }
                }
            }
            BleConnectingUtils utils4 = connectingUtils;
            // The connect request is also posted when a dialog was already showing. It is skipped
            // only when the helper exists and is marked canceled.
            if (utils4 == null || !utils4.canceled) {
                EventMsg eventMsg = EventMsgFactory.createTargetMsg("BleService");
                eventMsg.setAction(Action.BLE_EVENT_CONNECT_DEVICE);
                eventMsg.setData3(BleService.ScanMode.ConnectScan);
                eventMsg.setData1(deviceId.element);
                EventBus.getDefault().post(eventMsg);
            }
        }
    }

    /**
     * Returns false when the device's panel reports isTakeOn, or when a non-main-model device has
     * no sub device. It returns true otherwise, including when no panel is found.
     */
    public final boolean isDeviceFree() {
        Business business = Business.INSTANCE;
        MainDevice mainDevice = business.getMainDevice(mid);
        // A missing main device counts as pcode 0, so it takes the sub-device branch.
        if (isTargetModel(mainDevice != null ? mainDevice.getPcode() : 0)) {
            DevicePanel panel = business.getMainDevicePanel(business.getDeviceList(), mid);
            if (panel != null && panel.isTakeOn()) {
                return false;
            }
        } else {
            SubDevice sub = business.getSubDevice(mid, port);
            if (sub == null) {
                return false;
            }
            ArrayList<MainDevice> deviceList = business.getDeviceList();
            String subMid = sub.getMid();
            Intrinsics.checkNotNull(subMid);
            // Business finds a sub device's panel by its address.
            int addr = sub.getAddr();
            Integer portNum = sub.getPortNumber();
            Intrinsics.checkNotNull(portNum);
            DevicePanel panel = business.getSubDevicePanel(deviceList, subMid, addr, portNum.intValue(), 0);
            if (panel != null && panel.isTakeOn()) {
                return false;
            }
        }
        return true;
    }

    public final void startAddDeviceFlow(AddDeviceConfigBean addDeviceConfigBean) {
        // The flow starts at the first configured step, so steps must hold at least one entry.
        Object firstStep = addDeviceConfigBean.getSteps().get(0);
        AddDeviceStep step = (AddDeviceStep) firstStep;
        Business business = Business.INSTANCE;
        MainDevice mainDevice = business.getMainDevice(mid);
        SubDevice subDevice = business.getSubDevice(mid, port);
        // Without a main device for mid, no activity is started.
        if (mainDevice != null) {
            Bundle bundle = CommonUtils.createIntBundle("add_device_branch", 1);
            CommonUtils.putStepAndConfig(step, bundle, "add_device_step", "add_device_config", addDeviceConfigBean);
            bundle.putString("device_id", subDevice != null ? subDevice.getDid() : null);
            bundle.putInt("resetDevice", 1);
            Class fragmentClass;
            // A main device with model code 0 opens the BLE sub-device step screen without MID or
            // iot_id. Other main devices pass both of those to the regular sub-device step screen.
            if (mainDevice.getModelCode() == 0) {
                fragmentClass = AddSubBleDeviceStepFragment.class;
            } else {
                bundle.putString("MID", mainDevice.getMid());
                bundle.putString("iot_id", mainDevice.getIotId());
                fragmentClass = AddSubDeviceStepFragment.class;
            }
            Intent intent = QMUIFragmentActivity.intentOf(activity, SmartConfigActivity.class, fragmentClass, bundle);
            activity.startActivity(intent);
        }
    }

    public final void sendParam(String did, Function2<? super Boolean, ? super String, Unit> callback) {
        BleParamCallback handler = new BleParamCallback() {
            @Override
            public final void onTimeout() {
                // A timeout reports false together with the localized timeout hint.
                activity.runOnUiThread(() -> callback.invoke(false, TextManager.Companion.getText(StringKey.COMMAND_SENT_TIMEOUT_HINT)));
            }

            @Override
            public final void onFailure(Action action) {
                TimeoutThread thread = sendParamThread;
                // The identity check keeps a late reply to an older request from stopping the
                // timer of a newer request.
                if (thread != null && thread.callback == this) {
                    thread.interrupt();
                    sendParamThread = null;
                }
                activity.runOnUiThread(new CallbackRunnable(action, 22, callback));
            }

            @Override
            public final void onSuccess() {
                TimeoutThread thread = sendParamThread;
                if (thread != null && thread.callback == this) {
                    thread.interrupt();
                    sendParamThread = null;
                }
                activity.runOnUiThread(new DispatchRunnable(callback, 23));
            }

            @Override
            public final void onProgress() {
            }
        };
        // A new request silences the earlier timer, so the earlier request never reports a
        // timeout. Its own success or failure still reaches its callback.
        if (sendParamThread != null) {
            TimeoutThread thread = sendParamThread;
            thread.interrupt();
        }
        // The timer starts before the message is posted, so even an immediate reply finds
        // sendParamThread pointing at its timer.
        sendParamThread = new TimeoutThread(handler);
        TimeoutThread thread = sendParamThread;
        thread.start();
        EventMsg eventMsg = new EventMsg();
        eventMsg.setTarget("BleService");
        eventMsg.setAction(Action.BLE_EVENT_SEND_PARAM);
        eventMsg.setData1(did);
        // The handler travels as data3, so BleService can report back to this request's callbacks.
        eventMsg.setData3(handler);
        EventBus.getDefault().post(eventMsg);
    }

    /** Reports a timeout to the callback unless interrupted within 30 seconds. */
    public static final class TimeoutThread extends Thread {
        /**
         * SystemClock.sleep does not end early on interrupt, so this volatile flag is what the
         * loop in run checks between sleeps.
         */
        public volatile boolean interrupted;
        public final BleParamCallback callback;
        /**
         * Counts whole seconds down from 30, one per loop pass.
         */
        public int remainingSeconds;

        public TimeoutThread(BleParamCallback callback) {
            this.callback = callback;
            this.remainingSeconds = 30;
        }

        @Override
        public final void interrupt() {
            super.interrupt();
            this.interrupted = true;
        }

        @Override
        public final void run() {
            // An interrupt takes effect after the current one-second sleep. For example, an
            // interrupt at 12.5 s stops the thread at about 13 s, with no timeout reported.
            while (this.remainingSeconds > 0) {
                if (this.interrupted) {
                    return;
                }
                SystemClock.sleep(1000L);
                this.remainingSeconds--;
            }
            // Checked again after the last sleep, so an interrupt during the final second still
            // suppresses onTimeout.
            if (!this.interrupted) {
                this.callback.onTimeout();
            }
        }
    }

    /**
     * Connect-flow step handed to ConnectFailedAction. For users with manage rights, it looks up
     * the sub device's product model code and requests that product's group distribution, then
     * passes the result to DeviceConfigHandler.
     */
    private static final class ConnectAction extends Lambda<Unit> implements Function0<Unit> {
        private final BleDeviceConnector connector;

        ConnectAction(BleDeviceConnector connector) {
            super(0);
            this.connector = connector;
        }

        @Override
        public Unit invoke() {
            boolean isOwner = true;
            Business business = Business.INSTANCE;
            Home home = business.getMHome();
            Integer ownerFlag = home != null ? home.getOwner() : null;
            if (!(ownerFlag != null && ownerFlag.intValue() == 1)) {
                Home home2 = business.getMHome();
                Integer rightCode = home2 != null ? home2.getRightCode() : null;
                if (!(rightCode != null && rightCode.intValue() == 1)) {
                    isOwner = false;
                }
            }
            // Users who are neither owner nor holders of right code 1 get no action.
            if (!isOwner) {
                return Unit.INSTANCE;
            }
            business.getMainDevice(connector.mid);
            SubDevice sub = business.getSubDevice(connector.mid, connector.port);
            // With no sub device, model code 0 is looked up, and the null sub device then stops
            // the request below.
            Integer modelCode = sub != null ? sub.getModelCode() : 0;
            ProductModel.DeviceModel model = GlobalModelUtils.Companion.findChildProductByModelCode(modelCode);
            if (model != null) {
                String code = model.getCode();
                // The request needs both a product code and a sub device. Otherwise the step
                // returns silently.
                if (code != null && sub != null) {
                    int modelCode2 = sub.getModelCode();
                    Activity hostActivity = connector.activity;
                    hostActivity.runOnUiThread(new androidx.activity.UiRefreshRunnable(hostActivity, 13));
                    Observable request = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(business.getMToken())
                        .productGroupDistribution(business.getLanguage(), code));
                    DeviceConfigHandler handler = new DeviceConfigHandler(modelCode2, 1, connector);
                    // Its kind 16 dismisses the loading shown above and shows the error.
                    TaggedCallbackAdapter errorHandler = new TaggedCallbackAdapter(connector, 16);
                    request.subscribe(handler, errorHandler);
                }
            }
            return Unit.INSTANCE;
        }
    }
}
