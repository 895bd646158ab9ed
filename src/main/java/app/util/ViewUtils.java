/*
 * Collects static helpers for UI code. Some find a view under a fragment's root view and throw
 * through Kotlin Intrinsics, quoting the caller's message, when the id is absent. Others look up a
 * sub-device and its name. The string helpers append to a caller-owned StringBuilder and return
 * its whole contents, so one builder can carry text across several calls. The rest map small int
 * codes to upper-case names; unknown codes either throw or give the literal string "null".
 */
package app.util;

import android.text.Editable;
import android.view.View;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment;
import com.lorrotor.homgar.ui.widget.NullMenuEditText;

import java.math.BigDecimal;

import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;

public final class ViewUtils {

    /**
     * Throws through Intrinsics, with message as the text, when the root view has no view with
     * viewId.
     */
    public static View findStyleFragmentView(HCS666FRF_XStyleFragment fragment, int viewId, String message) {
        View view = fragment.requireView().findViewById(viewId);
        Intrinsics.checkNotNullExpressionValue(view, message);
        return view;
    }

    /**
     * Same lookup and null check as findStyleFragmentView, for a settings fragment.
     */
    public static View findSettingsFragmentView(HCS999FRFSettingsFragment fragment, int viewId, String message) {
        View view = fragment.requireView().findViewById(viewId);
        Intrinsics.checkNotNullExpressionValue(view, message);
        return view;
    }

    /**
     * Same lookup and null check as findStyleFragmentView, for a controller settings fragment.
     */
    public static View findControllerFragmentView(TiCoreControllerSettingsFragment fragment, int viewId, String message) {
        View view = fragment.requireView().findViewById(viewId);
        Intrinsics.checkNotNullExpressionValue(view, message);
        return view;
    }

    public static SubDevice findSubDevice(DevicePanel panel, Business business, String subDeviceId) {
        // Sends subDeviceId together with the address of the panel's id, so the lookup is scoped
        // to that panel.
        return business.getSubDevice(subDeviceId, panel.getPanelId().getAddr());
    }

    public static String getDeviceName(SubDevice subDevice) {
        // Both the sub-device and its name must be non-null; either null makes
        // Intrinsics.checkNotNull throw.
        Intrinsics.checkNotNull(subDevice);
        String name = subDevice.getName();
        Intrinsics.checkNotNull(name);
        return name;
    }

    public static String appendChar(String base, char c) {
        // Java concatenation appends the character itself, and a null base yields "null" followed
        // by c.
        return base + c;
    }

    public static String appendIntAndChar(StringBuilder sb, int num, char suffix) {
        // Mutates sb before returning its contents; EdgeInsets.toString closes its text with the
        // bottom value and '}' this way.
        sb.append(num);
        sb.append(suffix);
        return sb.toString();
    }

    public static String formatScaled(BigDecimal value, int scale, int mode, String message) {
        // Mode is a BigDecimal rounding constant: 2.345 at scale 2 with mode 4 (ROUND_HALF_UP)
        // gives "2.35", and mode 7 (ROUND_UNNECESSARY) throws ArithmeticException when digits
        // would be dropped. toString gives exponent form for a negative scale, e.g. 1234 at scale
        // -2 prints "1.2E+3".
        String result = value.setScale(scale, mode).toString();
        Intrinsics.checkNotNullExpressionValue(result, message);
        return result;
    }

    public static String appendValue(StringKey key, StringBuilder sb) {
        // The looked-up text stays in the caller's builder after the call.
        sb.append(TextManager.TextLookup.getText(key));
        return sb.toString();
    }

    public static void moveCursorToEnd(NullMenuEditText editText) {
        Editable editable = editText.getText();
        // Puts the caret after the last character with nothing selected; an empty field puts it at
        // 0.
        editText.setSelection(editable.length());
    }

    /**
     * Maps codes 1–5 to type names; any other code reaches throw null, which throws a
     * NullPointerException.
     */
    public static String valueTypeName(int valueType) {
        switch (valueType) {
            case 1:
                return "BOOL";
            case 2:
                return "INT";
            case 3:
                return "DOUBLE";
            case 4:
                return "STRING";
            case 5:
                return "MAP";
            default:
                throw null;
        }
    }

    /**
     * Maps codes 1–9 to names; any other code, including 0, returns the string "null", not a null
     * reference.
     */
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "CONFIGURED";
            case 2:
                return "STARTED";
            case 3:
                return "PAUSED";
            case 4:
                return "STOPPING";
            case 5:
                return "PENDING_START";
            case 6:
                return "PENDING_START_PAUSED";
            case 7:
                return "PENDING_RELEASE";
            case 8:
                return "ERROR";
            case 9:
                return "RELEASED";
            default:
                return "null";
        }
    }

    /**
     * Same mapping as valueTypeName, but an unknown code returns the string "null" instead of
     * throwing.
     */
    public static String valueTypeNameOrNull(int valueType) {
        return switch (valueType) {
            case 1 -> "BOOL";
            case 2 -> "INT";
            case 3 -> "DOUBLE";
            case 4 -> "STRING";
            case 5 -> "MAP";
            default -> "null";
        };
    }

    public static String errorName(int errorType) {
        // Only code 1 has a name; every other code gives the string "null".
        return errorType == 1 ? "ERROR" : "null";
    }

    /** The value at scale in rounding mode, appended to the caller's builder, then suffix. */
    public static String formatNumber(BigDecimal value, int scale, int mode, StringBuilder sb, String suffix) {
        // Uses "setScale(...)" as the null-check message; e.g. value 1.5, scale 0, mode 4 and
        // suffix "%" append "2%".
        sb.append(formatScaled(value, scale, mode, "setScale(...)"));
        sb.append(suffix);
        return sb.toString();
    }
}
