/*
 * Carries results from Rx chains and from an Android permission request back to the presenter or
 * activity stored in target. accept switches on kind: cases 11 to 28 each have their own branch,
 * and any other value goes to the default. Most branches handle a failure Throwable: they hide
 * loading, then either show an ApiException's display message or log the error and show the
 * localized unknown-error text. Cases 13, 18, 20 and 26 instead unwrap a success Optional and pass
 * its value to the view. onActivityResult reads a permission-grant map and then re-requests, opens
 * the app's system settings, or shows or dismisses the BLE dialog.
 */
package app.dispatch2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import io.reactivex.functions.Consumer;
import app.device.DeviceActionPresenter;
import app.device.DeviceAddPresenter;
import app.device.DevicePresenter;
import app.device.EventListPresenter;
import app.device.HomeCreatePresenter;
import app.device.HomeLoader;
import app.device.LogUploadPresenter;
import app.device.ModelPresenter;
import app.device.PasswordChangePresenter;
import app.device.HomgarRepo;
import app.device.BacklightPresenter;
import app.device.DisplacementDevicePresenter;
import app.device.SoftUpdatePresenter;
import app.device.StatisticsPresenter;
import app.device.AddSubDevicePresenter;
import app.device.ControllerSettingsPresenter;
import app.device.SubDeviceParamPresenter;
import app.device.SubDeviceSettingPresenter;
import app.device.SubDeviceUpdatePresenter;
import app.device.mvp.BackgroundSelectView;
import app.device.mvp.BacklightContract;
import app.device.mvp.ChangePasswordView;
import app.device.mvp.ControllerSettingsView;
import app.device.mvp.DeviceAddView;
import app.device.mvp.DeviceDeleteView;
import app.device.mvp.DisplacementView;
import app.device.mvp.EventListView;
import app.device.mvp.HomeCreateCallback;
import app.device.mvp.HomeSettingsView;
import app.device.mvp.LogUploadView;
import contract.CurrencySettingsView;
import app.device.mvp.RepoView;
import app.device.mvp.SettingsView;
import app.device.mvp.SoftUpdateView;
import app.device.mvp.SubDevice5View;
import app.device.mvp.SubDeviceDeleteView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.SubDeviceSettingView;
import app.dialog.MiscUtils;
import app.helpers.AppUtils;
import permission.PermissionHelper;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import ble2.BleHelper;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.EventBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.msg.EventMsg;
import observable.ResultConsumer;
import app.base.BasePresenter;
import app.base.BaseView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import kotlin.jvm.internal.Intrinsics;

/**
 * One object serves several callback interfaces. accept chooses its branch by kind, and each
 * branch casts target to its own type, so kind and target must be paired when this is built. The
 * other interface methods ignore kind and cast target directly.
 */
public final class DispatchingCallback implements ResultConsumer, ActivityResultCallback, Consumer {
    /**
     * Chooses the accept branch. Values 11 through 28 have their own case, and every other value,
     * such as 0 or 29, falls to the default, which expects a HomeLoader.
     */
    public final int kind;
    /**
     * Cast without a check in every branch, so a kind paired with the wrong target fails with
     * ClassCastException on the first call, not when this object is built.
     */
    public final Object target;

