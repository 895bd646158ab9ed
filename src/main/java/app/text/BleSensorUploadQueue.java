/*
 * Keeps an in-memory list of BLE sensor devices and moves each one through numeric upload states
 * as uploads start, wait and finish. addBleSensor fills the list. checkAndUpload is polled with a
 * callback: it either asks HomgarClient for recent data for sensors in state 1 or 7, or, when some
 * sensor already waits in state 4, moves those sensors to 2 and reports true. getPendingDid then
 * names the next sensor to upload, startUpload marks it 3, and waitUpload or onUploadResult settle
 * it. List and flag changes run under lock, and dealing blocks new checks while an upload is in
 * progress.
 */
package app.text;

import android.annotation.SuppressLint;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.T4Date;
import com.lorrotor.homgar.service.ConnectionStateHandler;
import com.lorrotor.homgar.ui.activity.MainActivity;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import app.device.ResponseCallback;
import app.device.DeviceResultConsumer;
import app.dialog.CommonUtils;
import app.ui.adapter.ViewUtilsKt;
import kotlin.jvm.internal.Intrinsics;

/** Tracks BLE sensors and the upload state of their data. */
public final class BleSensorUploadQueue {

    /**
     * Tracking entry for one sensor; uploadFlag starts at 1 and is moved by the outer class's
     * methods, which find entries by deviceDid rather than through equals.
     */
    public static final class BleSensorModel {

        /**
         * BLE 传感器的 did
         */
        @NotNull
        public final String deviceDid;

        /**
         * BLE 传感器所属的 mid
         */
        @NotNull
        public final String mid;

        /**
         * BLE 传感器的addr
         */
        public final int addr;

        /**
         * 子设备上一次上报数据的时间
         */
        public long lastUploadTime;

        // Upload state of the sensor's data.
        public int uploadFlag;

        /**
         * The flag is printed through CommonUtils.getUploadStateName, so log lines carry that name
         * instead of the raw number.
         */
        @Override
        public String toString() {
            return "BleSensorModel(deviceDid=" + this.deviceDid + ", mid=" + this.mid + ", addr=" + this.addr + ", lastUploadTime=" + this.lastUploadTime + ", uploadFlag=" + CommonUtils.getUploadStateName(this.uploadFlag) + ')';
        }

        /**
         * Mixes all five fields with the 31 multiplier to match equals, so the hash of an entry
         * changes whenever lastUploadTime or uploadFlag changes.
         */
        @Override
        public int hashCode() {
            int result = this.deviceDid.hashCode();
            result = result * 31 + this.mid.hashCode();
            result = result * 31 + this.addr;
            result = result * 31 + Long.hashCode(this.lastUploadTime);
            return result * 31 + this.uploadFlag;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else {
                if (other instanceof BleSensorModel) {
                    BleSensorModel model = (BleSensorModel) other;
                    // Two entries for the same did at different stages or upload times compare
                    // unequal, because both mutable fields take part.
                    if (Intrinsics.areEqual(this.deviceDid, model.deviceDid) && Intrinsics.areEqual(this.mid, model.mid) && this.addr == model.addr && this.lastUploadTime == model.lastUploadTime && this.uploadFlag == model.uploadFlag) {
                        return true;
                    }
                }

                return false;
            }
        }

        /**
         * New entries start with lastUploadTime 0 and uploadFlag 1, the state that
         * requestRecentData and checkAndUpload pick up.
         */
        public BleSensorModel(@NotNull String deviceDid, @NotNull String mid, int addr) {
            Intrinsics.checkNotNullParameter(deviceDid, "deviceDid");
            Intrinsics.checkNotNullParameter(mid, "mid");
            this.deviceDid = deviceDid;
            this.mid = mid;
            this.addr = addr;
            this.lastUploadTime = 0L;
            ViewUtilsKt.checkParameterNotNull(1, "uploadFlag");
            this.uploadFlag = 1;
        }
    }

    /**
     * Minimum gap between two recent-data requests in checkAndUpload; the test is strict, so with
     * lastRequestTime 100 a timestamp of 110 is skipped and 111 sends a request.
     */
    public final int minIntervalSeconds = 10;

    /**
     * Log tag for every Logger call in this class.
     */
    @NotNull
    public final String tag = BleSensorUploadQueue.class.getSimpleName();

    // Tracked BLE sensors.
    @NotNull
    public ArrayList<BleSensorModel> models = new ArrayList<>();

    // 上一次请求最近数据的时间
    public long lastRequestTime;

    /**
     * Set by startUpload and cleared by waitUpload, reset, or onUploadResult once no entry is in
     * state 2 or 4; while it is true, checkAndUpload answers false at once.
     */
    public boolean dealing;

    /**
     * Guards models, dealing and lastRequestTime; requestRecentData is reached from checkAndUpload
     * while this lock is held.
     */
    @NotNull
    public Object lock = new Object();

