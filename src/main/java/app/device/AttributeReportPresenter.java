/*
 * Uploads attribute values that a BLE device reports, but only when they differ from the values
 * already stored for that sub device. The sub device is found by the reported did. Its product
 * model supplies the data points to send, and each one gets its incoming value or an empty string.
 * If no value changed, or the model is unknown, the view hears success at once and no request is
 * made. Otherwise a JSON body with hid, mid, addr and dps is posted, and the result goes to
 * handlers bound to the view's lifecycle. A missing sub device reports failure.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.mvp.BleDeviceView;
import app.dispatch2.PresenterConsumer;
import app.helpers.AppUtils;
import app.text.Logger;
import app.ui2.DeviceUpdateHandler;
import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

public final class AttributeReportPresenter extends BasePresenter<BleDeviceView> {
    /**
     * Built once with the token Business holds when the presenter is constructed; every request
     * from this presenter uses it.
     */
    public final HomgarClient client;
    public final DeviceHomeDispatcher cache;

    public AttributeReportPresenter() {
        String mToken = Business.INSTANCE.getMToken();
        this.client = ServiceGenerator.INSTANCE.createHomgarService(mToken);
        this.cache = new DeviceHomeDispatcher(4);
    }

    public final void reportAttribute(BleDeviceInfo bleDeviceInfo) {
        try {
            Logger logger = Logger.instance;
            String logTag = this.tag;
            StringBuilder sb = AppUtils.newBuilderWith("reportAttribute size=");
            ArrayList<DeviceAttribute> attributeList = bleDeviceInfo.getAttributeList();
            // Logs the size, or null when the device sent no list, before that null case returns
            // below.
            String sizeMessage = sb.append(attributeList != null ? Integer.valueOf(attributeList.size()) : null).toString();
            logger.getClass();
            Logger.logError(logTag, sizeMessage);

            // A device with no attribute list has nothing to compare, so it counts as a successful
            // report.
            if (bleDeviceInfo.getAttributeList() == null) {
                BleDeviceView bleDeviceView = this.view;
                if (bleDeviceView != null) {
                    bleDeviceView.onAttributeReported(true);
                    return;
                }
                return;
            }
            Business business = Business.INSTANCE;
            String did = bleDeviceInfo.getDid();
            // The did must be non-null; a null did throws here and reaches the caller through the
            // catch below.
            Intrinsics.checkNotNull(did);
            SubDevice bleSubDevice = business.getBleSubDevice(did);
            if (bleSubDevice != null) {
                JSONObject jSONObject = new JSONObject();
                Home mHome = business.getMHome();
                jSONObject.put("hid", mHome != null ? mHome.getHid() : null);
                jSONObject.put("mid", bleSubDevice.getMid());
                jSONObject.put("addr", bleSubDevice.getAddr());
                JSONArray jSONArray = new JSONArray();
                GlobalModelUtils.Companion modelUtils = GlobalModelUtils.Companion;
                int modelCode = bleSubDevice.getModelCode();
                modelUtils.getClass();
                ProductModel.DeviceModel deviceModel = GlobalModelUtils.findModelByModelCode(modelCode);
                // With no model for the code, dpList stays null, no data point is compared,
                // changed stays false, and the method reports success without a request.
                List<RecDeviceDpModel> dpList = deviceModel != null ? deviceModel.getDpList() : null;
                boolean changed = false;
                ArrayList<RecDeviceDpModel> arrayList = null;
                if (dpList != null) {
                    arrayList = new ArrayList<>();
                    for (RecDeviceDpModel dp : dpList) {
                        // Only data points of type 3 are compared and sent; all others are
                        // ignored.
                        if (dp.getDpType() == 3) {
                            arrayList.add(dp);
                        }
                    }
                }
                if (arrayList != null) {
                    for (RecDeviceDpModel recDeviceDpModel : arrayList) {
                        List<DeviceAttribute> attributeKv = bleSubDevice.getAttributeKv();
                        DeviceAttribute savedAttribute = null;
                        DeviceAttribute deviceAttribute = null;

                        if (attributeKv != null) {
                            Iterator<DeviceAttribute> it = attributeKv.iterator();
                            while (it.hasNext()) {
                                DeviceAttribute next = it.next();
                                // Matches by string, so a numeric dp id of 5 finds a stored dp_id
                                // of "5". The first match wins.
                                if (Intrinsics.areEqual(next.getDp_id(), String.valueOf(recDeviceDpModel.getDpId()))) {
                                    savedAttribute = next;
                                    break;
                                }
                            }
                        }
                        List<DeviceAttribute> attributeList2 = bleDeviceInfo.getAttributeList();
                        if (attributeList2 != null) {
                            Iterator<DeviceAttribute> it2 = attributeList2.iterator();
                            while (it2.hasNext()) {
                                DeviceAttribute next2 = it2.next();
                                if (Intrinsics.areEqual(next2.getDp_id(), String.valueOf(recDeviceDpModel.getDpId()))) {
                                    deviceAttribute = next2;
                                    break;
                                }
                            }
                        }
                        JSONObject jSONObject2 = new JSONObject();
                        jSONObject2.put("dp_id", recDeviceDpModel.getDpId());
                        String value;
                        // A data point absent from the incoming list is still sent, with an empty
                        // string as its value.
                        if (deviceAttribute == null || (value = deviceAttribute.getValue()) == null) {
                            value = "";
                        }
                        jSONObject2.put("value", value);
                        jSONArray.put(jSONObject2);
                        // Null equals null here, so a data point missing on both sides is no
                        // change. Example: stored "1", incoming "0" gives changed = true. Stored
                        // "1" and nothing incoming also counts, because "1" differs from null.
                        if (!Intrinsics.areEqual(savedAttribute != null ? savedAttribute.getValue() : null, deviceAttribute != null ? deviceAttribute.getValue() : null)) {
                            changed = true;
                        }
                    }
                }
                // One changed data point is enough to send the whole dps array, unchanged entries
                // included.
                if (!changed) {
                    Logger logger4 = Logger.instance;
                    String logTag4 = this.tag;
                    logger4.getClass();
                    Logger.logError(logTag4, "reportAttribute no device attribute change");
                    BleDeviceView bleDeviceView2 = this.view;
                    if (bleDeviceView2 != null) {
                        bleDeviceView2.onAttributeReported(true);
                        return;
                    }
                    return;
                }
                jSONObject.put("dps", jSONArray);
                RequestBody.Companion companion = RequestBody.Companion;
                String json = jSONObject.toString();
                Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
                Observable rxTransformObservable = BaseObservableKt.configuration(this.client.reportBleAttribute(companion.create(json, MediaType.Companion.parse("application/json; charset=utf-8"))));
                BleDeviceView bleDeviceView3 = this.view;
                // The view must be attached, since the request is bound to its lifecycle; a
                // detached view throws here instead of sending.
                Intrinsics.checkNotNull(bleDeviceView3);
                ((ObservableSubscribeProxy) rxTransformObservable.as(bleDeviceView3.bindLifecycle())).subscribe(new DeviceUpdateHandler(bleSubDevice, bleDeviceInfo, this, 1), new PresenterConsumer(this, 6));
                return;
            }
            // Reached only when no BLE sub device matches the did, which counts as a failed
            // report.
            BleDeviceView bleDeviceView4 = this.view;
            if (bleDeviceView4 != null) {
                bleDeviceView4.onAttributeReported(false);
            }
        } catch (Throwable thrown) {
            // JSONObject.put throws the checked JSONException; this reaches callers unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
