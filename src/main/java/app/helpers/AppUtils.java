/*
 * Collects stateless helpers: fragment view lookups that fail when a view is missing, string and
 * StringBuilder concatenation shortcuts, tables between 1-based integer codes and names, and
 * builders for SDK errors, JSON request bodies and dash effects. The class has no fields, so the
 * static helpers share no state and can be called in any order. An instance also serves RxJava
 * twice: as an ObservableTransformer it hands the stream to ResponseCodeTransformer's result
 * handling, and as a Consumer it logs the message of an error it receives.
 */
package app.helpers;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;


import com.alibaba.sdk.android.error.ErrorCode;
import com.alibaba.sdk.android.error.ErrorDefine;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.base.ResponseCodeTransformer;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.home.UnitSettingsFragment;


import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import io.reactivex.functions.Consumer;


import kotlin.jvm.internal.Intrinsics;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;


/**
 * Shared static helpers; also serves as a response transformer and an error consumer.
 */
public final class AppUtils implements ObservableTransformer, Consumer {

	/**
	 * Turns a style code into a pattern whose dashes and gaps are equal. Code 2 uses three times
	 * value, so value 2 gives {6,6,6,6}; code 3 uses value itself. Code 1, which parseBorderStyle
	 * gives for SOLID, and any other code return null for a plain line.
	 */
	public static DashPathEffect dashPathEffect(int dashStyle, float value) {
		if (dashStyle == 0) {
			// A zero code throws NullPointerException instead of returning null.
			throw null;
		} else {
			int i = dashStyle - 1;
			if (i != 1) {
				if (i != 2) {
					return null;
				} else {
					return new DashPathEffect(new float[]{value, value, value, value}, 0.0F);
				}
			} else {
				float dashWidth = value * 3.0F;
				return new DashPathEffect(new float[]{dashWidth, dashWidth, dashWidth, dashWidth}, 0.0F);
			}
		}
	}

	/**
	 * The prefix is joined before parsing, so ('#', "FF0000") parses "#FF0000"; Color.parseColor
	 * throws IllegalArgumentException for text it cannot read.
	 */
	public static int parseColorString(char prefix, String rawColor) {
		return Color.parseColor(prefix + rawColor);
	}

