/*
 * Converts device dp status bytes to and from DpDeviceStatus lists and hex text, wraps payloads in
 * frames made of a code byte and a length byte, and reconciles end-time statuses with each device
 * model's dp list. toHexString writes the header layout that decodeStatuses reads, and decodeFrame
 * undoes encodeFrame. fillStatuses finds the sub-device and its model, then runs syncTimestamp
 * once per port. syncTimestamp and checkTimeDrift change statuses in place, so callers see the
 * results through the lists they pass in. buildDpParams writes the comma-separated key=value text
 * that parseParams reads.
 */
package app.text;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel;
import com.lorrotor.homgar.bean.DpDeviceStatus;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.T4Date;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.helpers.AppUtils;
import app.util.ArrayUtils;
import navigation.DeviceNavigator;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.util.ViewUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.internal.Util;

public final class DpCodec {

    public enum OrderCode {

        NO_SUB_DEVICE,
        NO_CONNECTED,
        DATA_ERROR,
        AGREEMENT_ERROR,
        NO_POWER,
        FREQUENT_OPERATION
    }

    /**
     * Splits raw dp data into statuses. A header byte with bit 7 clear carries the whole value;
     * otherwise bits 2-6 hold the type and bits 0-1 the value length minus one, and type 31 is
     * followed by an extended type byte.
     */
    public static ArrayList decodeStatuses(byte[] data, boolean withDpId) {
        // A truncated trailing item is dropped without being reported, because every short-input
        // check breaks out of the loop before the add.
        ArrayList statuses = new ArrayList();
        int length = data.length;
        int i = 0;
        int typeCode = 0;
        while (i < length) {
            DpDeviceStatus dp = new DpDeviceStatus();
            if (withDpId) {
                // With withDpId set, each item starts with one dp id byte and then its header; an
                // id with no header after it ends the loop.
                dp.setDpId(data[i]);
                i++;
                if (i >= length) {
                    break;
                }
            }
            byte header = data[i];
            // Bit 7 clear means the single byte is both header and value, and bits 4-6 give type
            // codes 0-7; for example, 0x35 yields type 3 and typeValue [0x35].
            if (((header >> 7) & 1) == 0) {
                dp.setTypeCode((header >> 4) & 7);
                dp.setTypeValue(new byte[]{header});
                dp.setTypeLen(1);
                i++;
            } else {
                // The masks also strip the sign bits that >> copies from a negative byte, so
                // shortCode is 0-31 and valueLen is 1-4.
                int shortCode = (header >> 2) & 31;
                int valueLen = (header & 3) + 1;
                dp.setTypeLen(valueLen);
                // Short codes 0-30 map to type codes 8-38, above the 0-7 range of single-byte
                // items, and typeValue keeps the header at index 0. For example, header 0x85 gives
                // shortCode 1, valueLen 2, type 9 and a 3-byte copy, and i then advances by 3.
                if (shortCode <= 30) {
                    typeCode = shortCode + 8;
                    int copyLen = valueLen + 1;
                    // Stops when fewer bytes remain than the header plus the value.
                    if (copyLen > length - i) {
                        break;
                    }
                    byte[] value = new byte[copyLen];
                    System.arraycopy(data, i, value, 0, copyLen);
                    dp.setTypeCode(typeCode);
                    dp.setTypeValue(value);
                    valueLen = copyLen;
                } else {
                    // Short code 31 means the next byte is an extended type, mapped to 39-294, and
                    // typeValue then starts with that byte instead of the header. For example,
                    // header 0xFD followed by 0x05 gives type 44 with two value bytes, and four
                    // bytes are consumed in all.
                    i++;
                    if (i >= length) {
                        break;
                    }
                    typeCode = (data[i] & 255) + 39;
                    int copyLen = valueLen + 1;
                    if (copyLen > length - i) {
                        break;
                    }
                    byte[] value = new byte[copyLen];
                    System.arraycopy(data, i, value, 0, copyLen);
                    dp.setTypeCode(typeCode);
                    dp.setTypeValue(value);
                    valueLen = copyLen;
                }
                // valueLen now holds the copied length, so i moves past the whole item.
                i += valueLen;
            }
            statuses.add(dp);
        }
        return statuses;
    }

