/*
 * Gathers stateless static helpers for fragment view lookups, small string and list utilities,
 * bitmap background swaps, text formatting, and tables between 1-based integer codes and names.
 * The class has no fields, so calls share no state and need no particular order. Code tables
 * either throw NullPointerException on an unknown code or return the text "null", while the name
 * parsers turn names back into codes. An instance is also an RxJava ObservableTransformer that
 * runs the stream through ResponseTransformer's result handling.
 */
package app.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.alink.linksdk.cmp.core.base.CmpError;
import com.lorrotor.homgar.api.http.response.base.ResponseTransformer;
import com.lorrotor.homgar.ui.fragment.WeatherForecastFragment;
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerStyleFragment;


import kotlin.collections.CollectionsKt;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import enums.EnumValues;

import app.helpers.RadixUtils;



import kotlin.text.StringsKt;

/**
 * Shared static helpers; also serves as a response transformer.
 */
public final class TransformUtils implements ObservableTransformer {

	/**
	 * requireView throws IllegalStateException before the fragment has a view, and the Kotlin
	 * check fails with the third argument as its message if the id is absent. The eight finders
	 * after it repeat this for other fragment types.
	 */
	public static View findWeatherView(WeatherForecastFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findHccView(HCC018FRFFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findHcsSettingsView(HCS008FRFSettingsFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findSecondSensorView(SecondSensorStyleFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findHcsStyleView(HCS0528ARFStyleFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findThoView(HCS0530THOFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findHcs999View(HCS999FRFStyleFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findControllerPortView(ControllerPortFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static View findControllerStyleView(ControllerStyleFragment fragment, int id, String logMessage) {
		View view = fragment.requireView().findViewById(id);
		Intrinsics.checkNotNullExpressionValue(view, logMessage);
		return view;
	}

	public static CmpError createCmpError(int code, String msg) {
		CmpError cmpError = new CmpError();
		cmpError.setCode(code);
		cmpError.setMsg(msg);
		return cmpError;
	}

	/**
	 * Counts back from the size: with five elements, offset 1 gives index 4 and offset 2 index 3;
	 * offset 0 or 6 throws IndexOutOfBoundsException.
	 */
	public static Object getFromEnd(ArrayList<?> arrayList, int offsetFromEnd) {
		return arrayList.get(arrayList.size() - offsetFromEnd);
	}

	public static String concatChar(char ch, String suffix) {
		return ch + suffix;
	}

	/**
	 * The first argument goes to RadixUtils.checkRadix and the third drives the conversion;
	 * Integer.toString(255, 16) gives "ff", negatives keep their minus sign, and a radix outside
	 * Character.MIN_RADIX to MAX_RADIX falls back to base 10.
	 */
	public static String toRadixString(int checkRadix, int value, int radix, String logMessage) {
		RadixUtils.checkRadix(checkRadix);
		String radixString = Integer.toString(value, radix);
		Intrinsics.checkNotNullExpressionValue(radixString, logMessage);
		return radixString;
	}

	public static String concatMixed(String prefix, int middle, String suffix, int end) {
		return prefix + middle + suffix + end;
	}

	/**
	 * Mutates the caller's builder and returns its whole accumulated content.
	 */
	public static String appendThree(StringBuilder arg0, String arg1, String arg2, String arg3) {
		arg0.append(arg1);
		arg0.append(arg2);
		arg0.append(arg3);
		return arg0.toString();
	}

	public static StringBuilder newBuilderWithThree(String arg0, String arg1, String arg2) {
		StringBuilder builder = new StringBuilder();
		builder.append(arg0);
		builder.append(arg1);
		builder.append(arg2);
		return builder;
	}

	/**
	 * The new ArrayList holds the elements in iteration order, so later changes to either list do
	 * not affect the other.
	 */
	public static <T> ArrayList<T> copyToList(List<T> list) {
		ArrayList<T> arraylist = new ArrayList<>();
		CollectionsKt.toCollection(list, arraylist);
		return arraylist;
	}

	/**
	 * The background is set first, then both bitmaps are recycled and their pixels freed; neither
	 * may be drawn afterwards, so neither should back the drawable.
	 */
	public static void setBackgroundAndRecycle(LinearLayout target, BitmapDrawable drawable, Bitmap oldBitmap, Bitmap recycledBitmap) {
		target.setBackground(drawable);
		oldBitmap.recycle();
		recycledBitmap.recycle();
	}

	/**
	 * The fourth argument is the tag; the text logged is the builder's full content after the
	 * append, and the builder stays changed.
	 */
	public static void logBuilt(StringBuilder arg0, String arg1, Logger logger, String logMessage) {
		arg0.append(arg1);
		String text = arg0.toString();
		Logger.logError(logMessage, text);
	}

	/**
	 * Every case-sensitive occurrence of the first string in the localized text is replaced, so
	 * "{n} days" with ("{n}", "5") shows "5 days".
	 */
	public static void setFormattedText(TextManager.Companion textManager, StringKey stringKey, String firstReplacement, String secondReplacement, TextView target) {
		target.setText(StringsKt.replace(TextManager.Companion.getText(stringKey), firstReplacement, secondReplacement, false));
	}

	/**
	 * Codes 1 to 16 have names; any other code throws NullPointerException.
	 */
	public static String dataTypeName(int i) {
		switch (i) {
			case 1:
				return "NULL";
			case 2:
				return "U8";
			case 3:
				return "U16";
			case 4:
				return "U24";
			case 5:
				return "U32";
			case 6:
				return "S8";
			case 7:
				return "S16";
			case 8:
				return "S32";
			case 9:
				return "STRING";
			case 10:
				return "RAW";
			case 11:
				return "T4";
			case 12:
				return "T4A";
			case 13:
				return "T3";
			case 14:
				return "T2";
			case 15:
				return "D2";
			case 16:
				return "TD2";
			default:
				throw null;
		}
	}

	/**
	 * Other codes return the string "null", not a null reference, as in the two tables below.
	 */
	public static String scanStateName(int i) {
		if (i == 1) {
			return "STATE_SCAN";
		} else if (i == 2) {
			return "STATE_STOP";
		} else {
			return i == 3 ? "STATE_IDLE" : "null";
		}
	}

	public static String yesNoName(int i) {
		if (i == 1) {
			return "YES";
		} else if (i == 2) {
			return "NO";
		} else {
			return i == 3 ? "UNSET" : "null";
		}
	}

	public static String activeStateName(int i) {
		if (i == 1) {
			return "ACTIVE";
		} else {
			return i == 2 ? "INACTIVE" : "null";
		}
	}

	/**
	 * Case-sensitive: "normal" is 1, "none" is 2. Null throws NullPointerException and any other
	 * name IllegalArgumentException; parseTextPathSpacing applies the same rules to "auto" and
	 * "exact".
	 */
	public static int parseFontVariantLigatures(String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		} else if (name.equals("normal")) {
			return 1;
		} else if (name.equals("none")) {
			return 2;
		} else {
			throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.FontVariantLigatures.".concat(name));
		}
	}

	public static int parseTextPathSpacing(String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		} else if (name.equals("auto")) {
			return 1;
		} else if (name.equals("exact")) {
			return 2;
		} else {
			throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathSpacing.".concat(name));
		}
	}

	public static int[] _values() {
		return EnumValues.values(16);
	}

	public static final int mapToIndex(int i) {
		return toIndex(i);
	}

	/**
	 * Codes 1 to 16 map to one less. Values outside 1 to 16 throw NullPointerException.
	 */
	public static int toIndex(int i) {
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
		} else {
			throw null;
		}
	}

	/**
	 * Evaluated left to right as two multiplications then an addition; (2, 3, 4, 1) gives 25.0.
	 */
	public static double multiplyAdd(double a, double b, double c, double d) {
		return a * b * c + d;
	}

	/**
	 * Overflow wraps without error; "a" hashes to 97, so ("a", 3, 2) gives (97 + 3) * 2 = 200. A
	 * null string throws NullPointerException.
	 */
	public static int hashMix(String arg0, int arg1, int arg2) {
		return (arg0.hashCode() + arg1) * arg2;
	}

	/**
	 * Returns whatever stream ResponseTransformer's result handling builds from the upstream.
	 */
	@Override
	public ObservableSource apply(Observable upstream) {
		return ResponseTransformer.INSTANCE.handleResult().apply(upstream);
	}
}
