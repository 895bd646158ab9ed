/*
 * Handles one batch of a multi-device status response for HomeTabPresenter. Each result becomes a
 * DeviceStatus, is merged into the shared status list in Business, and is announced on EventBus
 * with its property version. When a merge reports an update, the device is queued again in the
 * presenter's pendingDevices, and syncMap counts per IoT id how often that happened. After the
 * batch the presenter is asked for the next batch index, but only while lastSyncTime still equals
 * the time this consumer was built with. pendingDevices is locked before syncMap.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.DeviceStatus;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.MultipleDeviceStatus;
import com.lorrotor.homgar.bean.QueryDeviceStatus;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.helpers.AppUtils;
import app.text.Logger;
import app.ui.adapter.UtilityHelper;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;

public final class DeviceStatusSyncConsumer implements Consumer {
    public final HomeTabPresenter presenter;
    /**
     * Identifies the sync run this batch belongs to; compared with the presenter's lastSyncTime at
     * the end.
     */
    public final long requestTime;
    public final ArrayList deviceList;
    /**
     * Zero-based position of this batch within the run; batch 0 also prunes disabled devices.
     */
    public final int batchIndex;
    /**
     * True adds to a device's syncMap count on each update; false resets it to 1.
     */
    public final boolean accumulate;

    public DeviceStatusSyncConsumer(int batchIndex, long requestTime, HomeTabPresenter homeTabPresenter, ArrayList deviceList, boolean accumulate) {
        this.presenter = homeTabPresenter;
        this.requestTime = requestTime;
        this.deviceList = deviceList;
        this.batchIndex = batchIndex;
        this.accumulate = accumulate;
    }

    @Override
    public final void accept(final Object obj) throws IllegalAccessException {
        HomeTabPresenter homeTabPresenter = this.presenter;
        long time = this.requestTime;
        ArrayList deviceList = this.deviceList;
        int index = this.batchIndex;
        boolean accumulate = this.accumulate;
        Optional it = (Optional) obj;
        Intrinsics.checkNotNullParameter(homeTabPresenter, "this$0");
        Intrinsics.checkNotNullParameter(deviceList, "$deviceList");

        // The payload is the list of per-device results of this batch, iterated in order.
        ArrayList<MultipleDeviceStatus> statusResults = (ArrayList) it.get();
        for (MultipleDeviceStatus multipleDeviceStatus : statusResults) {
            DeviceStatus deviceStatus = new DeviceStatus();
            deviceStatus.setMID(multipleDeviceStatus.getMid());
            deviceStatus.setIotId(multipleDeviceStatus.getIotId());
            // Status fields reach the DeviceStatus through updateValue, with this query object as
            // the carrier.
            QueryDeviceStatus queryDeviceStatus = new QueryDeviceStatus();
            queryDeviceStatus.setMID(multipleDeviceStatus.getMid());
            queryDeviceStatus.setIotId(multipleDeviceStatus.getIotId());
            queryDeviceStatus.setPropVer(multipleDeviceStatus.getPropVer());
            queryDeviceStatus.setSubDeviceStatus(multipleDeviceStatus.getStatus());
            deviceStatus.updateValue(queryDeviceStatus);
            Logger logger = Logger.instance;
            String tag = homeTabPresenter.tag;
            String statusMessage = AppUtils.newBuilderWith("###getStatus###:").append(deviceStatus.toLog()).toString();
            logger.getClass();
            Logger.logError(tag, statusMessage);
            Business business = Business.INSTANCE;
            // Pruning happens only on the first batch, and it repeats for each result of that
            // batch. A status stays only when its main device exists and getEnabled() is exactly
            // 1; a null or other value interrupts it and takes it out of the list.
            if (index == 0) {
                // Drop the statuses of devices that are no longer enabled.
                for (DeviceStatus deviceStatus2 : business.getStatusList()) {
                    MainDevice mainDevice = business.getMainDevice(deviceStatus2.getMID());
                    Integer enabled;
                    if (!(mainDevice != null && (enabled = mainDevice.getEnabled()) != null && enabled.intValue() == 1)) {
                        deviceStatus2.interrupt();
                        business.getStatusList().remove(deviceStatus2);
                    }
                }
            }
            // MID and IoT id are set again after updateValue, so the merge below compares the
            // values from the response.
            deviceStatus.setMID(multipleDeviceStatus.getMid());
            deviceStatus.setIotId(multipleDeviceStatus.getIotId());

            deviceStatus.setSoftVer(deviceStatus.getSoftVer());
            // Seconds between the status time stamp and the local clock, truncated toward zero.
            // Example: a stamp 90500 ms ahead gives 90; one 1500 ms behind gives -1.
            deviceStatus.setTimeDiff((deviceStatus.getTimeStamp() - System.currentTimeMillis()) / 1000L);

            // MIDs are compared. A MID not yet in the list is added as a new status and skips the
            // merge loop.
            boolean isExist = false;
            Iterator<DeviceStatus> it3 = business.getStatusList().iterator();
            while (it3.hasNext()) {
                if (Intrinsics.areEqual(it3.next().getMID(), multipleDeviceStatus.getMid())) {
                    isExist = true;
                    break;
                }
            }
            Logger logger2 = Logger.instance;
            String tag2 = homeTabPresenter.tag;
            logger2.getClass();
            Logger.logError(tag2, "getDeviceStatus isExist:" + isExist);
            if (!isExist) {
                business.addMainDeviceStatus(deviceStatus.checkData());
            } else {
                int size = business.getStatusList().size();
                // Walks by index because a matching entry may be replaced in place with set.
                for (int i2 = 0; i2 < size; i2++) {
                    DeviceStatus deviceStatus3 = business.getStatusList().get(i2);
                    Intrinsics.checkNotNullExpressionValue(deviceStatus3, "Business.statusList[i]");
                    DeviceStatus deviceStatus4 = deviceStatus3;
                    MainDevice mainDevice = business.getMainDevice(deviceStatus4.getMID());
                    // An entry is skipped when its main device has model code 0. It is merged only
                    // when the incoming IoT id equals its main device's IoT id (null if that
                    // device is missing) and the MIDs match.
                    if (!(mainDevice != null && mainDevice.getModelCode() == 0)) {
                        if (Intrinsics.areEqual(deviceStatus.getIotId(), mainDevice != null ? mainDevice.getIotId() : null) && Intrinsics.areEqual(deviceStatus4.getMID(), deviceStatus.getMID())) {
                            String iotId = deviceStatus4.getIotId();
                            String iotId2 = deviceStatus.getIotId();
                            // Same MID but a different stored IoT id replaces the whole entry with
                            // the checked new status, with no merge and no re-queue.
                            if (!Intrinsics.areEqual(iotId, iotId2)) {
                                Logger logger4 = Logger.instance;
                                String tag4 = homeTabPresenter.tag;
                                logger4.getClass();
                                Logger.logError(tag4, "说明设备被替换 iot改变");
                                business.getStatusList().set(i2, deviceStatus.checkData());
                                break;
                            }
                            // Otherwise the new data merges into the stored entry; the returned
                            // flag decides whether the device is queued again.
                            boolean updateStatus = deviceStatus4.updateStatus(deviceStatus.checkData());
                            synchronized (homeTabPresenter.pendingDevices) {
                                int pendingIndex = 0;
                                // Removes every pending entry with this MID. The index moves on
                                // only when nothing was removed, so the element that shifts into
                                // the gap is still checked.
                                while (pendingIndex < homeTabPresenter.pendingDevices.size()) {
                                    if (Intrinsics.areEqual(homeTabPresenter.pendingDevices.get(pendingIndex).getMid(), multipleDeviceStatus.getMid())) {
                                        homeTabPresenter.pendingDevices.remove(pendingIndex);
                                        continue;
                                    }
                                    pendingIndex++;
                                }
                                if (updateStatus) {
                                    synchronized (homeTabPresenter.syncMap) {
                                        // Example with accumulate true: counts go 1, 2, 3, 4 over
                                        // successive updates of one IoT id. With false the count
                                        // is always 1.
                                        if (accumulate) {
                                            HashMap<String, Integer> syncMap = homeTabPresenter.syncMap;
                                            String statusIotId = multipleDeviceStatus.getIotId();
                                            Integer count = homeTabPresenter.syncMap.get(multipleDeviceStatus.getIotId());
                                            if (count == null) {
                                                count = 0;
                                            }
                                            syncMap.put(statusIotId, count.intValue() + 1);
                                        } else {
                                            homeTabPresenter.syncMap.put(multipleDeviceStatus.getIotId(), 1);
                                        }
                                        Number number = (Integer) homeTabPresenter.syncMap.get(multipleDeviceStatus.getIotId());
                                        if (number == null) {
                                            number = 0;
                                        }
                                        Intrinsics.checkNotNullExpressionValue(number, "syncMap[item.iotId] ?: 0");
                                        // Re-queues while the count is at most 3, so the fourth
                                        // accumulated update is not queued. Only devices in this
                                        // run's deviceList can be queued.
                                        if (number.intValue() <= 3) {
                                            Object found = null;
                                            Iterator iterator = deviceList.iterator();
                                            while (iterator.hasNext()) {
                                                Object next = iterator.next();
                                                if (Intrinsics.areEqual(((MainDevice) next).getMid(), multipleDeviceStatus.getMid())) {
                                                    found = next;
                                                    break;
                                                }
                                            }
                                            MainDevice device = (MainDevice) found;
                                            if (device != null) {
                                                homeTabPresenter.pendingDevices.add(device);
                                            }
                                        }
                                    }
                                }
                                // Stops after the first matching entry, whether or not it was
                                // updated.
                                break;
                            }
                        }
                    }
                }
            }
            // Posted for each result, found or new, so listeners learn the latest property version
            // of every MID in the batch.
            EventMsg createTargetMsg = UtilityHelper.createEventMsg("AliMqttService");
            createTargetMsg.setAction(Action.UPDATE_STATUS_VERSION);
            createTargetMsg.setData1(multipleDeviceStatus.getMid());
            createTargetMsg.setData2(multipleDeviceStatus.getPropVer());
            Logger logger5 = Logger.instance;
            String tag5 = homeTabPresenter.tag;
            String propVerMessage = AppUtils.newBuilderWith("propVer: ").append(multipleDeviceStatus.getPropVer()).toString();
            logger5.getClass();
            Logger.logError(tag5, propVerMessage);
            EventBus.getDefault().post(createTargetMsg);
        }
        // A newer sync changes lastSyncTime, so this older chain stops here. Otherwise the next
        // batch is requested with the same list, time and accumulate flag.
        if (homeTabPresenter.lastSyncTime == time) {
            homeTabPresenter.requestStatusBatch(deviceList, index + 1, time, accumulate);
        }
    }
}