    @Override
    public final void accept(Object obj) throws ParseException, JSONException {
        switch (kind) {
            case 11: {
                // The local is typed BasePresenter, but the cast still checks for the concrete
                // presenter. Each later read of presenter.view is cast to LogUploadView.
                BasePresenter presenter = (LogUploadPresenter) this.target;
                Throwable error = (Throwable) obj;
                // Throws under the label this$0 if target was null, before any view is touched.
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                // Each use of the view reads presenter.view again and checks it for null, so a
                // presenter with no attached view just gets no view calls.
                BaseView view = (LogUploadView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // An ApiException supplies its own display text and is not logged. Any other
                // Throwable is logged and replaced with the generic unknown-error text.
                if (error instanceof ApiException) {
                    BaseView errorView = (LogUploadView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // The presenter's tag is passed so the log entry can be told apart by presenter.
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (LogUploadView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    // This call only dereferences lookup, so a null TextManager.lookup throws
                    // here; the text itself comes from the static getText.
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 12: {
                // Same steps as case 11, with AddSubDevicePresenter and its view read as
                // SubDevice5View.
                BasePresenter presenter = (AddSubDevicePresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (SubDevice5View) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (SubDevice5View) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (SubDevice5View) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 13: {
                // Success branch, so there is no error handling; only the view is touched.
                BasePresenter presenter = (DeviceAddPresenter) this.target;
                // This branch receives an Optional (a success), not a Throwable. Its contents are
                // never read; the view is only told the add was cancelled.
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (DeviceAddView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // Read again after hideLoading, so onCancelAdd runs only while a DeviceAddView is
                // attached.
                DeviceAddView addView = (DeviceAddView) presenter.view;
                if (addView != null) {
                    addView.onCancelAdd();
                    return;
                }
                return;
            }
            case 14: {
                // Error branch for DevicePresenter with its view read as BackgroundSelectView.
                // Unlike case 11, the two error paths below do not return.
                BasePresenter presenter = (DevicePresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (BackgroundSelectView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // Each path still checks the view before showError. With no view attached, a
                // non-ApiException is only logged and nothing is shown.
                if (error instanceof ApiException) {
                    BaseView errorView = (BackgroundSelectView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                    BaseView errorView = (BackgroundSelectView) presenter.view;
                    if (errorView != null) {
                        TextManager.TextLookup lookup = TextManager.lookup;
                        StringKey unknownError = StringKey.UNKNOWN_ERROR;
                        lookup.getClass();
                        errorView.showError(TextManager.TextLookup.getText(unknownError));
                    }
                }
                // This runs after either error path, so showEmpty is called whether the error was
                // an ApiException or not.
                BackgroundSelectView completeView = (BackgroundSelectView) presenter.view;
                if (completeView != null) {
                    completeView.showEmpty();
                    return;
                }
                return;
            }
            case 15: {
                // Same steps as case 11, with HomgarRepo and a RepoView.
                BasePresenter presenter = (HomgarRepo) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (RepoView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (RepoView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (RepoView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 16: {
                // Same steps as case 11, with PasswordChangePresenter and a ChangePasswordView.
                BasePresenter presenter = (PasswordChangePresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (ChangePasswordView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (ChangePasswordView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (ChangePasswordView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 17: {
                // Same steps as case 11, with ControllerSettingsPresenter and a
                // ControllerSettingsView.
                BasePresenter presenter = (ControllerSettingsPresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (ControllerSettingsView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (ControllerSettingsView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (ControllerSettingsView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 18: {
                // Success branch for HomeCreatePresenter. Unlike cases 13 and 26, it calls no
                // hideLoading.
                BasePresenter presenter = (HomeCreatePresenter) this.target;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                // The value is taken from the Optional before the view check, so it is read even
                // if no view is attached. The created home goes on to the time-zone check
                // (onHomeSaved > reportTimezoneMismatch), which ends in onHomeCreated.
                Home home = (Home) optional.get();
                HomeCreateCallback callback = (HomeCreateCallback) presenter.view;
                if (callback != null) {
                    callback.onHomeSaved(home);
                    return;
                }
                return;
            }
            case 19: {
                // Same steps as case 11, with ModelPresenter and its view read as
                // CurrencySettingsView.
                BasePresenter presenter = (ModelPresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (CurrencySettingsView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (CurrencySettingsView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (CurrencySettingsView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 20: {
                // Typed as EventListPresenter rather than BasePresenter because this branch calls
                // removeDuplicateEvents and reads view as an EventListView without a cast.
                EventListPresenter presenter = (EventListPresenter) this.target;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                // The Optional must hold an ArrayList of EventBean, since its size is read at once
                // and element 0 is cast to EventBean.
                ArrayList arrayList = (ArrayList) optional.get();
                // Only a list of exactly one event is logged. Example: one event with timestamp T
                // logs "eventBean: T" under the presenter's tag at error level, while lists of
                // zero or two or more events skip the log.
                if (arrayList.size() == 1) {
                    Logger logger = Logger.instance;
                    String tag = presenter.tag;
                    StringBuilder builder = AppUtils.newBuilderWith("eventBean: ");
                    builder.append(((EventBean) arrayList.get(0)).getTimestamp());
                    String message = builder.toString();
                    logger.getClass();
                    Logger.logError(tag, message);
                }
                // No hideLoading is called in this branch; the view is only given the events.
                EventListView eventListView = presenter.view;
                if (eventListView != null) {
                    // The view gets the list with duplicates removed, while the single-entry log
                    // above read the raw list.
                    eventListView.showEvents(presenter.removeDuplicateEvents(arrayList));
                    return;
                }
                return;
            }
            case 21: {
                // Same steps as case 11, with DisplacementDevicePresenter and a DisplacementView.
                BasePresenter presenter = (DisplacementDevicePresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (DisplacementView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (DisplacementView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (DisplacementView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 22: {
                // Error branch for SubDeviceUpdatePresenter with its view read as
                // DeviceDeleteView. It differs from case 11 only for one ApiException code.
                BasePresenter presenter = (SubDeviceUpdatePresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (DeviceDeleteView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    ApiException apiException = (ApiException) error;
                    // An ApiException with code 4004 is dropped after hideLoading: it is not shown
                    // and not logged. Any other code, say 500, goes to showError with its display
                    // message.
                    if (apiException.getCode() != 4004) {
                        BaseView errorView = (DeviceDeleteView) presenter.view;
                        if (errorView != null) {
                            errorView.showError(apiException.getDisplayMessage());
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Only Throwables that are not ApiException reach this point, so a dropped 4004 is
                // never logged.
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (DeviceDeleteView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 23: {
                // Same steps as case 11, with SubDeviceParamPresenter and a SubDeviceParamView.
                BasePresenter presenter = (SubDeviceParamPresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (SubDeviceParamView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (SubDeviceParamView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (SubDeviceParamView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 24: {
                // Same steps as case 11, with DeviceActionPresenter and its view read as
                // SettingsView.
                BasePresenter presenter = (DeviceActionPresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (SettingsView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (SettingsView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (SettingsView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 25: {
                // Same steps as case 11, with SubDeviceSettingPresenter and a
                // SubDeviceSettingView.
                BasePresenter presenter = (SubDeviceSettingPresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (SubDeviceSettingView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (SubDeviceSettingView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (SubDeviceSettingView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 26: {
                // Success branch for StatisticsPresenter with its view read as
                // SubDeviceDeleteView. Loading is hidden before the config is shown.
                BasePresenter presenter = (StatisticsPresenter) this.target;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (SubDeviceDeleteView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // The Optional is unwrapped before the view check, so get runs even when no view
                // is attached.
                AddDeviceConfigBean addDeviceConfigBean = (AddDeviceConfigBean) optional.get();
                SubDeviceDeleteView configView = (SubDeviceDeleteView) presenter.view;
                if (configView != null) {
                    configView.showConfig(addDeviceConfigBean);
                    return;
                }
                return;
            }
            case 27: {
                // Same steps as case 11, with SoftUpdatePresenter and a SoftUpdateView.
                BasePresenter presenter = (SoftUpdatePresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (SoftUpdateView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (SoftUpdateView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (SoftUpdateView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            case 28: {
                // Same steps as case 11, with BacklightPresenter and its view read as
                // BacklightContract.
                BasePresenter presenter = (BacklightPresenter) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (BacklightContract) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (BacklightContract) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (BacklightContract) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
            // Any kind outside 11 to 28 lands here. An unexpected kind whose target is not a
            // HomeLoader throws ClassCastException at this cast and is not ignored.
            default: {
                BasePresenter presenter = (HomeLoader) this.target;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = (HomeSettingsView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    BaseView errorView = (HomeSettingsView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // Same error pattern as case 11, using the HomeLoader's tag and a
                // HomeSettingsView.
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                BaseView errorView = (HomeSettingsView) presenter.view;
                if (errorView != null) {
                    TextManager.TextLookup lookup = TextManager.lookup;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    lookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(unknownError));
                    return;
                }
                return;
            }
        }
    }

    /**
     * Arguments come in as (target, kind), the reverse of the field order. The pairing is not
     * checked here, only when a method casts target.
     */
    public DispatchingCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onActivityResult(Object obj) {
        HomGarBaseActivity homGarBaseActivity = (HomGarBaseActivity) this.target;
        Map map = (Map) obj;
        Intrinsics.checkNotNullParameter(homGarBaseActivity, "this$0");
        // Any denied permission takes this path. If all are granted, or the map is empty, the
        // method goes on to the pending-event check below.
        if (map.containsValue(Boolean.FALSE)) {
            boolean z = false;
            // Collects only the denied entries, kept in the map's own iteration order.
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            for (Object entry : map.entrySet()) {
                if (!((Boolean) ((Map.Entry) entry).getValue()).booleanValue()) {
                    linkedHashMap.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
                }
            }
            // z is set when shouldShowRationale is false for at least one denied permission.
            // Example: denied A with rationale true and B with rationale false gives z = true. The
            // loop does not stop early, but one such entry is enough.
            for (Object deniedEntry : linkedHashMap.entrySet()) {
                if (!PermissionHelper.shouldShowRationale(homGarBaseActivity, (String) ((Map.Entry) deniedEntry).getKey())) {
                    z = true;
                }
            }
            // With z set, the user is sent to the system settings and not asked again. Otherwise
            // the launcher re-requests the whole blePermissions set, not just the denied entries.
            if (z) {
                // open the app's details page in the system settings
                Context context = homGarBaseActivity.getHostContext();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets startActivity work even
                // when the host context is not an Activity.
                intent.addFlags(268435456);
                // Builds a package: URI from this app's package name, which selects this app's
                // page in the settings screen.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // A failure to open settings is printed and swallowed, and the method still
                // returns without re-requesting.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            ActivityResultLauncher launcher = homGarBaseActivity.requestBlePermissionLaunch;
            // If requestBlePermissionLaunch was never assigned, the else branch throws
            // UninitializedPropertyAccessException. The throw null after it is never reached
            // because that call always throws.
            if (launcher != null) {
                launcher.launch(homGarBaseActivity.blePermissions);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("requestBlePermissionLaunch");
                throw null;
            }
        }
        // Reached only when nothing was denied. A pending event with no BLE connection shows the
        // permission dialog for that event. With no pending event, or with BLE connected, the
        // dialog is dismissed.
        if (homGarBaseActivity.getPendingEvent() != null && !BleHelper.provider.getInstance().isConnected()) {
            EventMsg eventMsg = homGarBaseActivity.getPendingEvent();
            // getPendingEvent is called a second time, and checkNotNull throws if this call
            // returns null even though the first did not.
            Intrinsics.checkNotNull(eventMsg);
            homGarBaseActivity.showBlePermissionDialog(eventMsg);
            return;
        }
        homGarBaseActivity.dismissBleDialog();
    }
}
