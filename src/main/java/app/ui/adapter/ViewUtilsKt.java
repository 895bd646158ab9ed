/*
 * Holds static view and text helpers: fragment view lookups that fail fast, inflation, cursor and
 * colour reads, string-building shortcuts, event-bus posting, and converters from one-based enum
 * ordinals to names or byte codes. Several helpers take a label string only to name the value in
 * the NullPointerException that the Kotlin null checks throw. Its only field is the ORDER table.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.asm.MethodWriter;
import com.aliyun.alink.linksdk.tools.ALog;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFInfoFragment;
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment;

import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import enums.EnumValues;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;

public final class ViewUtilsKt {
    /**
     * Holds 1..4 with each adjacent pair swapped: index 0 gives 2, index 1 gives 1, index 2 gives
     * 4, index 3 gives 3.
     */
    public static final int[] ORDER = {2, 1, 4, 3};

    // Maps an unboxed enum value (1..20) to its byte code.
    public static byte toValue(int function) {
        // Codes are not contiguous: 1..14 map to 80..93, 94 is skipped so 15 gives 95, 18 and 19
        // give 110 and 111, and 20 gives 100. Other values throw NullPointerException.
        switch (function) {
            case 1:
                return 80;
            case 2:
                return 81;
            case 3:
                return 82;
            case 4:
                return 83;
            case 5:
                return 84;
            case 6:
                return 85;
            case 7:
                return 86;
            case 8:
                return 87;
            case 9:
                return 88;
            case 10:
                return 89;
            case 11:
                return 90;
            case 12:
                return 91;
            case 13:
                return 92;
            case 14:
                return 93;
            case 15:
                return 95;
            case 16:
                return 96;
            case 17:
                return 97;
            case 18:
                return 110;
            case 19:
                return 111;
            case 20:
                return 100;
            default:
                throw null;
        }
    }

    public static final byte getValue(int function) {
        return toValue(function);
    }

    public static void logConcatenated(String str, String str2, Logger logger, String format) {
        String message = str + str2;
        // getClass() only null-checks the logger; the two strings are joined with no separator,
        // e.g. "a" and "b" log "ab".
        logger.getClass();
        Logger.logError(format, message);
    }

    public static int hourProduct(PlanBeanNew v, int hour, int n) {
        // Int multiplication wraps on overflow; e.g. an hour field of 3 with hour 2 and n 4 gives
        // 24.
        return v.getHour() * hour * n;
    }

    public static void appendAndLogDebug(StringBuilder stringBuilder, String object, String format) {
        // The append stays in the caller's builder, and the whole builder content, not only
        // object, is logged.
        stringBuilder.append(object);
        ALog.d(format, stringBuilder.toString());
    }

    public static void setTextFromResult(Object textLookup, StringKey stringKey, TextView textView) {
        // getClass() is only a null check on textLookup; the text comes from the static TextLookup
        // by key.
        textLookup.getClass();
        textView.setText(TextManager.TextLookup.getText(stringKey));
    }

    public static boolean matchesMode(EventMsg commonMsg, String paramName, String mode) {
        Intrinsics.checkNotNullParameter(commonMsg, paramName);
        // areEqual treats two nulls as equal, so a message with no mode matches a null mode.
        return Intrinsics.areEqual(commonMsg.getMode(), mode);
    }

    /**
     * Case-sensitive: "start" gives 1, "middle" 2, "end" 3; null throws NullPointerException and
     * any other name IllegalArgumentException.
     */
    public static int textAnchorValueOf(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        } else if (name.equals("start")) {
            return 1;
        } else {
            if (name.equals("middle")) {
                return 2;
            }
            if (name.equals("end")) {
                return 3;
            }
            throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextAnchor." + name);
        }
    }

    public static void setActionAndPost(EventMsg commonmsg, Action action, EventMsg postMsg) {
        // The action goes onto commonmsg but postMsg is what the default EventBus delivers, so
        // subscribers see the action only when both arguments are the same message.
        commonmsg.setAction(action);
        EventBus.getDefault().post(postMsg);
    }

    public static float linearCombine(float weight1, float value1, float weight2, float value2) {
        // Only value1 is scaled; weight2 and value2 are added as they are, e.g. weights 2 and 4
        // with values 3 and 5 give 3*2 + 4 + 5 = 15.
        return (value1 * weight1) + weight2 + value2;
    }

    public static Bundle createEmptyBundle(View view, String textLabel) {
        // The view is only null-checked, with textLabel as the parameter name in the error; the
        // returned bundle is always new and empty.
        Intrinsics.checkNotNullParameter(view, textLabel);
        return new Bundle();
    }

    public static View inflateView(Context context, int layoutId, ViewGroup parent, boolean attachToRoot, String attrs) {
        // With attachToRoot true and a non-null parent, inflate returns the parent rather than the
        // inflated layout.
        View inflate = LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
        Intrinsics.checkNotNullExpressionValue(inflate, attrs);
        return inflate;
    }

    /**
     * requireView throws IllegalStateException without a view, and a missing id throws
     * NullPointerException carrying the label; the four lookups below work the same way.
     */
    public static View findViewInStyleFragment(HCS008FRFStyleFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInPFragment(HCS999FRF_PFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInV3Fragment(HIS019WRF_V3Fragment fragment, int id, String activityKey) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, activityKey);
        return findViewById;
    }

    public static View findViewInInfoFragment(HWS388WRFInfoFragment fragment, int id, String logTag) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, logTag);
        return findViewById;
    }

    public static View findViewInWarningFragment(WarningValueSettingsFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    /**
     * Returns "null" for 0 or values past 4; e.g. 4 gives "SCALE_XY".
     */
    public static String animationPropertyName(int n) {
        switch (n) {
            case 1: {
                return "OPACITY";
            }
            case 2: {
                return "SCALE_X";
            }
            case 3: {
                return "SCALE_Y";
            }
            case 4: {
                return "SCALE_XY";
            }
        }
        return "null";
    }

    public static String serviceActionName(int n) {
        switch (n) {
            case 1: {
                return "INITIALIZE";
            }
            case 2: {
                return "SWITCH_TO_SOURCE_SERVICE";
            }
            case 3: {
                return "DECODE_DATA";
            }
        }
        return "null";
    }

    public static String errorCorrectionLevelName(int n) {
        switch (n) {
            case 1: {
                return "L";
            }
            case 2: {
                return "M";
            }
            case 3: {
                return "Q";
            }
            case 4: {
                return "H";
            }
        }
        // Unlike the other name lookups, values outside 1..4 throw NullPointerException instead of
        // returning "null".
        throw null;
    }

    public static int appendAndParseColor(StringBuilder builder, String text) {
        builder.append(text);
        // The whole builder is parsed, so earlier contents count: "#FF" plus "0000" parses
        // "#FF0000", opaque red; unknown colours throw IllegalArgumentException.
        return Color.parseColor(builder.toString());
    }

    public static String getStringColumn(Cursor cursor, String columnName, String expression) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; a null cell
        // throws NullPointerException with expression as its message.
        String string = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        Intrinsics.checkNotNullExpressionValue(string, expression);
        return string;
    }

    public static String concatInt(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatClass(String prefix, Class type) {
        // Class.toString adds the kind, e.g. "T:" plus String.class gives "T:class
        // java.lang.String"; a null type appends "null".
        return prefix + type;
    }

    public static String concatObject(String prefix, Object value) {
        return prefix + value;
    }

    public static StringBuilder charToBuilder(char c) {
        return new StringBuilder().append(c);
    }

    public static StringBuilder visitMethodAndNewBuilder(MethodWriter writer, int opcode, String owner, String name, String descriptor) {
        // Emits a method-call instruction on the writer, then returns a new empty builder
        // unconnected to the writer.
        writer.visitMethodInsn(opcode, owner, name, descriptor);
        return new StringBuilder();
    }

    public static StringBuilder stringToBuilder(String text, int value) {
        StringBuilder builder = new StringBuilder().append(text);
        // The check runs after the builder is made; if it throws, nothing is returned.
        EnumValues.check(value);
        return builder;
    }

    public static StringBuilder builderWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    // An unboxed enum value of 0 stands for a null parameter.
    public static void checkParameterNotNull(int value, String paramName) {
        if (value == 0) {
            // Passing null to the Kotlin check makes it throw NullPointerException naming
            // paramName; non-zero values return without effect.
            Intrinsics.checkNotNullParameter(null, paramName);
        }
    }

    public static int[] _values() {
        return EventMsgFactory.createValues(20);
    }

    public static void assertNonZero(int value) {
        if (value == 0) {
            // AssertionError is thrown directly, so the check holds even when Java assertions are
            // disabled.
            throw new AssertionError();
        }
    }
}
