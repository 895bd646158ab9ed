/*
 * Collects a device's history records one reply at a time and uploads them grouped by local day. A
 * caller starts with requestRecentData, which clears all state, stores the device identity and
 * asks the service for recent data; the response handlers receive this instance. parseHistory then
 * decodes each reply for the current device and queues the record in pendingHistory. It either
 * requests the next record through sendReadHistoryEvent or, at the end or on a length mismatch,
 * calls uploadHistory. uploadHistory sorts the batch, builds one JSON entry per date and posts it,
 * while the uploading flag blocks overlapping uploads.
 */
package app.text;

import android.annotation.SuppressLint;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.T4Date;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.device.CallbackDispatcher;
import app.device.SharedCallback;
import app.device.CallbackHandler;
import app.device.ResultHandler;
import app.helpers.RadixUtils;
import app.ui.adapter.UtilityHelper;
import navigation.DeviceNavigator;
import app.util.ListUtils;
import app.util.ViewUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

public final class SensorHistoryManager {
    /**
     * Compared in parseHistory with the hex of a reply's last four bytes; a match ends reading and
     * starts the upload instead of another read request.
     */
    public final String invalidDeviceId = "FFFFFFFF";
    /**
     * Set at the start of uploadHistory and cleared in this class only by reset; while true, a
     * later uploadHistory call only logs and returns.
     */
    public boolean uploading;

    /**
     * Receives the device id and a status code; this class passes 2 and -1.
     */
    public final Function2<String, Integer, Unit> statusCallback;

    public final String tag = SensorHistoryManager.class.getSimpleName();
    public String mid = "";
    public int subDeviceAddr = 1;
    public String deviceId = "";
    public int port = 1;
    /**
     * Read index that sendReadHistoryEvent sends while param is still empty, that is, for the
     * first read; reset restores it.
     */
    public String defaultHistoryParam = "00004214";
    /**
     * Hex of the last four bytes of the previous reply; when non-empty, sendReadHistoryEvent
     * continues from this index.
     */
    public String param = "";
    /**
     * Batch being sent; uploadHistory refills it from pendingHistory only when it is empty, so an
     * unsent batch is sent again before newer records.
     */
    public ArrayList<SensorHistory> uploadList = new ArrayList<>();
    public ArrayList<SensorHistory> pendingHistory = new ArrayList<>();

