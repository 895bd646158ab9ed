/*
 * Collects small static helpers: a text-case transform, view lookups in several fragments that
 * fail fast when a view is absent, string and builder shortcuts, error and toast helpers, and
 * lookups that turn one-based enum ordinals into names or numeric codes. The class also acts as a
 * camera preview surface provider that hands each request a surface backed by a new texture. It
 * has no fields, so each call stands alone.
 */
package app.ui.adapter;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;


import com.aliyun.alink.h2.api.CompletableListener;
import com.aliyun.alink.h2.api.H2ClientException;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.garniWetflow.ui.fragment.GarniThemeSettingsFragment;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7Fragment;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import io.netty.util.internal.ThrowableUtil;

import java.nio.channels.ClosedChannelException;
import java.text.BreakIterator;

import app.dispatch2.EventMsgFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import app.text.Logger;
import text.StringKey;
import app.text.ToastUtil;
import app.text.TextManager;
import camera.SurfaceTextureHolder;
import kotlin.jvm.internal.Intrinsics;

public final class UtilityHelper implements Preview.SurfaceProvider {

    // textCaseEnum is an unboxed enum value: 1 none, 2 upper, 3 lower, 4 capitalize; 0 stands for null.
    public static String applyTextCase(String txt, int textCaseEnum) {
        // Null text returns before the case value is checked, so applyTextCase(null, 0) returns
        // null rather than throwing.
        if (txt == null) {
            return null;
        }
        if (textCaseEnum == 0) {
            // A zero case value throws NullPointerException, following the rule that 0 stands for
            // a missing enum.
            throw null;
        }
        // Subtracting one lines the cases up with values 2..4; value 1 (none) and any value above
        // 4 match no case and return the text unchanged.
        switch (textCaseEnum - 1) {
            case 1: {
                // String.toUpperCase and toLowerCase use the default locale, so a few letters can
                // convert differently by device locale.
                txt = txt.toUpperCase();
                break;
            }
            case 2: {
                txt = txt.toLowerCase();
                break;
            }
            case 3: {
                // Capitalizing walks word-boundary segments, so spaces and punctuation stay as
                // their own segments: "hELLO, wORLD" becomes "Hello, World".
                BreakIterator wordIterator = BreakIterator.getWordInstance();
                wordIterator.setText(txt);
                StringBuilder sb = new StringBuilder(txt.length());
                int start = wordIterator.first();
                while (true) {
                    int end = wordIterator.next();
                    // next() returns BreakIterator.DONE (-1) after the last boundary; for empty
                    // text this happens at once and the result is an empty string.
                    if (end == -1) {
                        break;
                    }
                    String word = txt.substring(start, end);
                    // Segments between two boundaries are never empty, so charAt(0) is in range;
                    // only segments starting with a letter or digit are reshaped.
                    if (Character.isLetterOrDigit(word.charAt(0))) {
                        sb.append(Character.toUpperCase(word.charAt(0)));
                        sb.append(word.substring(1).toLowerCase());
                    } else {
                        sb.append(word);
                    }
                    // Moving start to the last boundary keeps segments contiguous, so every
                    // character appears once and in order.
                    start = end;
                }
                txt = sb.toString();
                break;
            }
        }
        return txt;
    }

