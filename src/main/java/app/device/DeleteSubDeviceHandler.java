/*
 * Handles a successful sub-device delete response for one of two presenters, chosen by type. Each
 * branch hides the loading indicator, then compares the server's home version with the cached
 * home. If the server is exactly one version ahead, it patches the cached main device in place,
 * stores the new version and posts a multi-mode home-fragment refresh. Otherwise it posts a full
 * home update to HomeFragment. Either way the view is told the delete finished.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.device.mvp.DeviceDeleteView;
import app.device.mvp.SubDeviceDeleteView;
import app.base.BasePresenter;
import io.reactivex.functions.Consumer;

/**
 * Success consumer for sub-device deletion, shared by two presenters. Type 0 casts owner to
 * SubDeviceUpdatePresenter and any other type casts it to StatisticsPresenter, so a
 * mismatched owner throws ClassCastException.
 */
public final class DeleteSubDeviceHandler implements Consumer {
    /**
     * Selects the branch in accept: 0 means the owner is a SubDeviceUpdatePresenter, any other
     * value means it is a StatisticsPresenter.
     */
    public final int type;
    public final BasePresenter owner;
    /**
     * Main device id, used both to look up the cached MainDevice and as the first argument to
     * removeSubDevice.
     */
    public final String MID;
    /**
     * Request that was sent; its result sub-devices are written back into the cached main device
     * on the local-patch path.
     */
    public final DeleteSubDeviceInfo deleteSubDevice;
    /**
     * Address of the sub-device being removed from the cached main device.
     */
    public final int addr;

    public DeleteSubDeviceHandler(BasePresenter basePresenter, String str, DeleteSubDeviceInfo deleteSubDeviceInfo, int i2, int i3) {
        this.type = i3;
        this.owner = basePresenter;
        this.MID = str;
        this.deleteSubDevice = deleteSubDeviceInfo;
        this.addr = i2;
    }

    /**
     * Expects obj to be an Optional wrapping a ParamVerResponse; any other type fails the cast,
     * and the wrapped value is read with get() without an emptiness check.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.type) {
            case 0: {
                SubDeviceUpdatePresenter subDeviceUpdatePresenter = (SubDeviceUpdatePresenter) this.owner;
                String str = this.MID;
                DeleteSubDeviceInfo deleteSubDeviceInfo = this.deleteSubDevice;
                int i2 = this.addr;
                Optional optional = (Optional) obj;
                DeviceDeleteView deviceDeleteView = subDeviceUpdatePresenter.view;
                if (deviceDeleteView != null) {
                    // The loading indicator is hidden before any other work, so it is cleared even
                    // if a later step throws.
                    deviceDeleteView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                Business instance = Business.INSTANCE;
                Home mHome = instance.getMHome();
                // Local data is only patched when the server is exactly one version ahead
                boolean versionMatches = false;
                if (mHome != null) {
                    // Example: the server reports 8 and the cached home holds 7, so 8 - 1 = 7
                    // matches and the local patch runs. A cached 6, a null cached version or no
                    // current home all take the else branch instead.
                    long homeVersion = paramVerResponse.getHomeVersion() - ((long) 1);
                    Long homeVersion2 = mHome.getHomeVersion();
                    versionMatches = homeVersion2 != null && homeVersion == homeVersion2.longValue();
                }
                if (versionMatches) {
                    // If the main device is not cached, the patch is skipped, but the version is
                    // still stored and the refresh is still posted.
                    MainDevice mainDevice2 = instance.getMainDevice(str);
                    if (mainDevice2 != null) {
                        int size = deleteSubDeviceInfo.getResultSubDevices().size();
                        // Each returned sub-device is written back before the removal, so the
                        // device reflects the server result. An empty result list only performs
                        // the removal.
                        for (int i3 = 0; i3 < size; i3++) {
                            SubDevice subDevice = deleteSubDeviceInfo.getResultSubDevices().get(i3);
                            mainDevice2.setSubDevice(subDevice);
                        }
                        mainDevice2.removeSubDevice(str, i2);
                        // The patched device is stored back in Business before it is dispatched,
                        // so listeners read the updated copy.
                        Business.INSTANCE.updateMainDevice(mainDevice2);
                        subDeviceUpdatePresenter.requestGate.dispatchDevice(mainDevice2);
                    }
                    // Stores the server version so that the next response is checked against it.
                    // Without this, the next delete would fail the one-ahead test and fall back to
                    // a full update.
                    Business.INSTANCE.updateCurrentHomeParamVer(paramVerResponse.getHomeVersion());
                    EventMsg eventMsg = new EventMsg();
                    eventMsg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    // Fallback when the versions do not line up: the local cache is left untouched
                    // and HomeFragment is asked for a full update.
                    ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                }
                DeviceDeleteView deviceDeleteView2 = subDeviceUpdatePresenter.view;
                if (deviceDeleteView2 != null) {
                    // onDeleted runs on both paths, after the refresh event has been posted.
                    deviceDeleteView2.onDeleted();
                }
                return;
            }
            default: {
                // Same flow as type 0. The only difference is that the patched device is kept
                // through executor.saveMainDevice rather than requestGate.update.
                StatisticsPresenter subDeviceDeletePresenter = (StatisticsPresenter) this.owner;
                // From here the steps match the type 0 branch step for step, using this
                // presenter's SubDeviceDeleteView.
                String str = this.MID;
                DeleteSubDeviceInfo deleteSubDeviceInfo = this.deleteSubDevice;
                int i2 = this.addr;
                Optional optional = (Optional) obj;
                SubDeviceDeleteView subDeviceDeleteView = subDeviceDeletePresenter.view;
                if (subDeviceDeleteView != null) {
                    subDeviceDeleteView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                Business instance = Business.INSTANCE;
                Home mHome = instance.getMHome();
                boolean versionMatches = false;
                if (mHome != null) {
                    long homeVersion = paramVerResponse.getHomeVersion() - ((long) 1);
                    Long homeVersion2 = mHome.getHomeVersion();
                    versionMatches = homeVersion2 != null && homeVersion == homeVersion2.longValue();
                }
                if (versionMatches) {
                    MainDevice mainDevice2 = instance.getMainDevice(str);
                    if (mainDevice2 != null) {
                        int size = deleteSubDeviceInfo.getResultSubDevices().size();
                        for (int i3 = 0; i3 < size; i3++) {
                            SubDevice subDevice = deleteSubDeviceInfo.getResultSubDevices().get(i3);
                            mainDevice2.setSubDevice(subDevice);
                        }
                        mainDevice2.removeSubDevice(str, i2);
                        Business.INSTANCE.updateMainDevice(mainDevice2);
                        // The only call that differs from the type 0 branch in this path.
                        subDeviceDeletePresenter.executor.saveMainDevice(mainDevice2);
                    }
                    Business.INSTANCE.updateCurrentHomeParamVer(paramVerResponse.getHomeVersion());
                    EventMsg eventMsg = new EventMsg();
                    eventMsg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                }
                SubDeviceDeleteView subDeviceDeleteView2 = subDeviceDeletePresenter.view;
                if (subDeviceDeleteView2 != null) {
                    subDeviceDeleteView2.onDeleted();
                }
                return;
            }
        }
    }
}
