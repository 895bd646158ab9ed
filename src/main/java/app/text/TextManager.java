package app.text;

import text.StringKey;

import android.content.Context;
import android.content.res.Resources;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.RxScheduler;

import consumer.ErrorConsumer;
import app.consumer.ResultConsumer;
import app.device.CallbackDispatcher;
import app.device.EventStoreHelper;
import app.device.ResponseHandler2;
import app.device.SubDeviceAddHandler;
import app.device.TaggedCallbackAdapter;
import app.dispatch2.EventMsgFactory;
import app.dispatch2.TextSource;
import app.helpers.AppUtils;
import app.helpers.TransformUtils;
import app.rx.RxStream;
import emitter.Emitter;
import observer.CallbackObserver;
import app.text.StringReplacer;
import app.text.StringSplitKt;
import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds four text dictionaries as static JSON objects shared by every lookup. A null dictionary is
 * skipped, and each loader sets its own dictionary to null before its load starts.
 */
public final class TextManager {
    /**
     * Every loader call in reload is skipped while this is null, so ensureLoaded creates it before
     * the first reload.
     */
    public static TextManager instance;
    public static JSONObject globalText;
    public static JSONObject globalPrivateText;
    public static JSONObject englishText;
    public static JSONObject englishPrivateText;
    /**
     * Single TextLookup through which ensureLoaded delegates to reload once the instance exists.
     */
    public static final TextLookup lookup = new TextLookup();
    public final String tag = TextManager.class.getSimpleName();

    /**
     * Setting the field to null first means lookups stop using the old English private text as
     * soon as the reload starts.
     */
    public static final void loadEnglishPrivateText(TextManager textManager) {
        englishPrivateText = null;
        Logger.logError("GlobalTextUtils", "initEnglishPrivateText");
        RxStream stream = new Emitter<>(new EventMsgFactory()).compose(RxScheduler.INSTANCE.Obs_local_io_main());
        stream.subscribe(new CallbackObserver<>(new SubDeviceAddHandler(2), new AppUtils()));
    }

    /**
     * Setting the field to null first means lookups stop using the old English text as soon as the
     * reload starts.
     */
    public static final void loadEnglishText(TextManager textManager) {
        englishText = null;
        Logger.logError("GlobalTextUtils", "initEnglishText");
        RxStream stream = new Emitter<>(new EventStoreHelper(3)).compose(RxScheduler.INSTANCE.Obs_local_io_main());
        stream.subscribe(new CallbackObserver<>(new TextSource(8), new ResultConsumer(3)));
    }

    /**
     * Setting the field to null first means lookups stop using the old global private text as soon
     * as the reload starts.
     */
    public static final void loadGlobalPrivateText(TextManager textManager) {
        globalPrivateText = null;
        Logger.logError("GlobalTextUtils", "initGlobalPrivateText");
        RxStream stream = new Emitter<>(new TextSource(7)).compose(RxScheduler.INSTANCE.Obs_local_io_main());
        stream.subscribe(new CallbackObserver<>(new ResultConsumer(2), new CallbackDispatcher(textManager, 23)));
    }

    /**
     * Of the four loaders, only this one receives the caller's callback. It also sets its
     * dictionary to null first, so lookups skip it as soon as the reload starts.
     */
    public static final void loadGlobalText(TextManager textManager, RefreshCallback callBack) {
        globalText = null;
        Logger.logError("GlobalTextUtils", "initGlobalText");
        RxStream stream = new Emitter<>(new ErrorConsumer(2)).compose(RxScheduler.INSTANCE.Obs_local_io_main());
        stream.subscribe(new CallbackObserver<>(new TaggedCallbackAdapter(callBack, 17),
                new ResponseHandler2(textManager, 10, callBack)));
    }

    // Each lookup tries the global private, global, English private and English dictionaries in this order;
    // the English ones only when the app language is not English.
    public static final class TextLookup {

