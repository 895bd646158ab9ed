/*
 * Reports a Bluetooth device's attribute values to the server during automatic adding, invoked
 * with a Context receiver. It takes the fragment's BleDevicePresenter and the bean's
 * BleDeviceInfo, finds the stored sub device by did, and pairs stored with reported values for
 * every type-3 data point of the device's model. Only when a value differs does it post a JSON
 * body through reportBleAttribute, bound to the view's lifecycle; when the attribute list, the sub
 * device or a change is missing it calls onAttributeReported(0, did) directly. Any throwable is
 * rethrown unchanged.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import android.content.Context;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import kotlin.jvm.functions.Function1;

import app.device.callback.DeviceStatusCallback;

import app.helpers.AppUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

import kotlin.Unit;

import app.base.BaseView;

import io.reactivex.Observable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.BleDevicePresenter;
import app.device.DeviceOperationConsumer;

import com.uber.autodispose.ObservableSubscribeProxy;

import app.text.Logger;

import app.device.mvp.BleAutoDeviceView;

public final class ReportAttributeAction extends Lambda implements Function1 {
    public final AddAutoMainFragment this$0;
    public final BleAutoDeviceBean $bean;

    /**
     * Note the argument order: the bean comes first and the fragment second.
     */
    public ReportAttributeAction(BleAutoDeviceBean bleAutoDeviceBean, AddAutoMainFragment addAutoMainFragment) {
        super(1);
        this.this$0 = addAutoMainFragment;
        this.$bean = bleAutoDeviceBean;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((Context) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Context $this$runOnUiThread) {
        Intrinsics.checkNotNullParameter($this$runOnUiThread, "$this$runOnUiThread");
        try {
            BaseMvpFragment fragment = this.this$0;
            // Assumes the fragment's presenter is a BleDevicePresenter; otherwise the cast throws
            // and the catch below rethrows it.
            BleDevicePresenter presenter = (BleDevicePresenter) fragment.getPresenter();
            BleDeviceInfo bleDeviceInfo = this.$bean.getBleDeviceInfo();
            Intrinsics.checkNotNullParameter(bleDeviceInfo, "bleDeviceInfo");
            String tag = presenter.tag;
            StringBuilder builder = AppUtils.newBuilderWith("reportAttribute size=");
            ArrayList<DeviceAttribute> attributeList = bleDeviceInfo.getAttributeList();
            // With no attribute list the size appends as "null", so the log reads "reportAttribute
            // size=null"; with three attributes it reads "reportAttribute size=3".
            String sizeMessage = builder.append(attributeList != null ? Integer.valueOf(attributeList.size()) : null)
                    .toString();
            Logger.logError(tag, sizeMessage);
            // No reported attributes means nothing to compare: result 0 goes to the view if one is
            // attached, and no request is made.
            if (bleDeviceInfo.getAttributeList() == null) {
                BleAutoDeviceView view = (BleAutoDeviceView) presenter.view;
                if (view != null) {
                    String did = bleDeviceInfo.getDid();
                    // did must be set; checkNotNull throws a NullPointerException otherwise.
                    Intrinsics.checkNotNull(did);
                    view.onAttributeReported(0, did);
                }
                return;
            }
            Business business = Business.INSTANCE;
            String did = bleDeviceInfo.getDid();
            Intrinsics.checkNotNull(did);
            // The sub device held by Business for this did supplies mid, addr, model code and the
            // stored values; finding none ends the same way as a missing list.
            SubDevice bleSubDevice = business.getBleSubDevice(did);
            if (bleSubDevice == null) {
                BleAutoDeviceView view = (BleAutoDeviceView) presenter.view;
                if (view != null) {
                    String deviceDid = bleDeviceInfo.getDid();
                    Intrinsics.checkNotNull(deviceDid);
                    view.onAttributeReported(0, deviceDid);
                }
                return;
            }
            JSONObject jsonObject = new JSONObject();
            Home mHome = business.getMHome();
            // org.json's put drops the key for a null value, so with no current home the body
            // carries no hid.
            jsonObject.put("hid", mHome != null ? mHome.getHid() : null);
            jsonObject.put("mid", bleSubDevice.getMid());
            jsonObject.put("addr", bleSubDevice.getAddr());
            JSONArray array = new JSONArray();
            // An unknown model code or a model without a dp list leaves typedDps null, so nothing
            // is compared and the no-change path below is taken.
            ProductModel.DeviceModel model = GlobalModelUtils.findModelByModelCode(bleSubDevice.getModelCode());

            // Only data points of type 3 are reported
            Iterable<?> dpList;
            ArrayList<RecDeviceDpModel> typedDps;
            if (model != null && (dpList = model.getDpList()) != null) {
                typedDps = new ArrayList<>();
                for (Object item : dpList) {
                    if (((RecDeviceDpModel) item).getDpType() == 3) {
                        typedDps.add((RecDeviceDpModel) item);
                    }
                }
            } else {
                typedDps = null;
            }

            // Set when a reported value differs from the one stored on the sub device
            boolean changed = false;
            if (typedDps != null) {
                // For each data point the first stored and the first reported attribute whose
                // dp_id equals the decimal dp id are picked, e.g. dp id 12 matches dp_id "12".
                for (RecDeviceDpModel dp : typedDps) {
                    DeviceAttribute stored = null;
                    Iterable<?> attributeKv = bleSubDevice.getAttributeKv();
                    if (attributeKv != null) {
                        for (Object item : attributeKv) {
                            if (Intrinsics.areEqual(((DeviceAttribute) item).getDp_id(), String.valueOf(dp.getDpId()))) {
                                stored = (DeviceAttribute) item;
                                break;
                            }
                        }
                    }
                    DeviceAttribute reported = null;
                    Iterable<?> reportedList = bleDeviceInfo.getAttributeList();
                    if (reportedList != null) {
                        for (Object item : reportedList) {
                            if (Intrinsics.areEqual(((DeviceAttribute) item).getDp_id(), String.valueOf(dp.getDpId()))) {
                                reported = (DeviceAttribute) item;
                                break;
                            }
                        }
                    }
                    JSONObject dpObject = new JSONObject();
                    dpObject.put("dp_id", dp.getDpId());
                    String value;
                    // Every type-3 data point is written to the body, with "" when the device
                    // reported no value for it.
                    if (reported == null || (value = reported.getValue()) == null) {
                        value = "";
                    }
                    dpObject.put("value", value);
                    array.put(dpObject);
                    // The raw values, nulls included, decide the change: stored "1" with reported
                    // "1", or both null, counts as unchanged, but stored "1" with nothing reported
                    // counts as changed and sends "".
                    if (!Intrinsics.areEqual(stored != null ? stored.getValue() : null,
                            reported != null ? reported.getValue() : null)) {
                        changed = true;
                    }
                }
            }

            if (!changed) {
                Logger.logError(presenter.tag, "reportAttribute no device attribute change");
                BleAutoDeviceView view = (BleAutoDeviceView) presenter.view;
                if (view != null) {
                    String deviceDid = bleDeviceInfo.getDid();
                    Intrinsics.checkNotNull(deviceDid);
                    view.onAttributeReported(0, deviceDid);
                }
            } else {
                // dps is attached only on the sending path.
                jsonObject.put("dps", array);
                String json = jsonObject.toString();
                RequestBody body = RequestBody.Companion.create(json,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(presenter.homgarClient.reportBleAttribute(body));
                BaseView attachedView = presenter.view;
                // Unlike the early exits, this path needs an attached view; checkNotNull throws if
                // it is null.
                Intrinsics.checkNotNull(attachedView);
                ((ObservableSubscribeProxy) observable.as(((BleAutoDeviceView) attachedView).bindLifecycle()))
                        .subscribe(new DeviceOperationConsumer(bleSubDevice, bleDeviceInfo, presenter, 0, 0),
                                new DeviceStatusCallback(0, 1, presenter, bleDeviceInfo));
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so this throw only lets the method end on a throw; the
            // caught throwable propagates with its own type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at run time and the original throwable
        // leaves unchanged.
        throw (T) thrown;
    }
}
