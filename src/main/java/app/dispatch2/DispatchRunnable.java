/*
 * Runs one of several deferred UI and service actions chosen by an integer code, casting the
 * stored target to the type that code expects. Codes 7 to 23 each call into one service, fragment,
 * connector or callback; any other code falls out of the switch and returns normally. Checked
 * exceptions from JSON building and sleeping are rethrown unchanged through the generic rethrow
 * helper, which keeps run within the Runnable signature. Code 18 does the most work: it chooses
 * between a real-time status subscription and a one-off state query by comparing server-adjusted
 * time with the fragment's last subscribe time.
 */
package app.dispatch2;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.AddDeviceStep;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.service.aliLinkkit.AliMqttService;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartManageFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceConnectionChooseFragment;
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment;
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFFragment;
import com.lorrotor.homgar.ui.fragment.home.MemberListFragment;
import com.lorrotor.homgar.ui.fragment.login.RegisterPasswordFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;


import app.activity.ReactViewUtils;
import app.device.HomgarClientPresenter;
import app.device.MemberListPresenter;
import app.device.callback.DeviceStatusCallback;
import app.device.mvp.DeviceView;
import app.helpers.AppUtils;
import app.text.BleDeviceConnector;
import app.text.Logger;
import app.ui.adapter.ControlCenterSubdeviceAdapter;
import app.dialog.MiscUtils;
import app.base.BaseView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Each instance pairs one target with one action code; if they do not match, the cast in run
 * throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object target;

    public DispatchRunnable(Object obj, int action) {
        this.action = action;
        this.target = obj;
    }

    public final void run() {
        try {
            boolean condition = false;
            switch (this.action) {
                case 7:
                    ((AliMqttService) this.target).deinitIot();
                    return;
                case 8:
                    SpSmartManageFragment spSmartManageFragment = (SpSmartManageFragment) this.target;
                    int smartManageIndex = SpSmartManageFragment.DEFAULT_INDEX;
                    // Kotlin null check on the captured outer instance, repeated in the cases
                    // below; a null target throws NullPointerException naming this$0.
                    Intrinsics.checkNotNullParameter(spSmartManageFragment, "this$0");
                    spSmartManageFragment.refreshScenes();
                    return;
                case 9:
                    AddMainDeviceConnectionChooseFragment addMainDeviceConnectionChooseFragment = (AddMainDeviceConnectionChooseFragment) this.target;
                    int chooseDefault = AddMainDeviceConnectionChooseFragment.DEFAULT_VALUE;
                    Intrinsics.checkNotNullParameter(addMainDeviceConnectionChooseFragment, "this$0");
                    AddDeviceStep addDeviceStep = addMainDeviceConnectionChooseFragment.selectedStep;
                    // selectedStep must be set before this task runs; if it is null, checkNotNull
                    // throws and no navigation happens.
                    Intrinsics.checkNotNull(addDeviceStep);
                    addMainDeviceConnectionChooseFragment.navigateToStep(false, addDeviceStep);
                    return;
                case 10:
                    HCC018FRFSettingsFragment hCC018FRFSettingsFragment = (HCC018FRFSettingsFragment) this.target;
                    int defaultAddr = HCC018FRFSettingsFragment.DEFAULT_ADDR;
                    Intrinsics.checkNotNullParameter(hCC018FRFSettingsFragment, "this$0");
                    ControlCenterSubdeviceAdapter controlCenterSubdeviceAdapter = hCC018FRFSettingsFragment.sensorAdapter;
                    // If the adapter was never assigned, control falls through to
                    // throwUninitializedPropertyAccessException.
                    if (controlCenterSubdeviceAdapter != null) {
                        String str = hCC018FRFSettingsFragment.getSensorParam();
                        Intrinsics.checkNotNullParameter(str, "param");
                        // The parameter is set before refresh, and notifyDataSetChanged comes
                        // last, so the list is redrawn after the adapter state changes.
                        controlCenterSubdeviceAdapter.setParam(str);
                        controlCenterSubdeviceAdapter.refresh();
                        controlCenterSubdeviceAdapter.notifyDataSetChanged();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("sensorAdapter");
                    // Never reached because the previous call always throws; it only ends the case
                    // for the compiler.
                    throw null;
                case 11:
                    // Held as QMUIFragment so popBackStack is called through the base type.
                    QMUIFragment qMUIFragment = (HCS012ARFSettingsFragment) this.target;
                    Intrinsics.checkNotNullParameter(qMUIFragment, "this$0");
                    qMUIFragment.popBackStack();
                    return;
                case 12:
                    SecondSensorSettingsFragment secondSensorSettingsFragment = (SecondSensorSettingsFragment) this.target;
                    Intrinsics.checkNotNullParameter(secondSensorSettingsFragment, "this$0");
                    secondSensorSettingsFragment.updateView();
                    return;
                case 13:
                    HCS0528ARFFragment hCS0528ARFFragment = (HCS0528ARFFragment) this.target;
                    Intrinsics.checkNotNullParameter(hCS0528ARFFragment, "this$0");
                    hCS0528ARFFragment.refreshView();
                    return;
                case 14:
                    HCS0530THOFragment hCS0530THOFragment = (HCS0530THOFragment) this.target;
                    Intrinsics.checkNotNullParameter(hCS0530THOFragment, "this$0");
                    hCS0530THOFragment.refreshPanel();
                    return;
                case 15:
                    HCS666FRF_XSettingsFragment hCS666FRF_XSettingsFragment = (HCS666FRF_XSettingsFragment) this.target;
                    int hcs666Index = HCS666FRF_XSettingsFragment.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(hCS666FRF_XSettingsFragment, "this$0");
                    hCS666FRF_XSettingsFragment.refreshUi();
                    return;
                case 16:
                    HCS999FRFFragment hCS999FRFFragment = (HCS999FRFFragment) this.target;
                    Intrinsics.checkNotNullParameter(hCS999FRFFragment, "this$0");
                    hCS999FRFFragment.updateDisplay();
                    return;
                case 17:
                    HCS999FRF_PFragment hCS999FRF_PFragment = (HCS999FRF_PFragment) this.target;
                    Intrinsics.checkNotNullParameter(hCS999FRF_PFragment, "this$0");
                    hCS999FRF_PFragment.refreshPanelValues();
                    return;
                case 18:
                    HIS019WRF_V3Fragment hIS019WRF_V3Fragment = (HIS019WRF_V3Fragment) this.target;
                    int his019Value = HIS019WRF_V3Fragment.Constants.DEFAULT_VALUE;
                    Intrinsics.checkNotNullParameter(hIS019WRF_V3Fragment, "this$0");
                    // Without a connection the case sends no request at all.
                    if (hIS019WRF_V3Fragment.connection == null) {
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    Business business = Business.INSTANCE;
                    // getApiTimeDiff is multiplied by 1000, so it is treated as seconds and added
                    // to local milliseconds; e.g. a diff of 3 with local time 1,000,000 gives
                    // 1,003,000.
                    long timestamp = (business.getApiTimeDiff() * 1000) + currentTimeMillis;
                    Logger instance = Logger.instance;
                    String tag = hIS019WRF_V3Fragment.tag;
                    String message = MiscUtils.newBuilderWithLong("timestamp:", timestamp, ", lastSubscribeTime:").append(hIS019WRF_V3Fragment.lastSubscribeTime).toString();
                    instance.getClass();
                    // Both times are logged on every run, before the branch is chosen.
                    Logger.logError(tag, message);
                    // When the adjusted time has reached lastSubscribeTime, a real-time status
                    // subscription is requested; otherwise a one-off state query is sent. E.g.
                    // timestamp 5000 against lastSubscribeTime 4000 takes the subscribe path, and
                    // 3000 takes the query path.
                    if (timestamp >= hIS019WRF_V3Fragment.lastSubscribeTime) {
                        HomgarClientPresenter presenter = hIS019WRF_V3Fragment.getPresenter();
                        String mid = hIS019WRF_V3Fragment.mid;
                        int addr = hIS019WRF_V3Fragment.getAddr();
                        MainDevice mainDevice = hIS019WRF_V3Fragment.mainDevice;
                        // The subscribe path needs the fragment's main device to have an IoT id;
                        // without one the case returns with no request.
                        if (!(mainDevice == null || mainDevice.getIotId() == null)) {
                            Intrinsics.checkNotNullParameter(mid, "MID");
                            // Device name and product key come from the Business lookup by mid,
                            // not from the fragment's mainDevice; JSONObject.put with a null value
                            // removes the key, so a failed lookup leaves both out of the body.
                            MainDevice mainDevice2 = business.getMainDevice(mid);
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put("mid", mid);
                            jSONObject.put("addr", addr);
                            jSONObject.put("deviceName", mainDevice2 != null ? mainDevice2.getDeviceName() : null);
                            jSONObject.put("productKey", mainDevice2 != null ? mainDevice2.getProductKey() : null);
                            RequestBody body = AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"));
                            Observable observable = BaseObservableKt.configuration(presenter.client.subscribeRealtimeStatus(body));
                            BaseView view = presenter.view;
                            // The presenter must still have its view; a null view throws here,
                            // before any request is subscribed.
                            Intrinsics.checkNotNull(view);
                            ((ObservableSubscribeProxy) observable.as(((DeviceView) view).bindToLifecycle())).subscribe(new DeviceStatusCallback(addr, 3, presenter, mid), new PresenterResponseHandler(presenter, 20));
                            return;
                        }
                        return;
                    }
                    // Query path: the body holds only mid and addr, and mainDevice is not checked.
                    HomgarClientPresenter presenter2 = hIS019WRF_V3Fragment.getPresenter();
                    String mid2 = hIS019WRF_V3Fragment.mid;
                    int addr2 = hIS019WRF_V3Fragment.getAddr();
                    Intrinsics.checkNotNullParameter(mid2, "MID");
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("mid", mid2);
                    jSONObject2.put("addr", addr2);
                    RequestBody body2 = AppUtils.createJsonBody(jSONObject2, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"));
                    // Both paths subscribe the same DeviceStatusCallback built with addr and 3,
                    // and the same PresenterResponseHandler code 20, so their responses are
                    // handled alike.
                    Observable observable2 = BaseObservableKt.configuration(presenter2.client.queryRealTimeState(body2));
                    BaseView view2 = presenter2.view;
                    Intrinsics.checkNotNull(view2);
                    ((ObservableSubscribeProxy) observable2.as(((DeviceView) view2).bindToLifecycle())).subscribe(new DeviceStatusCallback(addr2, 3, presenter2, mid2), new PresenterResponseHandler(presenter2, 20));
                    return;
                case 19:
                    HWG004WRFFragment hWG004WRFFragment = (HWG004WRFFragment) this.target;
                    Intrinsics.checkNotNullParameter(hWG004WRFFragment, "this$0");
                    hWG004WRFFragment.updateView();
                    return;
                case 20:
                    MemberListFragment memberListFragment = (MemberListFragment) this.target;
                    int memberListIndex = MemberListFragment.DEFAULT_INDEX;
                    // The cast below assumes the fragment's presenter is a MemberListPresenter;
                    // refreshMembers is passed false.
                    Intrinsics.checkNotNullParameter(memberListFragment, "this$0");
                    ((MemberListPresenter) memberListFragment.getPresenter()).refreshMembers(false);
                    return;
                case 21:
                    QMUIFragment registerPasswordFragment = (RegisterPasswordFragment) this.target;
                    int registerIndex = RegisterPasswordFragment.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(registerPasswordFragment, "this$0");
                    // This blocks whichever thread runs the task for 500 ms before isAttachedToActivity() is
                    // checked. An InterruptedException leaves through rethrow unchanged.
                    Thread.sleep(500);
                    // Finishing is skipped when the fragment detached during the wait or no HomGar
                    // activity is found for it.
                    if (registerPasswordFragment.isAttachedToActivity()) {
                        HomGarBaseActivity homGarActivity = ReactViewUtils.getHomGarActivity(registerPasswordFragment);
                        if (homGarActivity != null) {
                            homGarActivity.finish();
                            return;
                        }
                        return;
                    }
                    return;
                case 22:
                    BleDeviceConnector bleDeviceConnector = (BleDeviceConnector) this.target;
                    Intrinsics.checkNotNullParameter(bleDeviceConnector, "this$0");
                    // Connecting starts only while the connector's activity is not finishing.
                    if (!bleDeviceConnector.activity.isFinishing()) {
                        bleDeviceConnector.startConnect();
                        return;
                    }
                    return;
                case 23:
                    Function2 callback = (Function2) this.target;
                    // Here the target is a two-argument Kotlin function, not a UI object; its
                    // second argument is passed as null.
                    Intrinsics.checkNotNullParameter(callback, "$callback");
                    callback.invoke(Boolean.TRUE, null);
                    return;
            }
        } catch (Throwable throwable) {
            // Every throwable, checked or not, leaves unwrapped; the throw keyword only satisfies
            // the compiler, since rethrow never returns.
            throw rethrow(throwable);
        }
    }

    // Passes checked exceptions (JSONObject.put, Thread.sleep) through unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at run time, so this cast never fails and the original throwable is thrown
        // as is.
        throw (T) thrown;
    }
}