        /**
         * Timeout hint for adding a gateway. A type of 1 adds "_ap", 2 adds "_lan", and any other
         * value adds nothing. For type 1 and code "ABC" the key is
         * "add_abc_gateway_ap_time_out_hint". If no dictionary has that key, the code-free key
         * "add_gateway_ap_time_out_hint" is searched the same way, and "" comes back when both
         * fail. code must not be null while any dictionary is loaded, because only JSONException
         * is caught.
         */
        public static String getAddDeviceTimeoutHint(int type, String code) {
            String typeStr;
            if (type == 1) {
                typeStr = "_ap";
            } else if (type == 2) {
                typeStr = "_lan";
            } else {
                typeStr = "";
            }
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    // Locale.ENGLISH keeps the lowercased key the same whatever the device locale
                    // is.
                    String lowercase = code.toLowerCase(Locale.ENGLISH);
                    text = privateText.getString("add_" + lowercase + "_gateway" + typeStr + "_time_out_hint");
                } catch (JSONException ignore) {
                }
            }
            // An empty value counts as missing, so a key stored as "" in one dictionary still
            // falls through to the next.
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        text = global.getString("add_" + lowercase + "_gateway" + typeStr + "_time_out_hint");
                    } catch (JSONException ignore) {
                    }
                }
            }
            // When the language is "en", reload keeps both English dictionaries null, so this
            // check skips a search that could not succeed.
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        StringBuilder stringBuilder = new StringBuilder().append("add_");
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        text = englishPrivate.getString(stringBuilder.append(lowercase).append("_gateway").append(typeStr)
                                .append("_time_out_hint").toString());
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        text = english.getString("add_" + lowercase + "_gateway" + typeStr + "_time_out_hint");
                    } catch (JSONException jsonException) {
                        // Only the final dictionary logs a miss, so the log shows keys that every
                        // searched source lacked.
                        StringBuilder stringBuilder = AppUtils.newBuilderWith("no such key:add_");
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        TransformUtils.logBuilt(stringBuilder.append(lowercase).append("_gateway").append(typeStr),
                                "_time_out_hint", Logger.INSTANCE, "getEnglishAddDeviceTimeoutText");
                    }
                } else {
                    Logger.logError("getEnglishAddDeviceTimeoutText", "englishTextJson is empty");
                }
            }
            // Falls back to the generic gateway hint without the device code
            if (text.length() == 0) {
                // Same suffix mapping as above, recomputed here for the code-free key.
                String gatewayTypeStr;
                if (type == 1) {
                    gatewayTypeStr = "_ap";
                } else if (type == 2) {
                    gatewayTypeStr = "_lan";
                } else {
                    gatewayTypeStr = "";
                }
                JSONObject gatewayPrivate = TextManager.globalPrivateText;
                if (gatewayPrivate != null) {
                    try {
                        text = gatewayPrivate.getString("add_gateway" + gatewayTypeStr + "_time_out_hint");
                    } catch (JSONException ignore) {
                    }
                }
                if (text.length() == 0) {
                    JSONObject gatewayGlobal = TextManager.globalText;
                    if (gatewayGlobal != null) {
                        try {
                            text = gatewayGlobal.getString("add_gateway" + gatewayTypeStr + "_time_out_hint");
                        } catch (JSONException ignore) {
                        }
                    }
                }
                if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                    JSONObject gatewayEnglishPrivate = TextManager.englishPrivateText;
                    if (gatewayEnglishPrivate != null) {
                        try {
                            text = gatewayEnglishPrivate.getString("add_gateway" + gatewayTypeStr + "_time_out_hint");
                        } catch (JSONException ignore) {
                        }
                    }
                }
                if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                    JSONObject gatewayEnglish = TextManager.englishText;
                    if (gatewayEnglish != null) {
                        try {
                            text = gatewayEnglish.getString("add_gateway" + gatewayTypeStr + "_time_out_hint");
                        } catch (JSONException jsonException) {
                            String message = "no such key:add_gateway" + gatewayTypeStr + "_time_out_hint";
                            Logger.logError("getEnglishAddDeviceTimeoutText", message);
                        }
                    } else {
                        Logger.logError("getEnglishAddDeviceTimeoutText", "englishTextJson is empty");
                    }
                }
            }
            return text;
        }

        /**
         * The key is "add_device_err_" plus the code, so 12 gives "add_device_err_12". A miss in
         * the global dictionary is logged even when an English dictionary then supplies the text.
         */
        public static String getAddDeviceErrText(int code) {
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    text = privateText.getString("add_device_err_" + code);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString("add_device_err_" + code);
                    } catch (JSONException jsonException) {
                        String message = "no such code:" + code;
                        Logger.logError("getErrCodeText", message);
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("add_device_err_" + code);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString("add_device_err_" + code);
                    } catch (JSONException jsonException) {
                        String message = "no such code:" + code;
                        Logger.logError("getEnglishAddScanErrCodeText", message);
                    }
                } else {
                    Logger.logError("getEnglishAddScanErrCodeText", "englishTextJson is empty");
                }
            }
            // Without any text, the ADD_DEVICE_ERR_UNKNOWN text is used with "[err_code]"
            // replaced, so code 12 turns "Error [err_code]" into "Error 12".
            return text.length() == 0
                    ? StringReplacer.replace(getText(StringKey.ADD_DEVICE_ERR_UNKNOWN), "[err_code]", String.valueOf(code))
                    : text;
        }

        /**
         * The code is always appended in parentheses. Code 500 with "Server error" gives "Server
         * error(500)". Without any text the ERROR_REQUEST text is used instead, and if that is
         * empty too the result is just "(500)".
         */
        public static String getErrorCodeText(int code) {
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    text = privateText.getString("error_code_" + code);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString("error_code_" + code);
                    } catch (JSONException jsonException) {
                        String message = "no such code:" + code;
                        Logger.logError("getErrCodeText", message);
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("error_code_" + code);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString("error_code_" + code);
                    } catch (JSONException jsonException) {
                        String message = "no such code:" + code;
                        Logger.logError("getEnglishErrCodeText", message);
                    }
                } else {
                    Logger.logError("getEnglishErrCodeText", "englishTextJson is empty");
                }
            }
            return (text.length() == 0 ? getText(StringKey.ERROR_REQUEST) : text) + "(" + code + ")";
        }

        public static String getProductColumnText(Integer column) {
            String text = "";
            // A null column returns "" before any dictionary is touched.
            if (column == null) {
                return "";
            }
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    // Column 3 looks up "product_column_3". When no dictionary has it, "3" is
                    // returned.
                    text = privateText.getString("product_column_" + column);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString("product_column_" + column);
                    } catch (JSONException jsonException) {
                        String message = "no such product column:" + column;
                        Logger.logError("getProductText", message);
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("product_column_" + column);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString("product_column_" + column);
                    } catch (JSONException jsonException) {
                        String message = "no such product column:" + column;
                        Logger.logError("getEnglishProductText", message);
                    }
                } else {
                    Logger.logError("getEnglishProductText", "englishTextJson is empty");
                }
            }
            return text.length() == 0 ? String.valueOf(column) : text;
        }

        /**
         * The key is "product_" plus the lowercased code. The fallback returns the code exactly as
         * passed, so "ABC" comes back as "ABC", not "abc". code must not be null while any
         * dictionary is loaded.
         */
        public static String getProductText(String code) {
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    String lowercase = code.toLowerCase(Locale.ENGLISH);
                    text = privateText.getString("product_" + lowercase);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        text = global.getString("product_" + lowercase);
                    } catch (JSONException jsonException) {
                        StringBuilder stringBuilder = AppUtils.newBuilderWith("no such product:");
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        String message = stringBuilder.append(lowercase).toString();
                        Logger.logError("getProductText", message);
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        text = englishPrivate.getString("product_" + lowercase);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        text = english.getString("product_" + lowercase);
                    } catch (JSONException jsonException) {
                        StringBuilder stringBuilder = AppUtils.newBuilderWith("no such product:");
                        String lowercase = code.toLowerCase(Locale.ENGLISH);
                        String message = stringBuilder.append(lowercase).toString();
                        Logger.logError("getEnglishProductText", message);
                    }
                } else {
                    Logger.logError("getEnglishProductText", "englishTextJson is empty");
                }
            }
            if (text.length() == 0) {
                text = code;
            }
            return text;
        }

        /**
         * The key is used exactly as given, with no lowercasing, both for the dictionaries and for
         * the string resource fallback. Returns "" when nothing matches.
         */
        public static String getTextByKey(String key) {
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    text = privateText.getString(key);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString(key);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString(key);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString(key);
                    } catch (JSONException jsonException) {
                        ViewUtilsKt.logConcatenated("no such key:", key, Logger.INSTANCE, "getEnglishText");
                    }
                }
            }
            // Last resort: the string resource of the same name
            if (text.length() == 0) {
                try {
                    // getIdentifier returns 0 for an unknown name, and getString(0) throws
                    // Resources.NotFoundException, which leaves text empty.
                    int textId = getContext().getResources().getIdentifier(key, "string", getContext().getPackageName());
                    text = getContext().getString(textId);
                } catch (Resources.NotFoundException ignore) {
                }
            }
            return text;
        }

        /**
         * The enum name is lowercased to form the key, so ERROR_REQUEST looks up "error_request".
         * The same name is used for the string resource fallback.
         */
        public static String getText(StringKey key) {
            String lowercase = key.name().toLowerCase(Locale.ENGLISH);
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    text = privateText.getString(lowercase);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString(lowercase);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString(lowercase);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString(lowercase);
                    } catch (JSONException jsonException) {
                        ViewUtilsKt.logConcatenated("no such key:", lowercase, Logger.INSTANCE, "getEnglishText");
                    }
                } else {
                    Logger.logError("getEnglishText", "englishTextJson is empty");
                }
            }
            // Last resort: the string resource of the same name
            if (text.length() == 0) {
                try {
                    int textId = getContext().getResources().getIdentifier(lowercase, "string", getContext().getPackageName());
                    text = getContext().getString(textId);
                } catch (Resources.NotFoundException ignore) {
                }
            }
            return text;
        }

        /**
         * The key is "warning_hint_" plus the code. There is no default text, so "" is returned
         * when no dictionary has it.
         */
        public static String getWarningCodeText(int code) {
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    text = privateText.getString("warning_hint_" + code);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString("warning_hint_" + code);
                    } catch (JSONException jsonException) {
                        String message = "no such code:" + code;
                        Logger.logError("getWarningCodeText", message);
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("warning_hint_" + code);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString("warning_hint_" + code);
                    } catch (JSONException jsonException) {
                        String message = "no such code:" + code;
                        Logger.logError("getEnglishWarningCodeText", message);
                    }
                } else {
                    Logger.logError("getEnglishWarningCodeText", "englishTextJson is empty");
                }
            }
            return text;
        }

        /**
         * The key is "weather_code_" plus the id, so a null id looks up "weather_code_null". There
         * is no default text, so "" is returned on a miss.
         */
        public static String getWeatherText(String weatherId) {
            String text = "";
            JSONObject privateText = TextManager.globalPrivateText;
            if (privateText != null) {
                try {
                    text = privateText.getString("weather_code_" + weatherId);
                } catch (JSONException ignore) {
                }
            }
            if (text.length() == 0) {
                JSONObject global = TextManager.globalText;
                if (global != null) {
                    try {
                        text = global.getString("weather_code_" + weatherId);
                    } catch (JSONException jsonException) {
                        ViewUtilsKt.logConcatenated("no such code:", weatherId, Logger.INSTANCE, "getWeatherText");
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject englishPrivate = TextManager.englishPrivateText;
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("weather_code_" + weatherId);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                JSONObject english = TextManager.englishText;
                if (english != null) {
                    try {
                        text = english.getString("weather_code_" + weatherId);
                    } catch (JSONException jsonException) {
                        ViewUtilsKt.logConcatenated("no such code:", weatherId, Logger.INSTANCE, "getEnglishWeatherText");
                    }
                } else {
                    Logger.logError("getEnglishWeatherText", "englishTextJson is empty");
                }
            }
            return text;
        }

        // Returns a JSON object with the text of every comma-separated field that has one
        public static String getWebTextJson(String fieldsStr) throws JSONException {
            JSONObject resultJsonObj = new JSONObject();
            // Each comma-separated field is searched on its own in the usual dictionary order.
            for (String field : (List<String>) StringSplitKt.split(fieldsStr, new String[]{","}, 0, 6)) {
                String text;
                JSONObject privateText = TextManager.globalPrivateText;
                if (privateText != null) {
                    try {
                        text = privateText.getString(field);
                        // When a field's text is null, it is treated as "" so the length checks
                        // below can run.
                        if (text == null) {
                            text = "";
                        }
                    } catch (JSONException ignore) {
                        text = "";
                    }
                } else {
                    text = "";
                }
                if (text.length() == 0) {
                    JSONObject global = TextManager.globalText;
                    if (global != null) {
                        try {
                            text = global.getString(field);
                            if (text == null) {
                                text = "";
                            }
                        } catch (JSONException ignore) {
                        }
                    }
                }
                if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                    JSONObject englishPrivate = TextManager.englishPrivateText;
                    if (englishPrivate != null) {
                        try {
                            text = englishPrivate.getString(field);
                            if (text == null) {
                                text = "";
                            }
                        } catch (JSONException ignore) {
                        }
                    }
                }
                if (text.length() == 0 && !Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                    JSONObject english = TextManager.englishText;
                    if (english != null) {
                        try {
                            text = english.getString(field);
                            if (text == null) {
                                text = "";
                            }
                        } catch (JSONException jsonException) {
                            ViewUtilsKt.logConcatenated("no such key:", field, Logger.INSTANCE, "getEnglishWebText");
                        }
                    } else {
                        Logger.logError("getEnglishWebText", "englishTextJson is empty");
                    }
                }
                // Fields without text are left out rather than mapped to "". For "a,b" with only a
                // known, the result is {"a":"..."}, and an empty input gives "{}".
                if (text.length() > 0) {
                    resultJsonObj.put(field, text);
                }
            }
            return resultJsonObj.toString();
        }

        /**
         * Loads the text on first use and reloads it on every later call. The callback is wrapped
         * in InitCallback or ReloadCallback depending on which path is taken.
         */
        public final synchronized void ensureLoaded(Function0<Unit> callback) {
            if (TextManager.instance != null) {
                TextManager.lookup.reload(new ReloadCallback(callback));
            } else {
                // The instance must be set before reload, because every loader is skipped while it
                // is null.
                TextManager.instance = new TextManager();
                reload(new InitCallback(callback));
            }
        }

        /**
         * Starts the global, global private, and, outside English, both English loads, in that
         * order. Each dictionary becomes null as soon as its load starts. synchronized covers only
         * starting the loads; it does not wait for their results.
         */
        public final synchronized void reload(Function0<Unit> callback) {
            TextManager textManager = TextManager.instance;
            if (textManager != null) {
                // Only this load carries the callback, so the callback cannot tell whether the
                // other three loads have finished.
                TextManager.loadGlobalText(textManager, new RefreshCallback(callback));
            }
            TextManager textManager2 = TextManager.instance;
            if (textManager2 != null) {
                TextManager.loadGlobalPrivateText(textManager2);
            }
            if (!Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                TextManager textManager3 = TextManager.instance;
                if (textManager3 != null) {
                    TextManager.loadEnglishText(textManager3);
                }
                TextManager textManager4 = TextManager.instance;
                if (textManager4 != null) {
                    TextManager.loadEnglishPrivateText(textManager4);
                }
            } else {
                // In English the English dictionaries are never consulted, so they are set to null
                // instead of being loaded.
                TextManager.englishText = null;
                TextManager.englishPrivateText = null;
            }
        }

        /**
         * Context used only for the string resource fallback in getText and getTextByKey.
         */
        public static Context getContext() {
            return HomgarApp.Companion.getContext();
        }
    }
}
