/*
 * Static helpers shared by device screens: looking up translated text, fetching a required child
 * view of a fragment, reading the current home, building strings, and mapping small integer codes
 * to names or indices and names back to codes. The code mappings all start at 1. For a code
 * outside its range, some mappings return the literal text "null". getLayoutAnimationName,
 * getLayoutAnimationTypeIndex and getTouchEventName throw instead. None of the methods keep state
 * between calls.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.parser.JSONLexerBase;
import com.aliyun.alink.linksdk.tools.ALog;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.AddDeviceStep;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3StyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7SettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import kotlin.jvm.internal.Intrinsics;

import app.helpers.RadixUtils;

public final class CommonUtils {
    public static void bindButtonText(Object textLookup, StringKey key, Button button) {
        // Only a null check on textLookup: it throws NullPointerException when null, but the text
        // itself comes from the static TextManager.TextLookup.
        textLookup.getClass();
        button.setText(TextManager.TextLookup.getText(key));
    }

    public static String getLayoutAnimationName(int type) {
        // Code 0 throws NullPointerException via throw null. Codes 1 to 3 map through ordinal =
        // type - 1, e.g. type 2 gives ordinal 1 and "update".
        if (type != 0) {
            int ordinal = type - 1;
            if (ordinal == 0) {
                return "create";
            }
            if (ordinal == 1) {
                return "update";
            }
            if (ordinal == 2) {
                return "delete";
            }
            // Every code other than 0 to 3 lands here. The message uses
            // getLayoutAnimationEnumName, which gives an upper-case name for 1 to 3 and "null" for
            // any other code.
            throw new IllegalArgumentException("Unsupported LayoutAnimationType: " + getLayoutAnimationEnumName(type));
        }
        throw null;
    }

    public static Bundle createIntBundle(String str, int i2) {
        Bundle bundle = new Bundle();
        bundle.putInt(str, i2);
        return bundle;
    }

    /**
     * requireView throws IllegalStateException when the fragment has no view yet. An id with no
     * matching view yields null, which checkNotNullExpressionValue rejects by throwing with
     * message str. The nine lookups below follow the same steps for other screen types.
     */
    public static View findCorrectionView(DeviceCorrectionFragment deviceCorrectionFragment, int i2, String str) {
        View findViewById = deviceCorrectionFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findSensorSettingsView(SensorSettingsFragment sensorSettingsFragment, int i2, String str) {
        View findViewById = sensorSettingsFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findSecondSensorCorrectionView(SecondSensorCorrectionFragment secondSensorCorrectionFragment, int i2, String str) {
        View findViewById = secondSensorCorrectionFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs0528View(HCS0528ARFFragment hCS0528ARFFragment, int i2, String str) {
        View findViewById = hCS0528ARFFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs0530View(HCS0530THOStyleFragment hCS0530THOStyleFragment, int i2, String str) {
        View findViewById = hCS0530THOStyleFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs666View(HCS666FRF_XFragment hCS666FRF_XFragment, int i2, String str) {
        View findViewById = hCS666FRF_XFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs999View(HCS999FRF_PStyleFragment hCS999FRF_PStyleFragment, int i2, String str) {
        View findViewById = hCS999FRF_PStyleFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHis019View(HIS019WRF_V3StyleFragment hIS019WRF_V3StyleFragment, int i2, String str) {
        View findViewById = hIS019WRF_V3StyleFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHws388SettingsView(HWS388WRF_V7SettingsFragment hWS388WRF_V7SettingsFragment, int i2, String str) {
        View findViewById = hWS388WRF_V7SettingsFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findStartWateringView(StartWateringHumidityFragment startWateringHumidityFragment, int i2, String str) {
        View findViewById = startWateringHumidityFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static Integer getOwnerId(Business business) {
        Home home = business.getMHome();
        // Throws when no home is loaded, so call only after the business object has its home set.
        Intrinsics.checkNotNull(home);
        return home.getOwner();
    }

    public static String concatStrings(String str, String str2, String str3, String str4) {
        // A null argument appears as the text "null" under Java string concatenation.
        return str + str2 + str3 + str4;
    }

    public static void appendIntRadix(int i2, int i3, int i4, String str, StringBuilder sb, char c2) {
        // i2 is validated by RadixUtils.checkRadix before formatting. i3 is then written in base
        // i4 and followed by c2, e.g. i3 255 and i4 16 append "ff" and then the separator.
        RadixUtils.checkRadix(i2);
        String num = Integer.toString(i3, i4);
        Intrinsics.checkNotNullExpressionValue(num, str);
        sb.append(num);
        sb.append(c2);
    }

    public static void setTextColorRes(Context context, int i2, TextView textView) {
        // i2 is a color resource id, resolved against the context's current resources.
        textView.setTextColor(context.getResources().getColor(i2));
    }

    public static void putStepAndConfig(AddDeviceStep addDeviceStep, Bundle bundle, String str, String str2, AddDeviceConfigBean addDeviceConfigBean) {
        // The step number goes under key str and the config under key str2. Code reading the
        // bundle must use the same two keys.
        bundle.putInt(str, addDeviceStep.getStep());
        bundle.putParcelable(str2, addDeviceConfigBean);
    }

    public static void logError(Exception exc, StringBuilder sb, String str) {
        // sb is the caller's builder and keeps the appended exception text afterwards; str is the
        // log tag.
        sb.append(exc.toString());
        ALog.e(str, sb.toString());
    }

    public static void logNumberFormatError(NumberFormatException numberFormatException, Logger logger, String str) {
        String message = numberFormatException.getMessage();
        // Null check on logger only; the static Logger.logError logs with tag str. The message can
        // be null when the exception was created without one.
        logger.getClass();
        Logger.logError(str, message);
    }

    public static void appendWithSeparator(StringBuilder sb, String str, char c2, String str2) {
        sb.append(str);
        sb.append(c2);
        sb.append(str2);
    }

    public static void appendAll(StringBuilder sb, String str, String str2, String str3, String str4) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
    }

    public static String getOperationName(int i2) {
        // Codes 1 to 5 name an operation. Any other value returns the string "null", not a null
        // reference, e.g. 0 gives "null".
        if (i2 == 1) {
            return "MERGE";
        }
        if (i2 == 2) {
            return "ADD";
        }
        if (i2 == 3) {
            return "SUBTRACT";
        }
        if (i2 == 4) {
            return "INTERSECT";
        }
        if (i2 == 5) {
            return "EXCLUDE_INTERSECTIONS";
        }
        return "null";
    }

    public static String getStateName(int i2) {
        // Same scheme starting at 1: 4 gives "READY", and anything outside 1 to 5 gives the string
        // "null".
        if (i2 == 1) {
            return "NOT_INITIALIZED";
        }
        if (i2 == 2) {
            return "INITIALIZING";
        }
        if (i2 == 3) {
            return "PENDING_RELEASE";
        }
        if (i2 == 4) {
            return "READY";
        }
        if (i2 == 5) {
            return "RELEASED";
        }
        return "null";
    }

    public static String getUploadStateName(int i2) {
        // Seven codes, from 1 "None" through 7 "ConnFail"; 0 or 8 give the string "null".
        if (i2 == 1) {
            return "None";
        }
        if (i2 == 2) {
            return "NeedUpload";
        }
        if (i2 == 3) {
            return "Start";
        }
        if (i2 == 4) {
            return "Wait";
        }
        if (i2 == 5) {
            return "Suc";
        }
        if (i2 == 6) {
            return "Error";
        }
        if (i2 == 7) {
            return "ConnFail";
        }
        return "null";
    }

    public static String getTouchActionName(int i2) {
        // 1 to 4 map to START, END, MOVE, CANCEL. Unlike getTouchEventName, other values return
        // "null" instead of throwing.
        if (i2 == 1) {
            return "START";
        }
        if (i2 == 2) {
            return "END";
        }
        if (i2 == 3) {
            return "MOVE";
        }
        if (i2 == 4) {
            return "CANCEL";
        }
        return "null";
    }

    public static String getLayoutAnimationEnumName(int i2) {
        // Upper-case names for codes 1 to 3; getLayoutAnimationName also uses this to build its
        // error message.
        if (i2 == 1) {
            return "CREATE";
        }
        if (i2 == 2) {
            return "UPDATE";
        }
        if (i2 == 3) {
            return "DELETE";
        }
        return "null";
    }

    public static int parseTextPathMethod(String str) {
        // Matching is exact and case-sensitive: "align" gives 1 and "stretch" gives 2. "Align"
        // throws IllegalArgumentException, and null throws NullPointerException.
        if (str != null) {
            if (str.equals("align")) {
                return 1;
            }
            if (str.equals("stretch")) {
                return 2;
            }
            throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathMethod.".concat(str));
        }
        throw new NullPointerException("Name is null");
    }

    public static final int convertType(int i2) {
        // Pure delegation, so both methods share the same mapping and the same failure on unknown
        // codes.
        return getLayoutAnimationTypeIndex(i2);
    }

    public static int getLayoutAnimationTypeIndex(int i2) {
        // Codes 1 to 4 map to 0 to 3, and codes 5 to 43 map to code + 3, e.g. 5 gives 8 and 43
        // gives 46. Indices 4 to 7 are therefore never returned. Any other code, including 0 and
        // 44, throws NullPointerException via throw null.
        switch (i2) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 8;
            case 6:
                return 9;
            case 7:
                return 10;
            case 8:
                return 11;
            case 9:
                return 12;
            case 10:
                return 13;
            case 11:
                return 14;
            case 12:
                return 15;
            case 13:
                return 16;
            case 14:
                return 17;
            case 15:
                return 18;
            case 16:
                return 19;
            case 17:
                return 20;
            case 18:
                return 21;
            case 19:
                return 22;
            case 20:
                return 23;
            case 21:
                return 24;
            case 22:
                return 25;
            case 23:
                return 26;
            case 24:
                return 27;
            case 25:
                return 28;
            case 26:
                return 29;
            case 27:
                return 30;
            case 28:
                return 31;
            case 29:
                return 32;
            case 30:
                return 33;
            case 31:
                return 34;
            case 32:
                return 35;
            case 33:
                return 36;
            case 34:
                return 37;
            case 35:
                return 38;
            case 36:
                return 39;
            case 37:
                return 40;
            case 38:
                return 41;
            case 39:
                return 42;
            case 40:
                return 43;
            case 41:
                return 44;
            case 42:
                return 45;
            case 43:
                return 46;
            default:
                throw null;
        }
    }

    public static String getTouchEventName(int i2) {
        if (i2 == 1) {
            return "topTouchStart";
        }
        if (i2 == 2) {
            return "topTouchEnd";
        }
        if (i2 == 3) {
            return "topTouchMove";
        }
        // Codes 1 to 3 have already returned, so only 4 passes this check. Every other value
        // throws NullPointerException, e.g. 0 or 5.
        if (i2 != 4) {
            throw null;
        }
        return "topTouchCancel";
    }

    public static char charAtOffset(int i2, int i3, int i4, JSONLexerBase jSONLexerBase) {
        // The three offsets are summed before the read, e.g. 10, 2 and 1 read index 13. The sum is
        // not range-checked here.
        return jSONLexerBase.charAt(i2 + i3 + i4);
    }

    public static float mapRange(float f2, float f3, float f4, float f5) {
        // Subtracts f3, scales by f4, then adds f5. For example, f2 5, f3 2, f4 10 and f5 1 give
        // (5 - 2) * 10 + 1 = 31.
        return ((f2 - f3) * f4) + f5;
    }
}