    /**
     * Adds the BLE sensor with the given did unless it is already tracked.
     */
    public final void addBleSensor(@NotNull String subDeviceDid) {
        synchronized (this.lock) {
            Business business = Business.INSTANCE;
            SubDevice subDevice = business.getBleSubDevice(subDeviceDid);
            // The did is first resolved as a BLE sub-device, keeping its mid and addr; only when
            // that lookup fails or the device is not a BLE sensor is it tried as a main device.
            if (subDevice != null && business.isBleSensor(subDevice.getPcode(), subDevice.getModelCode())) {
                BleSensorModel existing = null;
                // A did already in the list is not added again, so repeating the call keeps the
                // entry's current state.
                for (BleSensorModel model : this.models) {
                    if (Intrinsics.areEqual(model.deviceDid, subDevice.getDid())) {
                        existing = model;
                        break;
                    }
                }

                if (existing == null) {
                    String did = subDevice.getDid();
                    Intrinsics.checkNotNull(did);
                    String mid = subDevice.getMid();
                    Intrinsics.checkNotNull(mid);
                    this.models.add(new BleSensorModel(did, mid, subDevice.getAddr()));
                }
            } else {
                // Main devices are tracked with addr 0.
                MainDevice mainDevice = business.getMainDeviceByDid(subDeviceDid);
                if (mainDevice != null && business.isBleSensor(mainDevice.getPcode(), mainDevice.getModelCode())) {
                    BleSensorModel existing = null;
                    for (BleSensorModel model : this.models) {
                        if (Intrinsics.areEqual(model.deviceDid, mainDevice.getDid())) {
                            existing = model;
                            break;
                        }
                    }

                    if (existing == null) {
                        this.models.add(new BleSensorModel(mainDevice.getDid(), mainDevice.getMid(), 0));
                    }
                }
            }

            // Only the first add after construction or reset starts the interval clock, so the
            // first recent-data request waits more than minIntervalSeconds from that moment.
            if (this.lastRequestTime == 0L) {
                this.lastRequestTime = T4Date.Companion.getT4DateCurrentTimeWithSecond().getTimeStamp();
            }
        }
    }