    /**
     * Returns the high-bit flag, the order code and the payload of a frame, or null when the
     * frame is too short or its code is unknown.
     */
    public static ArrayList decodeFrame(byte[] frame) {
        // At least three bytes are needed, so a two-byte frame with an empty payload is rejected.
        if (frame.length > 2) {
            ArrayList parts = new ArrayList();
            byte code = frame[0];
            // A negative code byte has bit 7 set, and subtracting Byte.MIN_VALUE adds 128 to clear
            // it. For example, 0x92 becomes 18 with flag 1, which reverses encodeFrame's flag.
            if (code < 0) {
                code = (byte) (code - Byte.MIN_VALUE);
                parts.add(new byte[]{1});
            } else {
                parts.add(new byte[]{0});
            }
            parts.add(new byte[]{code});
            // The code must equal one of the values from ViewUtilsKt._values(); a code that
            // matches none falls through to null.
            for (int orderCode : ViewUtilsKt._values()) {
                if (code == ViewUtilsKt.toValue(orderCode)) {
                    // frame[1] is read as an unsigned length from 0 to 255. Bytes beyond that
                    // length are ignored, and a length longer than the remaining bytes gives null.
                    int payloadLen = Util.and(frame[1], 255);
                    if (payloadLen > frame.length - 2) {
                        return null;
                    }
                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(frame, 2, payload, 0, payloadLen);
                    parts.add(payload);
                    return parts;
                }
            }
        }
        return null;
    }

    /** Parses "key=value" pairs separated by commas. */
    public static HashMap<String, String> parseParams(String params) {
        Intrinsics.checkNotNullParameter(params, "params");
        HashMap<String, String> hashMap = new HashMap<>();
        // Only entries that split into exactly two parts are kept, and a later duplicate key
        // overwrites an earlier one; for example, "1=on,2,3=a=b,1=off" gives {1=off}.
        List pairs = StringsKt.split(params, new String[]{","}, false, 0);
        if (!pairs.isEmpty()) {
            Iterator it = pairs.iterator();
            while (it.hasNext()) {
                List keyValue = StringsKt.split((String) it.next(), new String[]{"="}, false, 0);
                if (keyValue.size() == 2) {
                    hashMap.put((String) keyValue.get(0), (String) keyValue.get(1));
                }
            }
        }
        return hashMap;
    }

    /** Builds a frame of code byte, payload length and payload; the flag sets bit 7 of the code. */
    public static byte[] encodeFrame(byte[] payload, int orderCode, boolean flagged) {
        ViewUtilsKt.checkParameterNotNull(orderCode, "orderCode");
        // Adding 128 sets bit 7; for example, code 18 flagged becomes 146, written as byte 0x92,
        // which decodeFrame maps back to 18 with flag 1.
        int code = ViewUtilsKt.toValue(orderCode);
        if (flagged) {
            code = (byte) ((code + 128) & 255);
        }
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) (code & 255);
        // The length is a single byte, so only payloads of up to 255 bytes are described exactly.
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    /**
     * Shorthand for encodeFrame with order code 18 and bit 7 clear.
     */
    public static byte[] encodeRequest(byte[] payload) {
        return encodeFrame(payload, 18, false);
    }