    public SensorHistoryManager(Function2<String, Integer, Unit> statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * Uses the current deviceId, so it must run before any reset(true) that would blank it.
     */
    public final void reportStatus(int status) {
        statusCallback.invoke(deviceId, status);
    }

    /**
     * reset(false) keeps the device identity (mid, subDeviceAddr, deviceId) but drops read
     * progress, queued records and the upload flag; reset(true) also forgets the device.
     */
    public final void reset(boolean clearAll) {
        if (clearAll) {
            mid = "";
            subDeviceAddr = 1;
            deviceId = "";
        }
        port = 1;
        defaultHistoryParam = "00004214";
        pendingHistory.clear();
        uploadList.clear();
        param = "";
        uploading = false;
    }

    /**
     * Width is a minimum, not a limit: zeroPad(7, 2) gives "07", while zeroPad(123, 2) stays
     * "123".
     */
    public static String zeroPad(int value, int width) {
        return String.format("%0" + width + "d", value);
    }

    @SuppressLint("CheckResult")
    public final void uploadHistory() {
        try {
            if (uploading) {
                Logger.logError(tag, "uploading Sensor History,wait next");
                return;
            }
            uploading = true;

            Logger.logError(tag, "upload Sensor History");
            // An empty uploadList is refilled from pendingHistory; with both empty, it reports
            // status 2 and sends nothing.
            if (uploadList.isEmpty()) {
                if (pendingHistory.size() == 0) {
                    Logger.logError(tag, "empty history");
                    reportStatus(2);
                    return;
                }
                uploadList.addAll(pendingHistory);
                pendingHistory.clear();
            }
            // Sorting by historyTime puts records of the same date next to each other, which the
            // date grouping below needs, because it compares only with the previous record's date.
            if (uploadList.size() > 1) {
                Collections.sort(uploadList, new HistoryTimeComparator<>());
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("mid", mid);
            JSONObject jSONObject2 = new JSONObject();
            JSONArray jSONArray = new JSONArray();
            String str4 = "";

            for (SensorHistory next : uploadList) {
                T4Date t4DateByParam = T4Date.Companion.getT4DateByParam(next.historyTime);
                String date = zeroPad(t4DateByParam.getYear(), 4) + "-" + zeroPad(t4DateByParam.getMonth(), 2) + "-"
                        + zeroPad(t4DateByParam.getDate(), 2);
                Home mHome = Business.INSTANCE.getMHome();
                if (mHome != null) {
                    mHome.getZoneOffset();
                }
                Home mHome2 = Business.INSTANCE.getMHome();
                // The offset is handled as minutes, being split by 60 into hours and minutes; with
                // no home it is 0.
                int zoneOffset = mHome2 != null ? mHome2.getZoneOffset() : 0;
                if (ToastUtil.isDaylight(t4DateByParam)) {
                    zoneOffset += ToastUtil.getDstZoneOffset();
                }

                // For example, an offset of -330 gives the suffix "-05:30", since 330 / 60 = 5 and
                // 330 % 60 = 30.
                String str7 = date + (zoneOffset < 0 ? "-" : "+") + zeroPad(Math.abs(zoneOffset) / 60, 2) + ':'
                        + zeroPad(Math.abs(zoneOffset) % 60, 2);

                // Records of the same day share one list entry
                if (!Intrinsics.areEqual(str4, str7)) {
                    // jSONObject2 stays the current entry, so the records that follow on the same
                    // date add to its param.
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("addr", subDeviceAddr);
                    jSONObject2.put("port", port);
                    jSONObject2.put("code", 12);
                    jSONObject2.put("date", str7);
                    jSONArray.put(jSONObject2);
                    str4 = str7;
                }

                // A record with an empty param adds nothing to the entry's param string.
                String str8 = jSONObject2.has("param") ? jSONObject2.getString("param") : "";
                if (next.param.length() > 0) {
                    if (str8.length() > 0) {
                        str8 = ViewUtils.appendChar(str8, ',');
                    }
                    str8 = str8 + next.param;
                }

                jSONObject2.put("param", str8);
            }
            // After the loop jSONObject2 is the entry for the latest date, so only that entry gets
            // saveFinalTime.
            jSONObject2.put("saveFinalTime", 1);
            jSONObject.put("list", jSONArray);
            String jSONObject4 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject4, "jsonObject.toString()");
            if (jSONObject4.length() == 0) {
                Logger.logError(tag, "history deal error");
                return;
            }
            Logger.logError(tag, "uploadHistory tempSize=" + uploadList.size());
            // Posts the JSON with the current token; ResultHandler and SharedCallback get this
            // instance for the result. uploadList is not cleared on this path.
            BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken()).reportRecord(RequestBody.Companion.create(jSONObject4, MediaType.Companion.parse("application/json; charset=utf-8")))).subscribe(new ResultHandler(this, 14), new SharedCallback(this, 11));
        } catch (Throwable thrown) {
            // Rethrows the original exception, such as a JSONException, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts a new read for one device; the results come back through CallbackHandler and
     * CallbackDispatcher, which get this instance.
     */
    public final void requestRecentData(String hid, String mid, String did, String sid, int addr, int recentFlagIndex) throws JSONException {
        Intrinsics.checkNotNullParameter(hid, "hid");
        Intrinsics.checkNotNullParameter(mid, "mid");
        Intrinsics.checkNotNullParameter(did, "did");
        Intrinsics.checkNotNullParameter(sid, "sid");

        // Clear all state left from a previous device
        reset(true);
        // Assigned after reset(true), which would otherwise blank them.
        this.mid = mid;
        subDeviceAddr = addr;
        this.deviceId = did;

        // Generate request data
        HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("mid", this.mid);
        jSONObject.put("addr", subDeviceAddr);
        // port is always 1 here, because reset just restored it.
        jSONObject.put("port", this.port);
        JSONArray jSONArray = new JSONArray();
        jSONArray.put(7);
        jSONObject.put("flag", jSONArray);
        JSONArray jSONArray2 = new JSONArray();
        jSONArray2.put(jSONObject);
        // Unlike the upload, the body is a JSON array holding one request object.
        RequestBody create = RequestBody.Companion.create(jSONArray2.toString(), MediaType.Companion.parse("application/json; charset=utf-8"));
        BaseObservableKt.configuration(createHomgarService.getRecentData(create)).subscribe(new CallbackHandler(this, 18), new CallbackDispatcher(this, 24));
    }

    /**
     * Reply layout as read here: byte 0 is the result code, byte 1 the length of the rest, bytes 3
     * to 6 the record time, byte 7 a flag, and the last four bytes the next read index. Bytes from
     * 2 onward become the record's hex param.
     */
    public final void parseHistory(String str, byte[] bArr) {
        // On a foreign device or an empty reply, it clears everything and reports -1 under the old
        // id, which was saved because reset(true) blanks deviceId.
        if (!Intrinsics.areEqual(deviceId, str) || bArr.length == 0) {
            Logger.logError(tag, "parseDeviceHistory device error, parseDid=" + str + ",oldDid=" + deviceId);
            String oldDeviceId = deviceId;
            reset(true);
            statusCallback.invoke(oldDeviceId, -1);
        } else {
            T4Date.Companion.getT4DateCurrentTimeWithSecond().getTimeStamp();
            // A non-zero result code reports 2 and stops reading without uploading.
            if (bArr[0] != 0) {
                Logger.logError(tag, "parseDeviceHistory res code error, code=" + bArr[0]);
                reportStatus(2);
            } else {
                int i = (int) DeviceNavigator.bytesToLong(new byte[]{bArr[1]});
                // A 12-byte reply passes only when byte 1 is 10. Otherwise it uploads what was
                // gathered so far and reports -1.
                if (bArr.length != i + 2) {
                    Logger.logError(tag, "parseDeviceHistory length error, data len=" + bArr.length + ",(raw+2)=" + i);
                    uploadHistory();
                    reportStatus(-1);
                    return;
                }
                byte[] bArr2 = new byte[4];
                System.arraycopy(bArr, 3, bArr2, 0, 4);
                long bytesToLong = DeviceNavigator.bytesToLong(bArr2);
                int bytesToLong2 = (int) DeviceNavigator.bytesToLong(new byte[]{bArr[7]});
                byte[] bArr3 = new byte[(bArr.length - 2)];
                System.arraycopy(bArr, 2, bArr3, 0, bArr3.length);
                SensorHistory sensorHistory = new SensorHistory(0);
                sensorHistory.historyTime = bytesToLong;
                sensorHistory.param = RadixUtils.toHex(bArr3);
                // Records whose byte 7 is zero are not queued, but reading still goes on to the
                // next index.
                if (bytesToLong2 != 0) {
                    pendingHistory.add(sensorHistory);
                }
                byte[] bArr4 = new byte[4];
                System.arraycopy(bArr, bArr.length - 4, bArr4, 0, 4);
                String hex = RadixUtils.toHex(bArr4);
                // FFFFFFFF marks the last record; otherwise read on from the returned index
                if (Intrinsics.areEqual(hex, invalidDeviceId)) {
                    uploadHistory();
                    return;
                }
                param = hex;
                sendReadHistoryEvent();
            }
        }
    }

    /**
     * Finds the device model and its first data point with type 2 and code 12, then posts a
     * read-history event for deviceId. It returns quietly with no status if the model or data
     * point is missing, so reading stops there.
     */
    public final void sendReadHistoryEvent() {
        int i = subDeviceAddr;
        Integer num = null;
        // Address 0 selects the main device by mid; any other address selects a sub-device.
        if (i == 0) {
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            if (mainDevice != null) {
                num = mainDevice.getModelCode();
            }
        } else {
            SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, i);
            if (subDevice != null) {
                num = subDevice.getModelCode();
            }
        }
        if (num == null || num.intValue() == 0) {
            return;
        }
        ProductModel.DeviceModel findModelByModelCode = GlobalModelUtils.Companion.findModelByModelCode(num.intValue());
        if (findModelByModelCode == null) {
            return;
        }
        Iterable dpList = findModelByModelCode.getDpList();
        if (dpList != null) {

            RecDeviceDpModel first = null;
            for (Object item : dpList) {
                RecDeviceDpModel module = (RecDeviceDpModel) item;
                if (module.getDpType() == 2 && module.getDpCode() == 12) {
                    first = module;
                    break;
                }
            }
            if (first != null) {

                int dpId = first.getDpId();
                // Gives two lowercase hex digits for ids 0 to 255; for example 200 gives "c8",
                // because (200 - 256) & 255 is 200.
                String hHexString = Integer.toHexString((dpId > 127 ? dpId - 256 : dpId) & 255);

                String str3 = hHexString.length() == 1 ? "0" + hHexString : hHexString;

                // For example, data point id 5 with param "0000001A" gives "050100040000001A";
                // with no param yet, the default index is used with "000004".
                String sendNweHistoryEvent = str3 + (param.length() > 0 ? "010004" + param : "000004" + defaultHistoryParam);

                EventMsg eventMsg = UtilityHelper.createEventMsg("BleService");
                eventMsg.setAction(Action.BLE_EVENT_READ_HISTORY);
                eventMsg.setData1(deviceId);
                eventMsg.setData2(sendNweHistoryEvent);
                EventBus.getDefault().post(eventMsg);
            }
        }
    }