    /**
     * Sends one recent-data request covering every entry in state 1 or 7 and hands both outcomes
     * to callback through ResponseCallback and DeviceResultConsumer; with no such entry it answers
     * false without a network call. Checked exceptions from building the JSON are rethrown
     * unchanged through sneakyThrow.
     */
    @SuppressLint("CheckResult")
    public final void requestRecentData(ConnectionStateHandler callback) {
        try {
            HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            ArrayList<BleSensorModel> requestModels = new ArrayList<>();
            for (BleSensorModel model : this.models) {
                if (model.uploadFlag == 1 || model.uploadFlag == 7) {
                    requestModels.add(model);
                }
            }

            if (requestModels.isEmpty()) {
                callback.invoke(Boolean.FALSE);
                return;
            }

            JSONArray resList = new JSONArray();
            // Each entry becomes one object; an entry with mid "M1" and addr 3 yields
            // {"mid":"M1","addr":3,"port":1,"flag":[7]}, with port and flag fixed for every item.
            for (BleSensorModel model : requestModels) {
                JSONObject item = new JSONObject();
                item.put("mid", model.mid);
                item.put("addr", model.addr);
                item.put("port", 1);
                JSONArray flags = new JSONArray();
                flags.put(7);
                item.put("flag", flags);
                resList.put(item);
            }

            String body = resList.toString();
            Intrinsics.checkNotNullExpressionValue(body, "resList.toString()");
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.Companion.create(body, mediaType);
            BaseObservableKt.configuration(client.getRecentData(requestBody))
                    .subscribe(new ResponseCallback(this, 8, callback), new DeviceResultConsumer(callback, 11, this));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the did of the first entry in state 2 or 4, in insertion order, but only while
     * MainActivity is the top activity and no entry is in state 3; every other case yields an
     * empty string rather than null.
     */
    @NotNull
    public final String getPendingDid() {
        synchronized (this.lock) {
            if (HomgarApp.Companion.getInstance().getTopActivity() instanceof MainActivity) {
                BleSensorModel uploading = null;
                for (BleSensorModel model : this.models) {
                    if (model.uploadFlag == 3) {
                        uploading = model;
                        break;
                    }
                }

                if (uploading != null) {
                    return "";
                }

                ArrayList<BleSensorModel> pendingModels = new ArrayList<>();
                for (BleSensorModel model : this.models) {
                    if (model.uploadFlag == 2 || model.uploadFlag == 4) {
                        pendingModels.add(model);
                    }
                }

                return !pendingModels.isEmpty() ? pendingModels.get(0).deviceDid : "";
            }
        }

        return "";
    }

    /**
     * Polled entry point that ends either by invoking callback directly with true or false, or by
     * passing it on to requestRecentData.
     */
    public final void checkAndUpload(ConnectionStateHandler callback) {
        synchronized (this.lock) {
            if (this.dealing) {
                callback.invoke(Boolean.FALSE);
            } else {
                ArrayList<BleSensorModel> waitingModels = new ArrayList<>();
                for (BleSensorModel model : this.models) {
                    if (model.uploadFlag == 4) {
                        waitingModels.add(model);
                    }
                }

                ArrayList<BleSensorModel> requestModels = new ArrayList<>();
                for (BleSensorModel model : this.models) {
                    if (model.uploadFlag == 1 || model.uploadFlag == 7) {
                        requestModels.add(model);
                    }
                }

                // Entries waiting in state 4 take priority: every entry in state 1 or 7 joins them
                // as state 2 and true is reported with no network request. Example: entries at 4,
                // 1 and 7 end as 4, 2 and 2.
                if (!waitingModels.isEmpty()) {
                    for (BleSensorModel model : requestModels) {
                        model.uploadFlag = 2;
                    }

                    callback.invoke(Boolean.TRUE);
                } else {
                    long timeStamp = T4Date.Companion.getT4DateCurrentTimeWithSecond().getTimeStamp();
                    // lastRequestTime is advanced before deciding whether to send, so even a pass
                    // with nothing to request restarts the interval.
                    if (timeStamp - this.lastRequestTime > this.minIntervalSeconds) {
                        this.lastRequestTime = timeStamp;
                        if (!this.dealing && !requestModels.isEmpty()) {
                            this.requestRecentData(callback);
                        } else {
                            callback.invoke(Boolean.FALSE);
                        }
                    } else {
                        callback.invoke(Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Clears all tracking; lastRequestTime 0 lets the next addBleSensor restart the interval
     * clock.
     */
    public final void reset() {
        Logger.logError(this.tag, "reset");
        synchronized (this.lock) {
            this.models.clear();
            this.dealing = false;
            this.lastRequestTime = 0L;
        }
    }

    /**
     * Marks the entry with this did as state 3 and sets dealing even when no entry matches, so
     * checkAndUpload stays blocked until waitUpload, reset, or an onUploadResult that finds an
     * entry and no remaining 2 or 4 entry.
     */
    public final void startUpload(@NotNull String did) {
        Intrinsics.checkNotNullParameter(did, "did");
        synchronized (this.lock) {
            Logger.logError(this.tag, "startUpload dealing=" + this.dealing);
            this.dealing = true;

            BleSensorModel found = null;
            for (BleSensorModel model : this.models) {
                if (Intrinsics.areEqual(model.deviceDid, did)) {
                    found = model;
                    break;
                }
            }

            if (found != null) {
                found.uploadFlag = 3;
            }
        }
    }

    /**
     * Records the outcome of one upload: the first entry for did that is not already at 5 or 6
     * gets the current timestamp and a state derived from flag; if none exists, nothing changes,
     * dealing included.
     */
    public final void onUploadResult(int flag, @NotNull String did) {
        Intrinsics.checkNotNullParameter(did, "did");
        Logger.logError(this.tag, "uploadResult, did=" + did + ", flag=" + flag + ", dealing=" + this.dealing);
        synchronized (this.lock) {
            BleSensorModel found = null;
            for (BleSensorModel model : this.models) {
                if (Intrinsics.areEqual(model.deviceDid, did) && model.uploadFlag != 5 && model.uploadFlag != 6) {
                    found = model;
                    break;
                }
            }

            if (found == null) {
                return;
            }

            found.lastUploadTime = T4Date.Companion.getT4DateCurrentTimeWithSecond().getTimeStamp();
            // A positive flag gives 5, -2 gives 7 and -1 gives 6, while 0 or anything below -2
            // only refreshes lastUploadTime. For -2, lastRequestTime 0 lets the next
            // checkAndUpload pass its interval test at once, and state 7 puts the entry back into
            // the recent-data request.
            if (flag > 0) {
                found.uploadFlag = 5;
            } else if (flag == -2) {
                found.uploadFlag = 7;
                this.lastRequestTime = 0L;
            } else if (flag == -1) {
                found.uploadFlag = 6;
            }

            boolean hasPending = false;
            for (BleSensorModel model : this.models) {
                if (model.uploadFlag == 2 || model.uploadFlag == 4) {
                    hasPending = true;
                    break;
                }
            }

            // dealing stays set while any entry still waits in state 2 or 4, so those are drained
            // before new recent-data requests.
            if (!hasPending) {
                this.dealing = false;
            }
        }

        Logger.logError(this.tag, "uploadResult end, did=" + did + ", flag=" + flag + ", dealing=" + this.dealing);
    }

    /**
     * Moves every entry in state 3 to 4 and clears dealing; the next checkAndUpload then sees
     * those waiting entries and promotes the state 1 and 7 entries to 2.
     */
    public final void waitUpload() {
        synchronized (this.lock) {
            Logger.logError(this.tag, "waitUpload dealing=" + this.dealing);
            ArrayList<BleSensorModel> uploadingModels = new ArrayList<>();
            for (BleSensorModel model : this.models) {
                if (model.uploadFlag == 3) {
                    uploadingModels.add(model);
                }
            }

            for (BleSensorModel model : uploadingModels) {
                model.uploadFlag = 4;
            }

            this.dealing = false;
        }
    }

    public final boolean isDealing() {
        return this.dealing;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