    /**
     * requireView throws IllegalStateException when the fragment has no view, and a missing id
     * makes the null check throw NullPointerException carrying attributeName; the six lookups
     * below follow the same pattern.
     */
    public static View findViewInGarniFragment(GarniThemeSettingsFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInChooseAllFragment(ChooseAllDeviceFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInChooseRealFragment(ChooseRealDeviceFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInHcc018Fragment(HCC018FRFSettingsFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInHcs003Fragment(HCS003FRFSettingsFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInHcs012Fragment(HCS012ARFSettingsFragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static View findViewInHws388V7Fragment(HWS388WRF_V7Fragment fragment, int id, String attributeName) {
        View findViewById = fragment.requireView().findViewById(id);
        Intrinsics.checkNotNullExpressionValue(findViewById, attributeName);
        return findViewById;
    }

    public static Home updateParamVerAndGetHome(ParamVerResponse response, Business business) {
        // The home version is written before the home is read.
        business.updateCurrentHomeParamVer(response.getHomeVersion());
        return business.getMHome();
    }

    /**
     * Returns a new message with only its target set; every other field keeps its default.
     */
    public static EventMsg createEventMsg(String target) {
        EventMsg msg = new EventMsg();
        msg.setTarget(target);
        return msg;
    }

    public static FieldDescriptor withProtoTag(int tag, FieldDescriptor.Builder builder) {
        // Attaches a protobuf tag property and builds the descriptor, e.g. tag 3 marks the field
        // as protobuf field number 3.
        return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build();
    }

    public static String concat2(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder intToBuilder(int i) {
        return (new StringBuilder()).append(i);
    }

    public static Throwable unknownStackTrace(Class sourceClass, String methodName) {
        // Netty replaces the new exception's stack trace with a single entry naming sourceClass
        // and methodName, and returns that same exception.
        return ThrowableUtil.unknownStackTrace(new ClosedChannelException(), sourceClass, methodName);
    }

    public static void logExceptionMessage(Exception e, Logger logger, String tag) {
        String message = e.getMessage();
        // getClass() is only a null check: a null logger throws NullPointerException before the
        // static logError call; a null message is passed on as is.
        logger.getClass();
        Logger.logError(tag, message);
    }

    public static void completeWithError(String s, CompletableListener listener) {
        // Fails the listener with an H2ClientException whose message is s instead of completing it
        // normally.
        listener.completeExceptionally(new H2ClientException(s));
    }

    public static void dispatchResult(Object textLookup, StringKey stringKey) {
        // getClass() only null-checks textLookup; the text itself comes from the static TextLookup
        // by stringKey and is shown as a short toast.
        textLookup.getClass();
        ToastUtil.showShortToast(TextManager.TextLookup.getText(stringKey));
    }

    // Supplies a detached placeholder surface sized to the request.
    @Override
    public void onSurfaceRequested(SurfaceRequest cameraRange) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // Buffers follow the requested resolution, e.g. a 1280x720 request gets 1280x720 buffers,
        // and the texture is detached from its GL context before a surface wraps it.
        surfaceTexture.setDefaultBufferSize(cameraRange.getResolution().getWidth(), cameraRange.getResolution().getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        // The direct executor runs the result callback on whatever thread delivers the result; the
        // SurfaceTextureHolder is the callback and holds both the surface and its texture.
        cameraRange.provideSurface(surface, androidx.camera.core.impl.utils.executor.CameraXExecutors.directExecutor(), new SurfaceTextureHolder(surface, surfaceTexture));
    }

    /**
     * Names are indexed from 1; 0 or any value past 5 yields the string "null" rather than
     * throwing, e.g. 5 gives "UNSET".
     */
    public static String textTransformName(int n) {
        switch (n) {
            case 1: {
                return "NONE";
            }
            case 2: {
                return "UPPERCASE";
            }
            case 3: {
                return "LOWERCASE";
            }
            case 4: {
                return "CAPITALIZE";
            }
            case 5: {
                return "UNSET";
            }
        }
        return "null";
    }

    /**
     * Ten token names, 1 to 10; 9 gives the token name "NULL", while unknown values give
     * lower-case "null".
     */
    public static String jsonTokenName(int n) {
        switch (n) {
            case 1:
                return "BEGIN_ARRAY";
            case 2:
                return "END_ARRAY";
            case 3:
                return "BEGIN_OBJECT";
            case 4:
                return "END_OBJECT";
            case 5:
                return "NAME";
            case 6:
                return "STRING";
            case 7:
                return "NUMBER";
            case 8:
                return "BOOLEAN";
            case 9:
                return "NULL";
            case 10:
                return "END_DOCUMENT";
        }
        return "null";
    }

    /**
     * Four statuses, 1 to 4; e.g. 3 gives "FATAL_ERROR" and 0 gives "null".
     */
    public static String sendStatusName(int n) {
        switch (n) {
            case 1:
                return "OK";
            case 2:
                return "TRANSIENT_ERROR";
            case 3:
                return "FATAL_ERROR";
            case 4:
                return "INVALID_PAYLOAD";
        }
        return "null";
    }

    /**
     * Nine states, 1 to 9; out-of-range values return "null" here, unlike cameraStateNameOrThrow.
     */
    public static String cameraStateName(int n) {
        switch (n) {
            case 1:
                return "INITIALIZED";
            case 2:
                return "PENDING_OPEN";
            case 3:
                return "OPENING";
            case 4:
                return "OPENED";
            case 5:
                return "CONFIGURED";
            case 6:
                return "CLOSING";
            case 7:
                return "REOPENING";
            case 8:
                return "RELEASING";
            case 9:
                return "RELEASED";
        }
        return "null";
    }

    /**
     * Eight states, 1 to 8; e.g. 3 gives "GET_SURFACE" and 9 gives "null".
     */
    public static String captureSessionStateName(int n) {
        switch (n) {
            case 1:
                return "UNINITIALIZED";
            case 2:
                return "INITIALIZED";
            case 3:
                return "GET_SURFACE";
            case 4:
                return "OPENING";
            case 5:
                return "OPENED";
            case 6:
                return "CLOSED";
            case 7:
                return "RELEASING";
            case 8:
                return "RELEASED";
        }
        return "null";
    }

    /**
     * Matching is exact and case-sensitive: "spacing" gives 1, "spacingAndGlyphs" gives 2, and
     * anything else throws IllegalArgumentException naming the value.
     */
    public static int textLengthAdjustValueOf(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("spacing")) {
            return 1;
        }
        if (!name.equals("spacingAndGlyphs")) {
            throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextLengthAdjust."
                    .concat(name));
        }
        return 2;
    }

    public static int[] _values() {
        // The returned array comes entirely from EventMsgFactory.createValues, called with 18 for
        // this set.
        return EventMsgFactory.createValues(18);
    }

    /**
     * Same mapping as toCode, kept as a separate entry point.
     */
    public static final int getCode(int value) {
        return toCode(value);
    }

    // Maps an unboxed enum value (1..28) to its numeric code.
    public static int toCode(int value) {
        // Codes skip 6 and 24 to 26: values 1..5 keep their number, 6..22 give 7..23, and 23..28
        // give 27..32, e.g. 23 gives 27. Any other value, including 0, throws
        // NullPointerException.
        switch (value) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
            case 12:
                return 13;
            case 13:
                return 14;
            case 14:
                return 15;
            case 15:
                return 16;
            case 16:
                return 17;
            case 17:
                return 18;
            case 18:
                return 19;
            case 19:
                return 20;
            case 20:
                return 21;
            case 21:
                return 22;
            case 22:
                return 23;
            case 23:
                return 27;
            case 24:
                return 28;
            case 25:
                return 29;
            case 26:
                return 30;
            case 27:
                return 31;
            case 28:
                return 32;
            default:
                throw null;
        }
    }

    /**
     * Returns normally only for null; any non-null object, whatever its type, throws
     * ClassCastException.
     */
    public static void assertNull(Object object) {
        if (object == null) {
            return;
        }
        throw new ClassCastException();
    }

    /**
     * Same names as cameraStateName, but out-of-range values, including 0, throw
     * NullPointerException instead of returning "null".
     */
    public static String cameraStateNameOrThrow(int n) {
        switch (n) {
            case 1:
                return "INITIALIZED";
            case 2:
                return "PENDING_OPEN";
            case 3:
                return "OPENING";
            case 4:
                return "OPENED";
            case 5:
                return "CONFIGURED";
            case 6:
                return "CLOSING";
            case 7:
                return "REOPENING";
            case 8:
                return "RELEASING";
            case 9:
                return "RELEASED";
            default:
                throw null;
        }
    }

    /**
     * Seven states, 1 to 7; e.g. 6 gives "ADD_SUC" and 8 gives "null".
     */
    public static String addStateName(int n) {
        switch (n) {
            case 1:
                return "WAIT";
            case 2:
                return "ADDING";
            case 3:
                return "ADDING2";
            case 4:
                return "ADDING3";
            case 5:
                return "ADDING4";
            case 6:
                return "ADD_SUC";
            case 7:
                return "ADD_FAIL";
        }
        return "null";
    }

    /**
     * Eight anchor types, 1 to 8; unknown values fall back to the string "null", distinct from
     * "UNKNOWN", which is the name for 1.
     */
    public static String anchorTypeName(int n) {
        switch (n) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "HORIZONTAL_DIMENSION";
            case 3:
                return "VERTICAL_DIMENSION";
            case 4:
                return "LEFT";
            case 5:
                return "RIGHT";
            case 6:
                return "TOP";
            case 7:
                return "BOTTOM";
            case 8:
                return "BASELINE";
        }
        return "null";
    }
}
