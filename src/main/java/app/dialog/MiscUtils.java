/*
 * Static helpers for screens: logging, putting looked-up text into a toast or a dialog hint,
 * argument null checks, and fetching required child views of fragments. Others read the current
 * home's right code, build strings, parse text path mid-line names and compute a minute-based
 * offset. The last method supplies main dispatcher factories from a fixed one-element list. No
 * method keeps state between calls.
 */
package app.dialog;

import android.text.TextUtils;
import android.view.View;

import com.aliyun.alink.linksdk.tools.ALog;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.MeFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7StyleFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeSettingsFragment;
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.text.ToastUtil;


import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;



public final class MiscUtils {
    public static void logThrowable(Throwable th, Logger logger, String str) {
        logger.getClass();
        // String.valueOf turns a null throwable into the text "null" instead of throwing. logger
        // is only null-checked, because the logging call is static.
        Logger.logError(str, String.valueOf(th));
    }

    public static void showToast(Object textLookup, StringKey key) {
        textLookup.getClass();
        // The text comes from the static TextManager.TextLookup; textLookup is only checked for
        // null.
        ToastUtil.showShortToast(TextManager.TextLookup.getText(key));
    }

    public static void showHintDialog(Object textLookup, StringKey key, HintDialog.DialogBuilder builder) {
        textLookup.getClass();
        // Only sets the hint text on the builder; nothing here builds or shows the dialog.
        builder.setHintText(TextManager.TextLookup.getText(key));
    }

    public static boolean logAndCheckEmpty(String str, String str2, String str3, String str4) {
        // Logs str followed by str2 under tag str3. The result depends only on str4 and is true
        // for null or zero length.
        ALog.d(str3, str + str2);
        return TextUtils.isEmpty(str4);
    }

    public static int getTrimmedTextLength(EditDialog editDialog, String str, String str2, String str3, String str4) {
        Intrinsics.checkNotNullParameter(editDialog, str);
        Intrinsics.checkNotNullParameter(str2, str3);
        // editDialog and str2 are checked for null with messages str and str3. Then str4 is
        // measured without leading and trailing whitespace, e.g. "  ab " gives 2.
        return StringsKt.trim(str4).toString().length();
    }

    public static View findHomeView(HomeFragment homeFragment, int i2, String str) {
        // Same steps as the view lookups in CommonUtils: requireView throws when the fragment has
        // no view, and an unknown id throws with message str. The seven lookups below differ only
        // in fragment type.
        View findViewById = homeFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findMeView(MeFragment meFragment, int i2, String str) {
        View findViewById = meFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs008View(HCS008FRFFragment hCS008FRFFragment, int i2, String str) {
        View findViewById = hCS008FRFFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findSecondSensorSettingsView(SecondSensorSettingsFragment secondSensorSettingsFragment, int i2, String str) {
        View findViewById = secondSensorSettingsFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs666SettingsView(HCS666FRF_XSettingsFragment hCS666FRF_XSettingsFragment, int i2, String str) {
        View findViewById = hCS666FRF_XSettingsFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHcs999View(HCS999FRFFragment hCS999FRFFragment, int i2, String str) {
        View findViewById = hCS999FRFFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHws388StyleView(HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment, int i2, String str) {
        View findViewById = hWS388WRF_V7StyleFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static View findHomeSettingsView(HomeSettingsFragment homeSettingsFragment, int i2, String str) {
        View findViewById = homeSettingsFragment.requireView().findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(findViewById, str);
        return findViewById;
    }

    public static Integer getRightCode(Business business) {
        Home home = business.getMHome();
        // Throws when the business object has no home yet.
        Intrinsics.checkNotNull(home);
        return home.getRightCode();
    }

    public static String concatCharInt(char c, int i2) {
        // The leading "" makes both operands take part in string concatenation, so 'A' and 5 give
        // "A5". Without it, the char and the int would be added as numbers.
        return "" + c + i2;
    }

    public static String buildHumidityString(DevicePanel devicePanel, StringBuilder sb, char c) {
        // The humidity and the suffix char are added to whatever sb already holds. The whole
        // content is returned, not just the humidity part.
        sb.append(devicePanel.getHumidity());
        sb.append(c);
        return sb.toString();
    }

    public static String appendTwo(StringBuilder sb, String str, String str2) {
        // sb is changed in place, and the returned string includes any earlier content.
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static StringBuilder newBuilderWithCapacity(int i2, String str) {
        // i2 is only the initial capacity; the builder grows past it as needed.
        return new StringBuilder(i2).append(str);
    }

    public static StringBuilder newBuilderWithLong(String str, long j2, String str2) {
        return new StringBuilder().append(str).append(j2).append(str2);
    }

    public static StringBuilder newBuilderConcat(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    public static StringBuilder newBuilderConcatFive(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder().append(str).append(str2).append(str3).append(str4).append(str5);
    }

    public static void checkWheelPickerArgs(WheelPicker wheelPicker, String str, String str2, String str3, String str4, String str5) {
        // Each string after a value is the message used if that value is null: str for
        // wheelPicker, str3 for str2, str5 for str4.
        Intrinsics.checkNotNullParameter(wheelPicker, str);
        Intrinsics.checkNotNullParameter(str2, str3);
        Intrinsics.checkNotNullParameter(str4, str5);
    }

    public static int parseMidLine(String str) {
        if (str != null) {
            // Exact, case-sensitive match: "sharp" gives 1 and "smooth" gives 2. Other text throws
            // IllegalArgumentException, and null throws NullPointerException.
            if (str.equals("sharp")) {
                return 1;
            }
            if (str.equals("smooth")) {
                return 2;
            }
            throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathMidLine.".concat(str));
        }
        throw new NullPointerException("Name is null");
    }

    public static int computeMinuteOffset(PlanBeanNew planBeanNew, int i2, int i3) {
        // The plan's minute times i2, plus i3, e.g. minute 30, i2 60 and i3 5 give 1805. Int
        // arithmetic wraps on overflow.
        return (planBeanNew.getMinute() * i2) + i3;
    }

    // Fixed list of main dispatcher factories in place of a service lookup
    public static Iterator loadDispatcherFactories() {
        try {
            // The list is fixed-size, so the iterator's remove throws
            // UnsupportedOperationException. A failure while creating the factory is rethrown as
            // ServiceConfigurationError, the error type a ServiceLoader lookup reports.
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }
}