    // Rethrows checked JSON exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is removed at run time, so any Throwable passes through
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * One history record: its device time and the reply bytes as hex. equals and hashCode both use
     * these two fields.
     */
    public static final class SensorHistory {
        public long historyTime = 0;
        public String param = "";

        /**
         * The int argument is ignored.
         */
        public SensorHistory(int i) {
        }

        public SensorHistory() {
            this(0);
        }

        @Override
        public final String toString() {
            return "SensorHistory(historyTime=" + historyTime + ", param=" + param + ')';
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SensorHistory)) {
                return false;
            }
            SensorHistory sensorHistory = (SensorHistory) other;
            return historyTime == sensorHistory.historyTime && Intrinsics.areEqual(param, sensorHistory.param);
        }

        @Override
        public int hashCode() {
            return param.hashCode() + (int) (historyTime ^ historyTime >>> 32) * 31;
        }
    }

    /**
     * Orders records by historyTime through ListUtils.compareLong; the type parameter T is not
     * used.
     */
    public static final class HistoryTimeComparator<T> implements Comparator<SensorHistory> {
        @Override
        public int compare(SensorHistory sensorHistory, SensorHistory sensorHistory2) {
            return ListUtils.compareLong(sensorHistory.historyTime, sensorHistory2.historyTime);
        }
    }
}
