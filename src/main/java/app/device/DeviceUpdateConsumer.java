/*
 * Handles the successful server reply to a sub-device change and brings the local caches in line
 * with it. The kind field picks one of three flows: 1 saves a new parameter string on a sub-device
 * for SubDeviceSettingPresenter, 0 applies a sub-device deletion for SubDeviceParamPresenter, and
 * any other value applies the same deletion for SubDeviceModel. Each flow hides loading and
 * compares the returned home version with the cached one. When the versions line up it patches
 * Business and the owner's store; otherwise it asks the home screen for a full reload, and either
 * way it ends by telling the view the change is done.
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

import app.device.mvp.DeleteSubDeviceView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.SensorSettingsView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;
import app.base.BasePresenter;

public final class DeviceUpdateConsumer implements Consumer {

    /**
     * Cast in accept to the presenter type that the kind expects; a mismatched pair fails with
     * ClassCastException.
     */
    public final BasePresenter owner;
    public final String mid;
    /**
     * Holds a String parameter for kind 1 and a DeleteSubDeviceInfo for every other kind.
     */
    public final Object payload;
    /**
     * Sub-device channel within the main device looked up by mid; it selects the sub-device to
     * update or remove.
     */
    public final int channel;
    public final int kind;

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 1: {
                SubDeviceSettingPresenter subDeviceSettingPresenter = (SubDeviceSettingPresenter) owner;
                String str = mid;
                int i = channel;
                String str2 = (String) payload;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(subDeviceSettingPresenter, "this$0");
                Intrinsics.checkNotNullParameter(str, "$MID");
                Intrinsics.checkNotNullParameter(str2, "$param");
                SubDeviceParamView paramView = (SubDeviceParamView) subDeviceSettingPresenter.view;
                if (paramView != null) {
                    // Loading is hidden before the response is unwrapped, so the spinner goes away
                    // before any later step can fail.
                    paramView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                Home mHome = Business.INSTANCE.getMHome();
                boolean z = true;
                // The local patch is used only when the server's home version is exactly one past
                // the cached one, so no other change lies between them. Example: a cached 7 and a
                // reply of 8 patch in place, while a reply of 9, a missing home or a null cached
                // version falls to the full reload.
                if (mHome == null || mHome.getHomeVersion() == null || paramVerResponse.getHomeVersion() - 1 != mHome.getHomeVersion()) {
                    z = false;
                }
                if (z) {
                    MainDevice mainDevice = Business.INSTANCE.getMainDevice(str);
                    SubDevice subDevice = Business.INSTANCE.getSubDevice(str, i);
                    // The param is set only when the sub-device is cached, and the write-back
                    // below also needs the main device.
                    if (subDevice != null) {
                        subDevice.setParam(str2);
                    }
                    if (!(mainDevice == null || subDevice == null)) {
                        mainDevice.setSubDevice(subDevice);
                        // The updated main device goes to both the owner's store and Business so
                        // the two stay in step.
                        subDeviceSettingPresenter.deviceStore.updateDevice(mainDevice);
                        Business.INSTANCE.updateMainDevice(mainDevice);
                    }
                    // Moves the cached home to the reply's version; a null result leaves the
                    // store's home unchanged.
                    Home updateHomeVersion = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, Business.INSTANCE);
                    if (updateHomeVersion != null) {
                        subDeviceSettingPresenter.deviceStore.updateHome(updateHomeVersion);
                    }
                    EventMsg create = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(create, Action.UPDATE_HOME_FRAGMENT, create);
                } else {
                    // The versions disagree, so the cache is left as it is and the home screen is
                    // asked to reload everything.
                    EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                }
                SubDeviceParamView subDeviceParamView = (SubDeviceParamView) subDeviceSettingPresenter.view;
                if (subDeviceParamView != null) {
                    // Reached after either branch, so the view hears of success whether the cache
                    // was patched or a reload was requested.
                    subDeviceParamView.onParamSet();
                    return;
                }
                return;
            }
            case 0: {
                SubDeviceParamPresenter subDeviceParamPresenter = (SubDeviceParamPresenter) owner;
                String str3 = mid;
                DeleteSubDeviceInfo deleteSubDeviceInfo = (DeleteSubDeviceInfo) payload;
                int i2 = channel;
                Optional optional2 = (Optional) obj;
                Intrinsics.checkNotNullParameter(subDeviceParamPresenter, "this$0");
                Intrinsics.checkNotNullParameter(str3, "$MID");
                Intrinsics.checkNotNullParameter(deleteSubDeviceInfo, "$deleteSubDevice");
                DeleteSubDeviceView deleteSubDeviceView = (DeleteSubDeviceView) subDeviceParamPresenter.view;
                if (deleteSubDeviceView != null) {
                    deleteSubDeviceView.hideLoading();
                }
                ParamVerResponse paramVerResponse2 = (ParamVerResponse) optional2.get();
                Home mHome2 = Business.INSTANCE.getMHome();
                boolean z2 = true;
                if (mHome2 == null || mHome2.getHomeVersion() == null || paramVerResponse2.getHomeVersion() - 1 != mHome2.getHomeVersion()) {
                    z2 = false;
                }
                if (z2) {
                    MainDevice mainDevice2 = Business.INSTANCE.getMainDevice(str3);
                    if (mainDevice2 != null) {
                        // Each sub-device returned by the server is written into the main device
                        // before the deleted channel is removed, so the removal runs on the
                        // refreshed list.
                        int size = deleteSubDeviceInfo.getResultSubDevices().size();
                        for (int i3 = 0; i3 < size; i3++) {
                            Object obj2 = deleteSubDeviceInfo.getResultSubDevices().get(i3);
                            Intrinsics.checkNotNullExpressionValue(obj2, "deleteSubDevice.resultSubDevices[index]");
                            mainDevice2.setSubDevice((SubDevice) obj2);
                        }
                        mainDevice2.removeSubDevice(str3, i2);
                        Business.INSTANCE.updateMainDevice(mainDevice2);
                        // Persisted through the presenter's executor, whereas the SubDeviceModel
                        // flow hands the device to its disposables object instead.
                        subDeviceParamPresenter.executor.saveMainDevice(mainDevice2);
                    }
                    // Records the reply's version as current even when the main device was not
                    // cached, so the next reply is compared against it.
                    Business.INSTANCE.updateCurrentHomeParamVer(paramVerResponse2.getHomeVersion());
                    EventMsg create2 = new EventMsg();
                    create2.setMode("multi");
                    ViewUtilsKt.setActionAndPost(create2, Action.UPDATE_HOME_FRAGMENT, create2);
                } else {
                    EventMsg createTargetMsg2 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg2, Action.UPDATE_HOME, createTargetMsg2);
                }
                DeleteSubDeviceView deleteSubDeviceView2 = (DeleteSubDeviceView) subDeviceParamPresenter.view;
                if (deleteSubDeviceView2 != null) {
                    deleteSubDeviceView2.onDeleteDone();
                    return;
                }
                return;
            }
            // Same flow as kind 0, reporting to SensorSettingsView through SubDeviceModel.
            default: {
                SubDeviceModel subDeviceModel = (SubDeviceModel) owner;
                String str4 = mid;
                DeleteSubDeviceInfo deleteSubDeviceInfo2 = (DeleteSubDeviceInfo) payload;
                int i4 = channel;
                Optional optional3 = (Optional) obj;
                Intrinsics.checkNotNullParameter(subDeviceModel, "this$0");
                Intrinsics.checkNotNullParameter(str4, "$MID");
                Intrinsics.checkNotNullParameter(deleteSubDeviceInfo2, "$deleteSubDevice");
                SensorSettingsView sensorSettingsView2 = (SensorSettingsView) subDeviceModel.view;
                if (sensorSettingsView2 != null) {
                    sensorSettingsView2.hideLoading();
                }
                ParamVerResponse paramVerResponse3 = (ParamVerResponse) optional3.get();
                Home mHome3 = Business.INSTANCE.getMHome();
                boolean z3 = true;
                // Uses the same version rule as the other flows: one step ahead patches, and
                // anything else reloads.
                if (mHome3 == null || mHome3.getHomeVersion() == null || paramVerResponse3.getHomeVersion() - 1 != mHome3.getHomeVersion()) {
                    z3 = false;
                }
                if (z3) {
                    MainDevice mainDevice3 = Business.INSTANCE.getMainDevice(str4);
                    if (mainDevice3 != null) {
                        int size2 = deleteSubDeviceInfo2.getResultSubDevices().size();
                        for (int i5 = 0; i5 < size2; i5++) {
                            Object obj3 = deleteSubDeviceInfo2.getResultSubDevices().get(i5);
                            Intrinsics.checkNotNullExpressionValue(obj3, "deleteSubDevice.resultSubDevices[index]");
                            mainDevice3.setSubDevice((SubDevice) obj3);
                        }
                        mainDevice3.removeSubDevice(str4, i4);
                        Business.INSTANCE.updateMainDevice(mainDevice3);
                        // Instead of saving through an executor, this flow hands the changed
                        // device to the model's onDeviceChanged.
                        subDeviceModel.getDisposables().onDeviceChanged(mainDevice3);
                    }
                    Business.INSTANCE.updateCurrentHomeParamVer(paramVerResponse3.getHomeVersion());
                    EventMsg create3 = new EventMsg();
                    create3.setMode("multi");
                    ViewUtilsKt.setActionAndPost(create3, Action.UPDATE_HOME_FRAGMENT, create3);
                } else {
                    EventMsg createTargetMsg3 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg3, Action.UPDATE_HOME, createTargetMsg3);
                }
                SensorSettingsView sensorSettingsView3 = (SensorSettingsView) subDeviceModel.view;
                if (sensorSettingsView3 != null) {
                    sensorSettingsView3.onDeleteDone();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Builds the parameter-setting flow; kind is fixed at 1, so the payload is always the String
     * param.
     */
    public DeviceUpdateConsumer(SubDeviceSettingPresenter subDeviceSettingPresenter, String str, int i, String str2) {
        this.kind = 1;
        this.owner = subDeviceSettingPresenter;
        this.mid = str;
        this.channel = i;
        this.payload = str2;
    }

    /**
     * Builds a deletion flow with the kind given by the caller; passing 1 here would make accept
     * cast the DeleteSubDeviceInfo payload to String and fail.
     */
    public DeviceUpdateConsumer(BasePresenter subDeviceParamPresenter, String str, DeleteSubDeviceInfo deleteSubDeviceInfo, int i, int i2) {
        kind = i2;
        owner = subDeviceParamPresenter;
        mid = str;
        payload = deleteSubDeviceInfo;
        channel = i;
    }
}
