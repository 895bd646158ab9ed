package app.addauto.listeners;

import android.app.Activity;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.BleDevice;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import app.activity.ReactViewUtils;
import ble.BleManager;
import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.dispatch2.TaskRunnable;
import app.helpers.AppUtils;
import kotlin.jvm.internal.Intrinsics;
import app.text.Logger;

/**
 * BLE callback for adding a device. When a device is found it marks the current item, sends the
 * mode command and adds the device to the current home. On connect it sends the host address.
 */
public final class BleSearchCallback implements BleManager.BleCallback {
    public final AddAutoMainFragment fragment;

    public BleSearchCallback(AddAutoMainFragment addAutoMainFragment) {
        this.fragment = addAutoMainFragment;
    }

    /**
     * The SSID the device reports is ignored, so no loading or item state changes here.
     */
    @Override
    public void onSsid(String message) {
    }

    @Override
    public void onBean(DeviceBean deviceBean) {
        this.fragment.hideLoading();
        ArrayList<BleAutoDeviceBean> arrayList = this.fragment.foundDevice;
        Integer position = this.fragment.addNowPosition;
        // The current item is read at addNowPosition. A null position, or one outside foundDevice,
        // throws before any command is sent.
        Intrinsics.checkNotNull(position);
        Object item = arrayList.get(position.intValue());
        Intrinsics.checkNotNullExpressionValue(item, "foundDevice[addNowPosition!!]");
        BleAutoDeviceBean bleAutoDeviceBean = (BleAutoDeviceBean) item;
        AddAutoMainFragment addAutoMainFragment = this.fragment;
        // The error code is set before the redraw is posted, so the posted runnable sees it.
        bleAutoDeviceBean.setErrorCode(8);
        Activity homGarActivity = ReactViewUtils.getHomGarActivity(addAutoMainFragment);
        // With no activity the item is not redrawn, but the mode command below is still sent.
        if (homGarActivity != null) {
            homGarActivity.runOnUiThread(new UpdateDeviceRunnable(1, bleAutoDeviceBean, addAutoMainFragment));
        }
        String tag = this.fragment.tag;
        Logger.logError(tag, "findDeviceSuc");
        // 1 when the found device is already in the home's device list, else 0
        int mode = 0;
        // With no current home the mode stays 0. The scan stops at the first iotId match.
        if (Business.INSTANCE.getMHome() != null) {
            Business instance = Business.INSTANCE;
            ArrayList<MainDevice> deviceList = instance.getDeviceList();
            Logger.logError(this.fragment.tag, AppUtils.newBuilderWith("deviceList:").append(deviceList.size()).toString());
            Iterator<MainDevice> iterator = deviceList.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                if (Intrinsics.areEqual(iterator.next().getIotId(), deviceBean.iotId)) {
                    mode = 1;
                    break;
                }
            }
        }
        AddAutoMainFragment addAutoMainFragment2 = this.fragment;
        int sendMode = mode;
        BleManager bleManager = addAutoMainFragment2.bleConnection;
        // With no connection the mode command is skipped, but the add below still runs.
        if (bleManager != null) {
            bleManager.sendModeCommand(sendMode, deviceBean.address);
        }
        // Adds the found device to the current home (TaskRunnable's kind 12). It is posted to the UI
        // thread, where its request binds to the screen's lifecycle, so this callback returns
        // without waiting for it.
        if (homGarActivity != null) {
            homGarActivity.runOnUiThread(new TaskRunnable(deviceBean, 12, this.fragment));
        }
    }

    /**
     * Sends "HOST_NAME:HOST_PORT" to the connected device as one length-prefixed packet.
     */
    @Override
    public void onDevice(BleDevice bleDevice) {
        StringBuilder builder = new StringBuilder();
        Business instance = Business.INSTANCE;
        builder.append(instance.getHOST_NAME());
        builder.append(':');
        builder.append(instance.getHOST_PORT());
        String hostAddress = builder.toString();
        Intrinsics.checkNotNullParameter(hostAddress, "string");
        byte[] bytes;
        try {
            // keeps the catch below valid for the compiler
            if (false) {
                throw (UnsupportedEncodingException) null;
            }
            Charset forName = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(forName, "forName(charsetName)");
            bytes = hostAddress.getBytes(forName);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        } catch (UnsupportedEncodingException unused) {
            throw new IllegalArgumentException("the charset is invalid");
        }
        // Layout is 19, then the length, then the UTF-8 bytes. For example "a.b:80" is 6 bytes,
        // giving an 8-byte packet [19, 6, 'a', '.', 'b', ':', '8', '0'].
        byte[] packet = new byte[(bytes.length + 2)];
        packet[0] = 19;
        // The length keeps only its low 8 bits, so 200 is stored as -56 signed.
        packet[1] = (byte) bytes.length;
        int i = 0;
        int length = bytes.length;
        while (i < length) {
            packet[i + 2] = bytes[i];
            i++;
        }
        BleManager bleManager = this.fragment.bleConnection;
        // With no connection the packet is silently dropped.
        if (bleManager != null) {
            bleManager.sendBytes(packet, bleDevice);
        }
    }
}
