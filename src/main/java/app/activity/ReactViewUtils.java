/*
 * Static helpers for several separate needs: cutting timestamps to the start of a UTC day, float
 * and color arithmetic, theme color lookup, finding a fragment's host activity, resolving a React
 * Native UIManager and EventDispatcher, and building message maps. For dates, startOfDayMillis
 * runs through newUtcCalendar and truncateToDay, and each step works on new UTC calendars. For
 * bridge contexts, getEventDispatcher2 relies on getUIManager, and both report problems through
 * ReactSoftExceptionLogger instead of throwing. The methods keep no state between calls.
 */
package app.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactNoCrashSoftException;
import com.facebook.react.bridge.ReactSoftExceptionLogger;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.taobao.accs.R;

import app.util.ListUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import androidx.core.graphics.ColorUtils;
import com.google.android.material.color.MaterialColors;
import com.facebook.react.uimanager.ThemedReactContext;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;

import app.helpers.AppUtils;
import helper.LogHelper;
import kotlin.jvm.internal.ArrayIteratorKt;

public final class ReactViewUtils {
    public static Context appContext = null;
    public static final int[] COLOR_STATE_ATTRS = {android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, R.attr.alpha, com.lorrotor.homgar.R.attr.lStar};
    public static final int DEFAULT_TYPE = 0;
    public static Boolean cachedFlag = null;
    public static boolean enabled = false;
    public static final int[] FONT_ATTRS = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
    public static final int[] FONT_PROVIDER_ATTRS = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, com.lorrotor.homgar.R.attr.fontProviderSystemFontFamily};
    public static final int[] GRADIENT_ATTRS = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
    public static final int[] GRADIENT_COLOR_ATTRS = {android.R.attr.color, android.R.attr.offset};
    public static LogHelper logHelper = null;
    public static final int[] REFRESH_LAYOUT_ATTRS = {com.lorrotor.homgar.R.attr.srlAccentColor, com.lorrotor.homgar.R.attr.srlClassicsSpinnerStyle, com.lorrotor.homgar.R.attr.srlDrawableArrow, com.lorrotor.homgar.R.attr.srlDrawableArrowSize, com.lorrotor.homgar.R.attr.srlDrawableMarginRight, com.lorrotor.homgar.R.attr.srlDrawableProgress, com.lorrotor.homgar.R.attr.srlDrawableProgressSize, com.lorrotor.homgar.R.attr.srlDrawableSize, com.lorrotor.homgar.R.attr.srlFinishDuration, com.lorrotor.homgar.R.attr.srlPrimaryColor, com.lorrotor.homgar.R.attr.srlTextFailed, com.lorrotor.homgar.R.attr.srlTextFinish, com.lorrotor.homgar.R.attr.srlTextLoading, com.lorrotor.homgar.R.attr.srlTextNothing, com.lorrotor.homgar.R.attr.srlTextPulling, com.lorrotor.homgar.R.attr.srlTextRefreshing, com.lorrotor.homgar.R.attr.srlTextRelease, com.lorrotor.homgar.R.attr.srlTextSizeTitle};

    /**
     * Despite its name, returns an Iterator, not a List. Elements come out in index order, and the
     * Kotlin null check rejects a null array before any iteration.
     */
    public static final Iterator asList(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        return ArrayIteratorKt.iterator(array);
    }

    /**
     * Writes a short identity such as Foo{1b6d3586: the simple class name, '{', then the identity
     * hash in hex. Anonymous classes have an empty simple name, so the full name is cut after its
     * last dot; for example, com.x.Foo$1 becomes Foo$1. A name with no dot, or with a dot only at
     * index 0, is kept whole.
     */
    public static final void appendIdentity(StringBuilder builder, Object value) {
        String className;
        if (value == null) {
            builder.append("null");
            return;
        }
        className = value.getClass().getSimpleName();
        if (className.length() <= 0) {
            className = value.getClass().getName();
            int lastDot = className.lastIndexOf('.');
            if (lastDot > 0) {
                className = className.substring(lastDot + 1);
            }
        }
        builder.append(className);
        builder.append('{');
        builder.append(Integer.toHexString(System.identityHashCode(value)));
    }

    /**
     * The day boundary is always UTC, whatever the device time zone. Example: 90,000,000 ms is
     * 01:00 UTC on the second day after the epoch, so the result is 86,400,000.
     */
    public static final long startOfDayMillis(long timeMillis) {
        Calendar calendar = newUtcCalendar(null);
        calendar.setTimeInMillis(timeMillis);
        return truncateToDay(calendar).getTimeInMillis();
    }

    /**
     * Reads the year, month and day of month (Calendar fields 1, 2 and 5) from a UTC copy and sets
     * them on a cleared calendar, so hour, minute, second and millisecond stay zero. The input
     * calendar is not modified.
     */
    public static final Calendar truncateToDay(Calendar calendar) {
        Calendar source = newUtcCalendar(calendar);
        Calendar result = newUtcCalendar(null);
        result.set(source.get(1), source.get(2), source.get(5));
        return result;
    }

    /**
     * With null, clear() resets every field, so the result starts at the epoch instead of the
     * current time that getInstance begins with. Otherwise the result holds the same instant as
     * the source, viewed in UTC.
     */
    public static final Calendar newUtcCalendar(Calendar source) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (source == null) {
            calendar.clear();
        } else {
            calendar.setTimeInMillis(source.getTimeInMillis());
        }
        return calendar;
    }

    /**
     * NaN equals only NaN. Other values match when they differ by less than 0.00001, for example
     * 0.100001 and 0.1. Two equal infinities give a NaN difference and so compare false.
     */
    public static final boolean floatsEqual(float value1, float value2) {
        if (Float.isNaN(value1) || Float.isNaN(value2)) {
            return Float.isNaN(value1) && Float.isNaN(value2);
        }
        return Math.abs(value2 - value1) < 1.0E-5f;
    }

    /**
     * Scales color2's own alpha by alpha and composites the result over color1. Example: a color2
     * alpha of 200 with alpha 0.5 gives 100, so color2 covers color1 at about 39%. An alpha
     * between 0 and 1 keeps the product within 0..255.
     */
    public static final int blendColorWithAlpha(int color1, float alpha, int color2) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color2, Math.round(((float) Color.alpha(color2)) * alpha)), color1);
    }

    /**
     * Resolves a color attribute from the view's themed context. The view's canonical class name
     * goes to MaterialColors, which uses it to name the caller in the error it raises when the
     * theme lacks the attribute.
     */
    public static final int resolveForView(int attributeId, View view) {
        Context context = view.getContext();
        String canonicalClassName = view.getClass().getCanonicalName();
        return MaterialColors.getColor(context, attributeId, canonicalClassName);
    }

    /**
     * Returns null in two cases: when the fragment is not attached, where requireActivity throws
     * IllegalStateException, and when the host activity is not a HomGarBaseActivity.
     */
    public static final HomGarBaseActivity getHomGarActivity(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        try {
            FragmentActivity requireActivity = fragment.requireActivity();
            if (!(requireActivity instanceof HomGarBaseActivity)) {
                return null;
            }
            return (HomGarBaseActivity) requireActivity;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bridgeless contexts supply the dispatcher directly. Otherwise it comes from the UIManager
     * chosen by the tag's UIManager type, requested even when the instance is inactive. Each
     * failure is logged as a soft exception instead of thrown, so callers must handle a null
     * result. One failure can log twice, once for the type and once for the tag.
     */
    public static final EventDispatcher getEventDispatcher2(ReactContext reactContext, int reactTag) {
        EventDispatcher eventDispatcher2;
        EventDispatcher eventDispatcher;
        int uiManagerType = ListUtils.getUIManagerType(reactTag);
        if (reactContext.isBridgeless()) {
            Context contextToUse = reactContext;
            // In bridgeless mode the unwrapped context must implement EventDispatcherProvider, otherwise the cast
            // throws.
            if (contextToUse instanceof ThemedReactContext) {
                contextToUse = ((ThemedReactContext) contextToUse).getReactApplicationContext();
            }
            EventDispatcherProvider eventDispatcherProvider = (EventDispatcherProvider) contextToUse;
            eventDispatcher2 = eventDispatcherProvider.getEventDispatcher();
        } else {
            UIManager uIManager = getUIManager(reactContext, uiManagerType, false);
            if (uIManager == null) {
                ReactSoftExceptionLogger.logSoftException("kc.a", new ReactNoCrashSoftException(AppUtils.concatWithInt("Unable to find UIManager for UIManagerType ", uiManagerType)));
                eventDispatcher = null;
            } else {
                eventDispatcher = (EventDispatcher) uIManager.getEventDispatcher();
                if (eventDispatcher == null) {
                    ReactSoftExceptionLogger.logSoftException("kc.a", new IllegalStateException(AppUtils.concatWithInt("Cannot get EventDispatcher for UIManagerType ", uiManagerType)));
                }
            }
            eventDispatcher2 = eventDispatcher;
        }
        if (eventDispatcher2 == null) {
            ReactSoftExceptionLogger.logSoftException("kc.a", new IllegalStateException(AppUtils.concatWithInt("Cannot get EventDispatcher for reactTag ", reactTag)));
        }
        return eventDispatcher2;
    }

    /**
     * Removes at most one ContextWrapper layer. If the base context is not a ReactContext either,
     * the cast throws ClassCastException.
     */
    public static final ReactContext getReactContext(View view) {
        Context context = view.getContext();
        if (!(context instanceof ReactContext) && context instanceof ContextWrapper) {
            return (ReactContext) ((ContextWrapper) context).getBaseContext();
        }
        return (ReactContext) context;
    }

    /**
     * Returns -1 for any context that is not a ThemedReactContext.
     */
    public static final int getSurfaceId(Context context) {
        if (context instanceof ThemedReactContext) {
            return ((ThemedReactContext) context).getSurfaceId();
        }
        return -1;
    }

    /**
     * Bridgeless contexts read the UIManager JSI module. Bridge contexts without a
     * CatalystInstance return null. An inactive instance is logged, and it returns null only when
     * returnNullIfInactive is true; otherwise the lookup continues.
     */
    public static final UIManager getUIManager(ReactContext reactContext, int uiManagerType, boolean returnNullIfInactive) {
        if (reactContext.isBridgeless()) {
            UIManager it = (UIManager) reactContext.getJSIModule(JSIModuleType.UIManager);
            if (it == null) {
                ReactSoftExceptionLogger.logSoftException("kc.a", new ReactNoCrashSoftException("Cannot get UIManager because the instance hasn't been initialized yet."));
                return null;
            }
            return (UIManager) it;
        } else if (!reactContext.hasCatalystInstance()) {
            ReactSoftExceptionLogger.logSoftException("kc.a", new ReactNoCrashSoftException("Cannot get UIManager because the context doesn't contain a CatalystInstance."));
            return null;
        } else {
            if (!reactContext.hasActiveReactInstance()) {
                ReactSoftExceptionLogger.logSoftException("kc.a", new ReactNoCrashSoftException("Cannot get UIManager because the context doesn't contain an active CatalystInstance."));
                if (returnNullIfInactive) {
                    return null;
                }
            }
            CatalystInstance catalystInstance = reactContext.getCatalystInstance();
            try {
                // Type 2 asks for the JSI UIManager module, and any other type asks for the
                // UIManagerModule native module. If the lookup throws IllegalArgumentException,
                // the native module is requested instead.
                return uiManagerType == 2 ? (UIManager) catalystInstance.getJSIModule(JSIModuleType.UIManager) : (UIManager) catalystInstance.getNativeModule(UIManagerModule.class);
            } catch (IllegalArgumentException e) {
                ReactSoftExceptionLogger.logSoftException("kc.a", new ReactNoCrashSoftException(AppUtils.concatWithInt("Cannot get UIManager for UIManagerType: ", uiManagerType)));
                return (UIManager) catalystInstance.getNativeModule(UIManagerModule.class);
            }
        }
    }

    /**
     * Builds a one-entry map whose only key is message.
     */
    public static final WritableMap createMessageMap(String message) {
        WritableMap map = Arguments.createMap();
        map.putString("message", message);
        return map;
    }

    /**
     * Always yields the same map, with message set to "Database Error".
     */
    public static final WritableMap createDatabaseErrorMap() {
        return createMessageMap("Database Error");
    }
}