	/**
	 * requireView throws IllegalStateException when the fragment has no view yet, and the Kotlin
	 * check fails with the third argument as its message when the id is not found. The next two
	 * finders repeat these steps for other fragment types.
	 */
	public static View findAccountView(AccountSettingsFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findSettingsView(HCS0528ARFSettingsFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findUnitView(UnitSettingsFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	/**
	 * The builder is chained in order: define by key, then add message and solution, then build.
	 */
	public static ErrorCode buildSdkError(ErrorDefine errorDefine, String errorKey, String message, String solution) {
		return errorDefine.defineSdkError(errorKey).msg(message).solution(solution).build();
	}

	/**
	 * Fails through the Kotlin non-null check when there is no current home, instead of returning
	 * null.
	 */
	public static String getHomeId(Business business) {
		Home home = business.getMHome();
		Intrinsics.checkNotNull(home);
		return home.getHid();
	}

	/**
	 * Mutates the caller's builder and returns all of its content; getName gives the binary name,
	 * so nested classes contain '$'.
	 */
	public static String appendClassName(Class<?> clazz, StringBuilder arg1) {
		arg1.append(clazz.getName());
		return arg1.toString();
	}

	public static String concatWithChar(String arg0, char rhs, String arg2) {
		return arg0 + rhs + arg2;
	}

	public static String concatWithInt(String arg0, int i) {
		return arg0 + i;
	}

	public static String concatWithFragment(String arg0, Fragment fragment, String arg2) {
		return arg0 + fragment + arg2;
	}

	public static String concatStrings(String arg0, String arg1, String arg2, String arg3, String arg4) {
		return arg0 + arg1 + arg2 + arg3 + arg4;
	}

	/**
	 * Appends to the caller's builder and returns its whole content, so repeated calls accumulate;
	 * the next two helpers work the same way.
	 */
	public static String appendFloatAndString(StringBuilder arg0, float f, String arg2) {
		arg0.append(f);
		arg0.append(arg2);
		return arg0.toString();
	}

	public static String appendIntAndString(StringBuilder arg0, int i, String arg2) {
		arg0.append(i);
		arg0.append(arg2);
		return arg0.toString();
	}

	public static String appendStringAndChar(StringBuilder arg0, String arg1, char c) {
		arg0.append(arg1);
		arg0.append(c);
		return arg0.toString();
	}

	public static String appendMappedName(Object textManager, StringKey stringKey, StringBuilder arg2) {
		arg2.append(TextManager.Companion.getText(stringKey));
		return arg2.toString();
	}

	public static StringBuilder newBuilderWith(String arg0) {
		StringBuilder builder = new StringBuilder();
		builder.append(arg0);
		return builder;
	}

	/**
	 * Returns the builder so callers can keep appending; ("a", 1, "b", 2, "c") holds "a1b2c".
	 */
	public static StringBuilder buildMixedString(String arg0, int i, String arg2, int i2, String arg4) {
		StringBuilder builder = new StringBuilder();
		builder.append(arg0);
		builder.append(i);
		builder.append(arg2);
		builder.append(i2);
		builder.append(arg4);
		return builder;
	}

	/**
	 * The JSON text is checked for null, with the second argument as the failure message, before
	 * OkHttp builds a body of the given media type from it.
	 */
	public static RequestBody createJsonBody(JSONObject jsonObject, String logMessage, RequestBody.Companion companion, MediaType mediaType) {
		String jsonString = jsonObject.toString();
		Intrinsics.checkNotNullExpressionValue(jsonString, logMessage);
		return companion.create(mediaType, jsonString);
	}

	/**
	 * The third argument is the tag and the first plus the number the message: ("count=", 3,
	 * "Net") logs "count=3" under tag "Net".
	 */
	public static void logDebugValue(String level, int i, String arg1) {
		Log.d(arg1, level + i);
	}

	/**
	 * Codes 1 to 7 have names; any other code returns the string "null", not a null reference, and
	 * encoderStateName below does the same beyond 6.
	 */
	public static String layerTypeName(int i) {
		if (i == 1) {
			return "PRE_COMP";
		} else if (i == 2) {
			return "SOLID";
		} else if (i == 3) {
			return "IMAGE";
		} else if (i == 4) {
			return "NULL";
		} else if (i == 5) {
			return "SHAPE";
		} else if (i == 6) {
			return "TEXT";
		} else {
			return i == 7 ? "UNKNOWN" : "null";
		}
	}

	public static String encoderStateName(int i) {
		if (i == 1) {
			return "INITIALIZING";
		} else if (i == 2) {
			return "IDLING";
		} else if (i == 3) {
			return "DISABLED";
		} else if (i == 4) {
			return "ENABLED";
		} else if (i == 5) {
			return "ERROR_ENCODER";
		} else {
			return i == 6 ? "ERROR_SOURCE" : "null";
		}
	}

	/**
	 * Case-sensitive, so "dashed" is rejected. A null name throws NullPointerException and an
	 * unknown name IllegalArgumentException; the two parsers below follow the same rules.
	 */
	public static int parseBorderStyle(String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		} else if (name.equals("SOLID")) {
			return 1;
		} else if (name.equals("DASHED")) {
			return 2;
		} else if (name.equals("DOTTED")) {
			return 3;
		} else {
			throw new IllegalArgumentException("No enum constant com.facebook.react.views.view.ReactViewBackgroundDrawable.BorderStyle.".concat(name));
		}
	}

	public static int parseFontStyle(String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		} else if (name.equals("normal")) {
			return 1;
		} else if (name.equals("italic")) {
			return 2;
		} else if (name.equals("oblique")) {
			return 3;
		} else {
			throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.FontStyle.".concat(name));
		}
	}

	public static int parseTextPathSide(String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		} else if (name.equals("left")) {
			return 1;
		} else if (name.equals("right")) {
			return 2;
		} else {
			throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathSide.".concat(name));
		}
	}

	public static final byte mapToByteIndex(int i) {
		return toByteIndex(i);
	}

	/**
	 * Shifts codes 1 to 19 down by one, so 1 gives 0 and 19 gives 18; any other code throws
	 * NullPointerException.
	 */
	public static byte toByteIndex(int i) {
		if (i == 1) {
			return 0;
		} else if (i == 2) {
			return 1;
		} else if (i == 3) {
			return 2;
		} else if (i == 4) {
			return 3;
		} else if (i == 5) {
			return 4;
		} else if (i == 6) {
			return 5;
		} else if (i == 7) {
			return 6;
		} else if (i == 8) {
			return 7;
		} else if (i == 9) {
			return 8;
		} else if (i == 10) {
			return 9;
		} else if (i == 11) {
			return 10;
		} else if (i == 12) {
			return 11;
		} else if (i == 13) {
			return 12;
		} else if (i == 14) {
			return 13;
		} else if (i == 15) {
			return 14;
		} else if (i == 16) {
			return 15;
		} else if (i == 17) {
			return 16;
		} else if (i == 18) {
			return 17;
		} else if (i == 19) {
			return 18;
		} else {
			throw null;
		}
	}

	/**
	 * Only 1 and 2 pass through unchanged; any other value throws NullPointerException.
	 */
	public static int normalizeFlag(int i) {
		if (i == 1) {
			return 1;
		} else if (i == 2) {
			return 2;
		} else {
			throw null;
		}
	}

	/**
	 * Subscribers see whatever stream ResponseCodeTransformer's result handling builds from the
	 * upstream.
	 */
	@Override
	public ObservableSource apply(Observable upstream) {
		return ResponseCodeTransformer.INSTANCE.handleResult().apply(upstream);
	}

	/**
	 * The argument must be a Throwable or the cast throws ClassCastException; its message, which
	 * may be null, is logged under a fixed tag.
	 */
	@Override
	public void accept(Object o) {
		Throwable throwable = (Throwable) o;
		Logger.logError("GlobalTextUtils", throwable.getMessage());
	}
}