    /**
     * Rebuilds the hex text of a status list in the layout decodeStatuses reads: an optional dp id
     * byte, then the item bytes, each written as two upper-case digits with no separators.
     */
    public static String toHexString(ArrayList statusList, boolean withDpId) {
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        String str = "";
        for (DpDeviceStatus dp : (ArrayList<DpDeviceStatus>) statusList) {
            if (withDpId) {
                str = AppUtils.newBuilderWith(str).append(String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(dp.getDpId())}, 1))).toString();
            }
            if (dp.getTypeCode() > 38) {
                // extended types get a header byte in front of the extended type byte
                byte[] typeValue = dp.getTypeValue();
                // The header is 0xFC with the value length minus one in its low two bits.
                // typeValue holds the extended byte plus valueLen bytes, so a length of 3 gives 1
                // | 252 = 0xFD, the same header decodeStatuses accepted.
                str = AppUtils.newBuilderWith(str).append(String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf((typeValue != null ? typeValue.length : 2) - 2 | 252)}, 1))).toString();
            }
            // Short and single-byte types already carry their header at index 0, so their stored
            // bytes are written unchanged; a null value fails at the check below.
            byte[] value = dp.getTypeValue();
            Intrinsics.checkNotNull(value);
            str = UtilityHelper.concat2(str, ArrayUtils.joinToString(value, HexFormatter.INSTANCE));
        }
        return str;
    }

    /**
     * Runs syncTimestamp on the same list once for each port of the sub-device's model. With no
     * deviceId it runs once with no dp list, so only statuses with dp id 0 are considered. It
     * returns without changes when the sub-device, its model or its port count is missing.
     */
    public static void fillStatuses(String deviceId, ArrayList statusList) {
        ProductModel.DeviceModel deviceModel;
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        if (deviceId != null) {
            SubDevice bleSubDevice = Business.INSTANCE.getBleSubDevice(deviceId);
            if (bleSubDevice == null) {
                return;
            }
            GlobalModelUtils.Companion companion = GlobalModelUtils.Companion;
            int modelCode = bleSubDevice.getModelCode();
            companion.getClass();
            deviceModel = GlobalModelUtils.Companion.findModelByModelCode(modelCode);
            if (deviceModel == null) {
                return;
            }
            Integer portNumber = bleSubDevice.getPortNumber();
            if (portNumber == null) {
                return;
            }
            // Ports run from 1 to portNumber, for example 1, 2 and 3 for a port count of 3, except
            // in the pcode branch below.
            int lastPort = portNumber.intValue();
            int port = 0;
            Integer pcode = bleSubDevice.getPcode();
            if (pcode != null && pcode.intValue() == ProductModel.A.getPCode()) {
                // this product only uses port 0
                lastPort = 0;
            } else {
                port = 1;
            }
            // Statuses with dp id 0 match on every port, so they may be adjusted again on each
            // pass.
            for (; port <= lastPort; port++) {
                syncTimestamp(statusList, deviceModel.getDpList(), port);
            }
        } else {
            syncTimestamp(statusList, null, 0);
        }
    }

    /**
     * While the state (type 30) is active, caps the end time (type 21) at now plus the duration
     * (type 19), or clears the state and end time when the end time has passed.
     */
    public static void syncTimestamp(ArrayList statusList, ArrayList dpList, int port) {
        RecDeviceDpModel timeModel;
        RecDeviceDpModel stateModel;
        RecDeviceDpModel durationModel;
        Object timeMatch;
        Object stateMatch;
        Object durationMatch;
        // Each of the three scans takes the first dp of dpType 1 on this port with code 21, 30 or
        // 19 respectively; with a null list all three models stay null.
        if (dpList != null) {
            Iterator it = dpList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    timeMatch = null;
                    break;
                }
                timeMatch = it.next();
                RecDeviceDpModel candidate = (RecDeviceDpModel) timeMatch;
                if (candidate.getDpType() == 1 && candidate.getDpPort() == port && candidate.getDpCode() == 21) {
                    break;
                }
            }
            timeModel = (RecDeviceDpModel) timeMatch;
        } else {
            timeModel = null;
        }
        if (dpList != null) {
            Iterator it = dpList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    stateMatch = null;
                    break;
                }
                stateMatch = it.next();
                RecDeviceDpModel candidate = (RecDeviceDpModel) stateMatch;
                if (candidate.getDpType() == 1 && candidate.getDpPort() == port && candidate.getDpCode() == 30) {
                    break;
                }
            }
            stateModel = (RecDeviceDpModel) stateMatch;
        } else {
            stateModel = null;
        }
        if (dpList != null) {
            Iterator it = dpList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    durationMatch = null;
                    break;
                }
                durationMatch = it.next();
                RecDeviceDpModel candidate = (RecDeviceDpModel) durationMatch;
                if (candidate.getDpType() == 1 && candidate.getDpPort() == port && candidate.getDpCode() == 19) {
                    break;
                }
            }
            durationModel = (RecDeviceDpModel) durationMatch;
        } else {
            durationModel = null;
        }
        Iterator statusIt = statusList.iterator();
        DpDeviceStatus stateStatus = null;
        DpDeviceStatus durationStatus = null;
        DpDeviceStatus timeStatus = null;
        // For each of types 30, 19 and 21, the last matching status wins. A status matches when
        // its dp id is 0 or equals the dp id of that code's model, so without a dp list only id-0
        // statuses count.
        while (statusIt.hasNext()) {
            DpDeviceStatus status = (DpDeviceStatus) statusIt.next();
            int typeCode = status.getTypeCode();
            if (typeCode != 30) {
                if (typeCode != 19) {
                    if (typeCode == 21 && (status.getDpId() == 0 || (dpList != null && timeModel != null && status.getDpId() == timeModel.getDpId()))) {
                        timeStatus = status;
                    }
                } else if (status.getDpId() == 0 || (dpList != null && durationModel != null && status.getDpId() == durationModel.getDpId())) {
                    durationStatus = status;
                }
            } else if (status.getDpId() == 0 || (dpList != null && stateModel != null && status.getDpId() == stateModel.getDpId())) {
                stateStatus = status;
            }
        }
        // The low nibble of the second byte is read only when the value is two bytes, a header
        // plus one value byte. For example, 0x23 gives 3 and leads to the checks below, while 0x20
        // gives 0 and leaves everything unchanged.
        byte[] stateValue = stateStatus != null ? stateStatus.getTypeValue() : null;
        int activeBits = 0;
        if (stateValue != null) {
            byte[] stateBytes = stateStatus.getTypeValue();
            Intrinsics.checkNotNull(stateBytes);
            if (stateBytes.length == 2) {
                byte[] stateBytes2 = stateStatus.getTypeValue();
                Intrinsics.checkNotNull(stateBytes2);
                activeBits = stateBytes2[1] & 15;
            }
        }
        if (activeBits > 0) {
            if (timeStatus != null && durationStatus != null) {
                // typeValue holds the header followed by typeLen value bytes, so copying from
                // index 1 takes the value alone.
                int timeLen = timeStatus.getTypeLen();
                byte[] timeBytes = new byte[timeLen];
                byte[] timeValue = timeStatus.getTypeValue();
                Intrinsics.checkNotNull(timeValue);
                System.arraycopy(timeValue, 1, timeBytes, 0, timeLen);
                long time = DeviceNavigator.bytesToLong(timeBytes);
                T4Date.Companion companion = T4Date.Companion;
                // The end time is converted from its device date parameter through T4Date before
                // it is compared.
                long timeStamp = companion.getT4DateByParam(time).getTimeStamp();
                long currentTimeMillis = System.currentTimeMillis();
                // duration stays -1 when the duration status has no value, which sends control to
                // the clearing branch below.
                int duration = -1;
                // serverNow is the current time in whole seconds shifted by
                // Business.INSTANCE.getApiTimeDiff(), and the end timestamp is compared against it
                // directly.
                long serverNow = currentTimeMillis / 1000 + Business.INSTANCE.getApiTimeDiff();
                if (durationStatus.getTypeValue() != null) {
                    int durationLen = durationStatus.getTypeLen();
                    byte[] durationBytes = new byte[durationLen];
                    byte[] durationValue = durationStatus.getTypeValue();
                    Intrinsics.checkNotNull(durationValue);
                    System.arraycopy(durationValue, 1, durationBytes, 0, durationLen);
                    duration = (int) DeviceNavigator.bytesToLong(durationBytes);
                }
                // timeStamp > serverNow - 1 means the end time is now or later.
                if (timeStamp > serverNow - 1 && duration > 0) {
                    // Example: with serverNow 1000 and duration 60, an end of 1100 is 100 ahead,
                    // more than 60, so it becomes 1060; an end of 1050 is left alone. The method
                    // returns after this check in both cases.
                    if (timeStamp - serverNow > duration) {
                        // The new end, serverNow + duration, is multiplied by 1000 before it is
                        // converted back into the device's date parameter.
                        long adjustedMillis = (serverNow + duration) * 1000;
                        byte[] adjustedBytes = longToBytes(companion.getTimeByTimeStamp(adjustedMillis).getParamByDate());
                        byte[] timeValue2 = timeStatus.getTypeValue();
                        if (timeValue2 != null) {
                            int length = timeValue2.length;
                            // Bytes after the header are overwritten in place from longToBytes's
                            // four bytes, so the status object passed in sees the new end time,
                            // while index 0 keeps the header.
                            for (int i = 0; i < length; i++) {
                                if (i > 0) {
                                    timeValue2[i] = adjustedBytes[i - 1];
                                }
                            }
                        }
                    }
                    return;
                }
                // Reached when the end time has passed or no positive duration is known: the
                // active nibble is cleared and the high nibble kept, so 0x23 becomes 0x20, and
                // every end-time byte after the header is zeroed.
                Intrinsics.checkNotNull(stateStatus);
                byte[] stateBytes3 = stateStatus.getTypeValue();
                Intrinsics.checkNotNull(stateBytes3);
                byte[] stateBytes4 = stateStatus.getTypeValue();
                Intrinsics.checkNotNull(stateBytes4);
                stateBytes3[1] = (byte) (stateBytes4[1] & 240);
                byte[] timeValue3 = timeStatus.getTypeValue();
                if (timeValue3 != null) {
                    for (int i = 0; i < timeValue3.length; i++) {
                        if (i > 0) {
                            timeValue3[i] = 0;
                        }
                    }
                    return;
                }
                return;
            }
            // The state is active but the end-time or duration status is missing, so only the
            // active nibble is cleared.
            Intrinsics.checkNotNull(stateStatus);
            byte[] stateBytes5 = stateStatus.getTypeValue();
            Intrinsics.checkNotNull(stateBytes5);
            byte[] stateBytes6 = stateStatus.getTypeValue();
            Intrinsics.checkNotNull(stateBytes6);
            stateBytes5[1] = (byte) (stateBytes6[1] & 240);
        }
    }

    /**
     * Returns false when both lists have the same state and duration and their times differ by
     * less than five, after copying the first list's time into the second; otherwise true.
     */
    public static boolean checkTimeDrift(ArrayList statusList, ArrayList otherList, int port, ArrayList dpList) {
        RecDeviceDpModel timeModel;
        RecDeviceDpModel stateModel;
        RecDeviceDpModel durationModel;
        Object timeMatch;
        Object stateMatch;
        Object durationMatch;
        if (dpList != null) {
            Iterator it = dpList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    timeMatch = null;
                    break;
                }
                timeMatch = it.next();
                RecDeviceDpModel candidate = (RecDeviceDpModel) timeMatch;
                if (candidate.getDpType() == 1 && candidate.getDpPort() == port && candidate.getDpCode() == 21) {
                    break;
                }
            }
            timeModel = (RecDeviceDpModel) timeMatch;
        } else {
            timeModel = null;
        }
        if (dpList != null) {
            Iterator it = dpList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    stateMatch = null;
                    break;
                }
                stateMatch = it.next();
                RecDeviceDpModel candidate = (RecDeviceDpModel) stateMatch;
                if (candidate.getDpType() == 1 && candidate.getDpPort() == port && candidate.getDpCode() == 30) {
                    break;
                }
            }
            stateModel = (RecDeviceDpModel) stateMatch;
        } else {
            stateModel = null;
        }
        if (dpList != null) {
            Iterator it = dpList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    durationMatch = null;
                    break;
                }
                durationMatch = it.next();
                RecDeviceDpModel candidate = (RecDeviceDpModel) durationMatch;
                if (candidate.getDpType() == 1 && candidate.getDpPort() == port && candidate.getDpCode() == 19) {
                    break;
                }
            }
            durationModel = (RecDeviceDpModel) durationMatch;
        } else {
            durationModel = null;
        }
        Iterator statusIt = statusList.iterator();
        DpDeviceStatus durationStatus = null;
        DpDeviceStatus stateStatus = null;
        DpDeviceStatus timeStatus = null;
        while (statusIt.hasNext()) {
            DpDeviceStatus status = (DpDeviceStatus) statusIt.next();
            int typeCode = status.getTypeCode();
            if (typeCode != 30) {
                if (typeCode != 19) {
                    if (typeCode == 21 && (status.getDpId() == 0 || (dpList != null && timeModel != null && status.getDpId() == timeModel.getDpId()))) {
                        timeStatus = status;
                    }
                } else if (status.getDpId() == 0 || (dpList != null && durationModel != null && status.getDpId() == durationModel.getDpId())) {
                    durationStatus = status;
                }
            } else if (status.getDpId() == 0 || (dpList != null && stateModel != null && status.getDpId() == stateModel.getDpId())) {
                stateStatus = status;
            }
        }
        // otherList is matched with the same rules and the same dp models as statusList, with the
        // last match winning.
        Iterator otherIt = otherList.iterator();
        DpDeviceStatus otherState = null;
        DpDeviceStatus otherDuration = null;
        DpDeviceStatus otherTime = null;
        while (otherIt.hasNext()) {
            DpDeviceStatus status = (DpDeviceStatus) otherIt.next();
            int typeCode = status.getTypeCode();
            if (typeCode == 30) {
                if (status.getDpId() == 0 || (dpList != null && stateModel != null && status.getDpId() == stateModel.getDpId())) {
                    otherState = status;
                }
            } else if (typeCode == 19) {
                if (status.getDpId() == 0 || (dpList != null && durationModel != null && status.getDpId() == durationModel.getDpId())) {
                    otherDuration = status;
                }
            } else if (typeCode == 21 && (status.getDpId() == 0 || (dpList != null && timeModel != null && status.getDpId() == timeModel.getDpId()))) {
                otherTime = status;
            }
        }
        // State and duration values are compared by content, and both times need at least five
        // bytes: a header plus the four bytes that are compared.
        if (stateStatus != null && otherState != null && Arrays.equals(stateStatus.getTypeValue(), otherState.getTypeValue()) && durationStatus != null && otherDuration != null && Arrays.equals(durationStatus.getTypeValue(), otherDuration.getTypeValue()) && timeStatus != null && otherTime != null
                && timeStatus.getTypeValue() != null && timeStatus.getTypeValue().length >= 5 && otherTime.getTypeValue() != null && otherTime.getTypeValue().length >= 5) {
            byte[] timeBytes = new byte[4];
            byte[] timeValue = timeStatus.getTypeValue();
            Intrinsics.checkNotNull(timeValue);
            System.arraycopy(timeValue, 1, timeBytes, 0, 4);
            long time = DeviceNavigator.bytesToLong(timeBytes);
            byte[] otherTimeBytes = new byte[4];
            byte[] otherTimeValue = otherTime.getTypeValue();
            Intrinsics.checkNotNull(otherTimeValue);
            System.arraycopy(otherTimeValue, 1, otherTimeBytes, 0, 4);
            // Example: times 1000 and 1003 differ by 3, so otherTime is given statusList's time
            // value array and false is returned, while 1000 and 1005 differ by 5 and give true.
            // Any missing or mismatched status also gives true.
            if (Math.abs(time - DeviceNavigator.bytesToLong(otherTimeBytes)) < 5) {
                otherTime.setTypeValue(timeStatus.getTypeValue());
                return false;
            }
        }
        return true;
    }

    /** Finds the model's dp of type 0 with the given code on the given port (0 counts as 1). */
    public static RecDeviceDpModel findDpModel(int modelCode, int dpType, int port) {
        ViewUtilsKt.checkParameterNotNull(dpType, "dpType");
        GlobalModelUtils.Companion companion = GlobalModelUtils.Companion;
        companion.getClass();
        ProductModel.DeviceModel deviceModel = GlobalModelUtils.Companion.findModelByModelCode(modelCode);
        // Port 0 is treated as port 1 on both sides, so callers passing 0 or 1 get the same dp,
        // and a dp with port 0 matches port 1.
        if (port == 0) {
            port = 1;
        }
        if (deviceModel != null) {
            ArrayList<RecDeviceDpModel> dpList = deviceModel.getDpList();
            if (dpList != null) {
                for (RecDeviceDpModel dpModel : dpList) {
                    int dpPort = dpModel.getDpPort() == 0 ? 1 : dpModel.getDpPort();
                    // The first matching dp in model order is returned; the result is null when
                    // the model is unknown, has no dp list or has no match.
                    if (dpModel.getDpType() == 0 && dpModel.getDpCode() == UtilityHelper.toCode(dpType) && dpPort == port) {
                        return dpModel;
                    }
                }
            }
        }
        return null;
    }

    /** Builds "dpId=value" pairs, separated by commas, for the model's dps found in the map. */
    public static String buildDpParams(int modelCode, HashMap map, int port) {
        ArrayList<RecDeviceDpModel> dpList;
        GlobalModelUtils.Companion companion = GlobalModelUtils.Companion;
        companion.getClass();
        ProductModel.DeviceModel deviceModel = GlobalModelUtils.Companion.findModelByModelCode(modelCode);
        // An unknown model, or a null or empty dp list, gives an empty string.
        if ((deviceModel != null ? deviceModel.getDpList() : null) == null || ((dpList = deviceModel.getDpList()) != null && dpList.isEmpty())) {
            return "";
        }
        Intrinsics.checkNotNull(deviceModel);
        ArrayList<RecDeviceDpModel> modelDps = deviceModel.getDpList();
        Intrinsics.checkNotNull(modelDps);
        String str = "";
        for (RecDeviceDpModel dpModel : modelDps) {
            if (dpModel.getDpType() == 0) {
                int dpCode = dpModel.getDpCode();
                // dpType 0 dps with codes 1, 2, 3, 8 and 9 are never written.
                if ((dpCode == 1 || dpCode == 2 || dpCode == 3) || dpCode == 8 || dpCode == 9) continue;
                // port 0 takes dps on every port; any other port takes only dps with exactly that
                // port, unlike findDpModel, where 0 counts as 1.
                if (port == 0 || port == dpModel.getDpPort()) {
                    // Each key is compared with the dp id written as a decimal string, so keys are
                    // expected to be Strings, and the matched value is cast to String.
                    Iterator it = map.entrySet().iterator();
                    Object match;
                    while (true) {
                        if (it.hasNext()) {
                            Object next = it.next();
                            String key = (String) ((Map.Entry) next).getKey();
                            if (Intrinsics.areEqual(String.valueOf(dpModel.getDpId()), key)) {
                                match = next;
                                break;
                            }
                        } else {
                            match = null;
                            break;
                        }
                    }
                    Map.Entry entry = (Map.Entry) match;
                    if (entry != null) {
                        if (str.length() > 0) {
                            str = ViewUtils.appendChar(str, ',');
                        }
                        // Output follows the model's dp order, not the map's. For example, dps 5
                        // and 7 with the map {"7"="1","5"="10"} give "5=10,7=1", which parseParams
                        // reads back as long as the values contain no ',' or '='.
                        str = AppUtils.newBuilderWith(str).append(dpModel.getDpId()).append('=').append((String) entry.getValue()).toString();
                    }
                }
            }
        }
        return str;
    }

    /** Little-endian bytes of the value. */
    public static byte[] intToBytes(int value, int size) {
        byte[] bytes = new byte[size];
        // Byte i holds bits 8i to 8i+7, lowest first; for example, 0x1234 with size 2 gives [0x34,
        // 0x12], and with size 1 only 0x34.
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                bytes[i] = (byte) (value & 255);
            } else {
                bytes[i] = (byte) ((value >> (i * 8)) & 255);
            }
        }
        return bytes;
    }

    /** Four little-endian bytes of the value. */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[4];
        // Only the low 32 bits are kept; for example, 0x0102030405 gives [0x05, 0x04, 0x03, 0x02].
        // syncTimestamp copies these bytes into an end-time value after its header.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                bytes[i] = (byte) (255 & value);
            } else {
                bytes[i] = (byte) ((value >> (i * 8)) & 255);
            }
        }
        return bytes;
    }

    /**
     * Same as decodeStatuses for data that has no dp id byte before each header.
     */
    public static ArrayList decodeStatusesWithoutId(byte[] data) {
        return decodeStatuses(data, false);
    }
}
