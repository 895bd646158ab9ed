/*
 * Static helpers shared by device screens: argument checks that hand off to Kotlin's Intrinsics,
 * text and dialog helpers that fetch strings through TextManager, number-to-name tables, a
 * flash-state byte mapping and view lookups on several settings fragments. An instance also works
 * as an ObservableTransformer that applies RxScheduler's schedulers to a stream. The methods share
 * no state and can be called in any order; only parseDate uses the private sneakyThrow helper.
 */
package app.device;

import android.hardware.camera2.CaptureResult;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;


import com.aliyun.alink.linksdk.tools.ALog;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpMeFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3SettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4SettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2Fragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.text.SimpleDateFormat;
import java.util.Date;

import text.StringKey;
import app.text.TextManager;





import kotlin.jvm.internal.Intrinsics;


public final class CommonUtils implements ObservableTransformer {
    /**
     * When value is zero, Intrinsics.checkParameterIsNotNull throws IllegalArgumentException; any non-zero
     * value returns silently.
     */
    public static void requireNonZero(int value, String str) {
        if (value == 0) {
            Intrinsics.checkParameterIsNotNull(null, str);
        }
    }

    /**
     * sb is changed in place, so any text already in it stays in front of the looked-up string,
     * and the TextView shows the whole builder.
     */
    public static void appendAndSetText(StringKey stringKey, StringBuilder sb, TextView textView) {
        sb.append(TextManager.Companion.getText(stringKey));
        textView.setText(sb.toString());
    }

    /**
     * str, str3 and str5 are the values and str2, str4 and str6 their names; the checks run in
     * that order and the first null stops them.
     */
    public static void checkNotNullPairs(String str, String str2, String str3, String str4, String str5, String str6) {
        Intrinsics.checkNotNullParameter(str, str2);
        Intrinsics.checkNotNullParameter(str3, str4);
        Intrinsics.checkNotNullParameter(str5, str6);
    }

    /**
     * A new formatter is built on each call with str as the pattern. A bad pattern or unparseable
     * text is rethrown as the original exception, unwrapped, though no checked exception is
     * declared.
     */
    public static Date parseDate(String str, String str2) {
        try {
            return new SimpleDateFormat(str).parse(str2);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * For example, ("id", 42) gives "id42", and a null str gives "null42".
     */
    public static String joinWithLong(String str, long number) {
        return str + number;
    }

    /**
     * The button label is set before show is called, so it is already in place when the dialog
     * appears.
     */
    public static void showHintDialog(StringKey stringKey, HintDialog.DialogBuilder dialogBuilder, boolean fitGravity) {
        dialogBuilder.setSingleButtonText(TextManager.Companion.getText(stringKey));
        dialogBuilder.fitHintGravity(fitGravity).show();
    }

    /**
     * The message is str directly followed by str2 with no separator; str3 goes in as the first
     * argument.
     */
    public static void logDebug(String str, String str2, String str3) {
        ALog.d(str3, str + str2);
    }

    /**
     * Returns num unboxed; adapterView and view are only checked against the names str and str2.
     */
    public static int requireIntValue(Integer num, Long l, AdapterView adapterView, String str, View view, String str2) {
        // num and l are unboxed first, so a null in either fails before the Intrinsics checks run. The
        // long value is discarded.
        int intValue = num.intValue();
        l.longValue();
        Intrinsics.checkNotNullParameter(adapterView, str);
        Intrinsics.checkNotNullParameter(view, str2);
        return intValue;
    }

    /**
     * Uses the same mapping as flashStateToByte, including its failure on unmapped input.
     */
    public static final byte mapFlashState(int value) {
        return flashStateToByte(value);
    }

    /**
     * Maps 1 to 5 in order; any other value, such as 0 or 6, returns the four-letter string
     * "null", so the result is never a null reference.
     */
    public static String getCameraStateName(int state) {
        if (state == 1) {
            return "PENDING_OPEN";
        }
        if (state == 2) {
            return "OPENING";
        }
        if (state == 3) {
            return "OPEN";
        }
        if (state == 4) {
            return "CLOSING";
        }
        if (state != 5) {
            return "null";
        }
        return "CLOSED";
    }

    /**
     * Same pattern for 1 to 6, for example 4 gives SOURCE and 7 gives the string "null".
     */
    public static String getStageName(int stage) {
        if (stage == 1) {
            return "INITIALIZE";
        }
        if (stage == 2) {
            return "RESOURCE_CACHE";
        }
        if (stage == 3) {
            return "DATA_CACHE";
        }
        if (stage == 4) {
            return "SOURCE";
        }
        if (stage == 5) {
            return "ENCODE";
        }
        if (stage != 6) {
            return "null";
        }
        return "FINISHED";
    }

    @Override
    public ObservableSource apply(Observable observable) {
        // This lets the class serve as the ObservableTransformer transformer that applies RxScheduler's schedulers
        // to a stream.
        return RxScheduler.INSTANCE.applySchedulers(observable);
    }

    /**
     * Maps 1 to 9, 2 to 22, 3 to -1 and 4 to 32; any other input reaches the throw and returns
     * nothing.
     */
    public static byte flashStateToByte(int value) {
        if (value == 1) {
            return 9;
        }
        if (value != 2) {
            if (value == 3) {
                return -1;
            }
            if (value == 4) {
                return 32;
            }
            throw ((RuntimeException) null);
        }
        return 22;
    }

    public static CaptureResult captureResult() {
        return null;
    }

    /**
     * This and the six methods after it share one body and differ only in the fragment type they
     * accept.
     */
    public static View findSpMeView(SpMeFragment fragment, int id, String str) {
        // requireView throws if the fragment has no view. The lookup result is passed to Intrinsics.checkNotNullExpressionValue
        // together with str before it is returned.
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHws019wrfView(HWS019WRF_V2Fragment fragment, int id, String str) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHis019wrfView(HIS019WRF_V3SettingsFragment fragment, int id, String str) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHwg004wrfView(HWG004WRFSettingsFragment fragment, int id, String str) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs999frfView(HCS999FRF_PSettingsFragment fragment, int id, String str) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHtv113frfView(HTV113FRF_V4SettingsFragment fragment, int id, String str) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs0530thoView(HCS0530THOSettingsFragment fragment, int id, String str) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets a caller write throw sneakyThrow(...), and
        // nothing is ever returned.
        throw (T) thrown;
    }
}
