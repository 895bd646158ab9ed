/*
 * Static helpers that read the current home's DST data and show toasts. The home's zoneDst text is
 * a comma list. getDstZoneOffset parses its first entry as an integer. isDaylightAt and isDaylight
 * walk the later entries as hex step counts to find which transition interval a moment falls in.
 * The toast methods share one Toast field, cancelling the previous toast before showing the next.
 */
package app.text;

import text.StringKey;

import android.annotation.SuppressLint;
import android.widget.Toast;

import app.helpers.RadixUtils;

import app.util.ArrayUtils;
import kotlin.collections.CollectionsKt;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.T4Date;

import app.util.Defaults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ToastUtil {
    /**
     * The last toast created. It is kept so the next show can cancel it, leaving one toast on
     * screen.
     */
    public static Toast toast;

    /**
     * Parses the first comma field of zoneDst as a decimal int; for example, "60,1A" gives 60.
     * With no home or a null zoneDst the text is empty, split yields one empty string, and
     * parseInt throws NumberFormatException.
     */
    public static int getDstZoneOffset() {
        String it;
        Home mHome = Business.INSTANCE.getMHome();
        if (mHome == null || (it = mHome.getZoneDst()) == null) {
            it = "";
        }
        List parts = StringsKt.split(it, new String[]{","}, false, 0);
        ArrayList temps = new ArrayList();
        CollectionsKt.toCollection(parts, temps);
        Object obj = temps.get(0);
        Intrinsics.checkNotNullExpressionValue(obj, "temps[0]");
        return Integer.parseInt((String) obj);
    }

    /**
     * Tells whether an absolute time in epoch millis falls in daylight time per zoneDst. An empty
     * or missing zoneDst, or any exception during parsing, gives false.
     */
    public static boolean isDaylightAt(long time) {
        String it;
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        String zoneDst;
        if (home != null) {
            zoneDst = home.getZoneDst();
        } else {
            zoneDst = null;
        }
        boolean z = false;
        if (zoneDst == null || zoneDst.length() == 0) {
            return false;
        }
        try {
            // The Calendar fields 1, 2, 5 and 11 to 14 are YEAR, MONTH (0 is January),
            // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Together they give
            // 2020-01-01 00:00:00.000 UTC.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(1, 2020);
            calendar.set(2, 0);
            calendar.set(5, 1);
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            long baseTimeMillis = calendar.getTimeInMillis();
            Home mHome = business.getMHome();
            if (mHome == null || (it = mHome.getZoneDst()) == null) {
                it = "";
            }
            List parts = StringsKt.split(it, new String[]{","}, false, 0);
            ArrayList temps = new ArrayList();
            CollectionsKt.toCollection(parts, temps);
            int length = temps.size() - 1;
            // arrayList gets one slot per hex entry, preset to 0 and filled with each absolute
            // transition time as the walk passes it. Slot i2-2 therefore holds the previous
            // transition.
            Long[] fillObj = new Long[length];
            for (int i = 0; i < length; i++) {
                fillObj[i] = 0L;
            }
            ArrayList arrayList = new ArrayList();
            ArrayUtils.addAll(arrayList, fillObj);
            int size = temps.size();
            int i2 = 1;
            int index;
            // each entry after the first is a hex count of 10-minute steps after the previous transition,
            // the first one counted from 2020-01-01 UTC; an odd transition index means daylight time
            while (true) {
                index = -1;
                if (i2 >= size) {
                    break;
                }
                Object obj = temps.get(i2);
                Intrinsics.checkNotNullExpressionValue(obj, "temps[index]");
                String charSequence = (String) obj;
                RadixUtils.checkRadix(16);
                // The hex count is multiplied by 10 minutes in millis. For example, "6" gives 6 ×
                // 600000 = 3600000 ms, one hour.
                long convert = Long.parseLong(charSequence, 16) * 10 * 60 * 1000;
                if (i2 == 1) {
                    convert += baseTimeMillis;
                } else {
                    convert += ((Number) arrayList.get(i2 - 2)).longValue();
                }
                // The walk stops at the first transition later than time, and index becomes the
                // number of transitions already passed. Example: entries "A,5" give transitions at
                // base+100 min and base+150 min. At base+120 min one transition is passed, so
                // index is 1 and the result is true.
                if (convert > time) {
                    index = i2 - 1;
                    break;
                }
                arrayList.set(i2 - 1, Long.valueOf(convert));
                i2++;
            }
            // A time before the first transition gives index 0. A time after the last one, or no
            // hex entries at all, leaves index at -1. Both give false.
            if (index > 0 && index % 2 == 1) {
                return true;
            }
            return z;
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Same interval walk as isDaylightAt, but for a T4Date read as the home's local wall time. An
     * empty or missing zoneDst gives false before any date work.
     */
    public static boolean isDaylight(T4Date date) {
        String it;
        Intrinsics.checkNotNullParameter(date, "date");
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        String zoneDst;
        if (home != null) {
            zoneDst = home.getZoneDst();
        } else {
            zoneDst = null;
        }
        if (zoneDst == null || zoneDst.length() == 0) {
            return false;
        }
        Home mHome = business.getMHome();
        // The home's zone offset is in minutes and converted to millis; with no home the offset is
        // 0.
        long zoneOffset = (long) ((mHome != null ? mHome.getZoneOffset() : 0) * 60 * 1000);
        Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        currentCal.set(date.getYear(), date.getMonth(), date.getDate(), date.getHour(), date.getMinute(), date.getSecond());
        // Subtracting the offset turns the local wall time into UTC. For example, 10:00 local with
        // an offset of 60 gives 09:00 UTC.
        long currentTimeMillis = currentCal.getTimeInMillis() - zoneOffset;
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(1, 2020);
            calendar.set(2, 0);
            calendar.set(5, 1);
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            long baseTimeMillis = calendar.getTimeInMillis();
            Home mHome2 = business.getMHome();
            if (mHome2 == null || (it = mHome2.getZoneDst()) == null) {
                it = "";
            }
            List parts = StringsKt.split(it, new String[]{","}, false, 0);
            ArrayList temps = new ArrayList();
            CollectionsKt.toCollection(parts, temps);
            int length = temps.size() - 1;
            Long[] fillObj = new Long[length];
            for (int i = 0; i < length; i++) {
                fillObj[i] = 0L;
            }
            ArrayList arrayList = new ArrayList();
            ArrayUtils.addAll(arrayList, fillObj);
            int size = temps.size();
            int i2 = 1;
            int index;
            while (true) {
                index = -1;
                if (i2 >= size) {
                    break;
                }
                Object obj = temps.get(i2);
                Intrinsics.checkNotNullExpressionValue(obj, "temps[index]");
                String charSequence = (String) obj;
                RadixUtils.checkRadix(16);
                long convert = Long.parseLong(charSequence, 16) * 10 * 60 * 1000;
                if (i2 == 1) {
                    convert += baseTimeMillis;
                } else {
                    convert += ((Number) arrayList.get(i2 - 2)).longValue();
                }
                if (convert > currentTimeMillis) {
                    index = i2 - 1;
                    break;
                }
                arrayList.set(i2 - 1, Long.valueOf(convert));
                i2++;
            }
            // An odd count of passed transitions means daylight time; index 0 and -1 give false.
            return index > 0 && index % 2 == 1;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Shows a long toast, but only when the text is non-empty and the application's startedCount
     * is above zero.
     */
    public static void showLongToast(CharSequence text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (HomgarApp.Companion.getInstance().startedCount > 0 && text.length() > 0) {
            showToast(1, text);
        }
    }

    /**
     * Same gating as showLongToast, with the short duration.
     */
    public static void showShortToast(CharSequence text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (HomgarApp.Companion.getInstance().startedCount > 0 && text.length() > 0) {
            showToast(0, text);
        }
    }

    /**
     * length is passed to Toast.makeText, where 0 is LENGTH_SHORT and 1 is LENGTH_LONG.
     */
    @SuppressLint({"ShowToast"})
    public static void showToast(int length, CharSequence text) {
        StringKey stringKey = StringKey.NETWORK_POOR;
        // The network-poor text is suppressed only while the phone is on a Wi-Fi in AP mode (the
        // device's own hotspot has no internet); other texts always show.
        if (Intrinsics.areEqual((Object) text, TextManager.Companion.getText(stringKey)) && Defaults.isWifiMode(HomgarApp.Companion.getContext()) && Business.INSTANCE.isApMode()) {
            return;
        }
        // Cancelling the previous toast first keeps toasts from queueing behind each other.
        Toast toast2 = toast;
        if (toast2 != null) {
            toast2.cancel();
        }
        Toast makeText = Toast.makeText(HomgarApp.Companion.getContext(), text, length);
        toast = makeText;
        if (makeText != null) {
            // Gravity 17 is Gravity.CENTER, with no x or y offset.
            makeText.setGravity(17, 0, 0);
        }
        Toast toast3 = toast;
        if (toast3 != null) {
            toast3.show();
        }
    }
}
