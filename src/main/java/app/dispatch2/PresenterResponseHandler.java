/*
 * Routes RxJava callback items to one of many presenters. Each instance pairs a presenter with an
 * integer kind, and accept casts both the presenter and the incoming item to the types that kind
 * expects. Most kinds take a Throwable: they usually hide the view's loading state, then show
 * either an ApiException's display message or, for other errors, log the throwable and show the
 * UNKNOWN_ERROR text. Kinds 6, 7, 9, 11, 25 and 27 take a success item instead (an Optional or a
 * DeviceBean) and update the view or stored state from it. Every view access is null-checked, so a
 * presenter whose view is null still gets its logging and state changes.
 */
package app.dispatch2;

import android.content.Context;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.LogResponse;
import com.lorrotor.homgar.api.http.response.SearchDeviceResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.db.HomGarDBHelper;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.presenter.EventPresenter;

import java.util.NoSuchElementException;

import app.text.Logger;
import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import app.util.ExceptionUtil;
import app.dialog.MiscUtils;
import kotlin.jvm.internal.Intrinsics;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.device.callback.LastEventTimeProps;
import app.device.ChangeBindPresenter;
import app.device.DeviceConfigPresenter;
import app.device.DeviceNetworkPresenter;
import app.device.ConsoleSettingsPresenter;
import app.device.DeviceSettingsPresenter;
import app.device.HomeLoader;
import app.device.HomgarClientPresenter;
import app.device.InviteHomePresenter;
import app.device.LanguagePresenter;
import app.device.LogUploadPresenter;
import app.device.PushIdPresenter;
import app.device.MemberRightController;
import app.device.SoftUpdatePresenter;
import app.device.SoftUpdatePresenter2;
import app.device.StatisticsPresenter;
import app.device.SubDeviceParamPresenter;
import app.device.SubDevicePresenter;
import app.device.AddSubDevicePresenter;
import app.device.ControllerSettingsPresenter;
import app.device.SubDeviceStatusPresenter;
import app.device.SubDeviceUpdatePresenter;
import app.device.TokenClientPresenter;
import app.device.VerifyCodePresenter;
import app.data.store.HomeInfoCleanup;
import app.data.store.LocalDataStore;
import app.device.mvp.BindVerifyCodeView;
import app.device.mvp.ClientView;
import app.device.mvp.ControllerSettingsView;
import app.device.mvp.DeviceDeleteView;
import app.device.mvp.ConsoleSettingsView;
import app.device.mvp.DeviceView;
import app.device.mvp.EventView;
import app.device.mvp.HomeManagementView;
import app.device.mvp.HomeSettingsView;
import app.device.mvp.LanguageView;
import app.device.mvp.LoadingView;
import app.device.mvp.LogUploadView;
import app.device.mvp.MemberRightView;
import app.device.mvp.ParamUpdateView;
import views.SearchView;
import app.device.mvp.DeviceNetworkView;
import app.device.mvp.SubDeviceView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.PushIdView;
import app.device.mvp.SoftUpdateView;
import app.device.mvp.SubDeviceDeleteView;
import app.device.mvp.TokenView;
import io.reactivex.functions.Consumer;

/**
 * Shared callback for several presenters; {@code kind} selects which one runs.
 */
public final class PresenterResponseHandler implements Consumer {
    /**
     * Chooses the branch in accept. Values 6 to 28 have their own case, and any other value,
     * including 0 to 5 or a negative number, falls to the default branch. Because the branch fixes
     * the casts, kind and target must be chosen together.
     */
    public final int kind;

    /**
     * Presenter the callback acts on. It is cast in accept to the class the kind requires, so a
     * mismatched pair fails with a ClassCastException only when the first item arrives, not at
     * construction.
     */
    public final Object target;

    /**
     * Stores the pair without checks. Validity of the kind/target combination is only tested by
     * the casts inside accept.
     */
    public PresenterResponseHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Called once per item. The item's expected type depends on kind: Optional for 6, 7, 11, 25
     * and 27, DeviceBean for 9, and Throwable for every other kind, including the default. Each
     * branch returns right after its work, so no case falls through into the next.
     */
    @Override
    public final void accept(Object it) {
        // Boxed zero used only by kind 27, as both the preference default and the fallback value
        // after a NoSuchElementException.
        Integer zero = 0;
        // Integer switch on the fixed kind. The same instance always takes the same branch for
        // every item it receives.
        switch (this.kind) {
            // Success handler for log upload: the Optional's contents are not read, only the view
            // is told to stop loading and redraw.
            case 6: {
                LogUploadPresenter logUploadPresenter = (LogUploadPresenter) this.target;
                Optional optional = (Optional) it;
                LogUploadView view = logUploadPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // The view field is read again and null-checked before each call rather than
                // cached once, so a view that becomes null between the two calls is simply
                // skipped.
                LogUploadView refreshedView = logUploadPresenter.view;
                if (refreshedView != null) {
                    refreshedView.refreshView();
                }
                return;
            }
            // Success handler for a device search. It hides loading first, then unwraps the
            // Optional as a SearchDeviceResponse and passes its time to the view.
            case 7: {
                AddSubDevicePresenter addSubDevicePresenter = (AddSubDevicePresenter) this.target;
                Optional optional = (Optional) it;
                SearchView view = (SearchView) addSubDevicePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // get() is called outside any null check on the view, so the unwrap and cast run
                // even when no view is attached.
                SearchDeviceResponse response = (SearchDeviceResponse) optional.get();
                SearchView searchView = (SearchView) addSubDevicePresenter.view;
                if (searchView != null) {
                    searchView.showSearchTime(response.getTime());
                }
                return;
            }
            // Error handler that writes a fixed message under the presenter's tag. The throwable
            // itself is not logged or shown, and no view is touched.
            case 8: {
                DeviceConfigPresenter deviceConfigPresenter = (DeviceConfigPresenter) this.target;
                Throwable error = (Throwable) it;
                Logger.logError(deviceConfigPresenter.tag, "ApConfig error");
                return;
            }
            // Success handler that hands the received DeviceBean straight to the network view,
            // with no loading state to clear.
            case 9: {
                DeviceNetworkPresenter deviceNetworkPresenter = (DeviceNetworkPresenter) this.target;
                DeviceBean deviceBean = (DeviceBean) it;
                DeviceNetworkView deviceRefreshView = deviceNetworkPresenter.view;
                if (deviceRefreshView != null) {
                    deviceRefreshView.showDevice(deviceBean);
                }
                return;
            }
            // Standard error pattern shared by many kinds below: hide loading, then choose the
            // message by the error's type.
            case 10: {
                VerifyCodePresenter verifyCodePresenter = (VerifyCodePresenter) this.target;
                Throwable error = (Throwable) it;
                BindVerifyCodeView view = verifyCodePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // ApiException carries a display message meant for the user, so it is shown as is
                // and not logged here.
                if (error instanceof ApiException) {
                    BindVerifyCodeView errorView = verifyCodePresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    // Any other throwable is logged with the presenter's tag and replaced by the
                    // generic UNKNOWN_ERROR text, so its raw message never reaches the view.
                    MiscUtils.logThrowable(error, Logger.instance, verifyCodePresenter.tag);
                    BindVerifyCodeView fallbackView = verifyCodePresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Success handler for a client id. It logs an empty debug line, hides loading, then
            // shows the unwrapped value as text.
            case 11: {
                ChangeBindPresenter changeBindPresenter = (ChangeBindPresenter) this.target;
                Optional optional = (Optional) it;
                Logger.debug(changeBindPresenter.tag, "");
                ClientView view = changeBindPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                ClientView clientView = changeBindPresenter.view;
                if (clientView != null) {
                    // toString is applied to whatever object the Optional holds, so the view
                    // receives its string form regardless of the value's concrete type.
                    clientView.showClientId(optional.get().toString());
                }
                return;
            }
            // Token error handler, following the same hide-then-show pattern as kind 10.
            case 12: {
                TokenClientPresenter tokenClientPresenter = (TokenClientPresenter) this.target;
                Throwable error = (Throwable) it;
                TokenView view = tokenClientPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    TokenView errorView = tokenClientPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, tokenClientPresenter.tag);
                    TokenView fallbackView = tokenClientPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Controller settings error handler, following the same hide-then-show pattern as kind
            // 10.
            case 13: {
                ControllerSettingsPresenter controllerSettingsPresenter = (ControllerSettingsPresenter) this.target;
                Throwable error = (Throwable) it;
                ControllerSettingsView view = controllerSettingsPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    ControllerSettingsView errorView = controllerSettingsPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, controllerSettingsPresenter.tag);
                    ControllerSettingsView fallbackView = controllerSettingsPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Sub-device error handler, following the same hide-then-show pattern as kind 10.
            case 14: {
                SubDevicePresenter subDevicePresenter = (SubDevicePresenter) this.target;
                Throwable error = (Throwable) it;
                SubDeviceView view = subDevicePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    SubDeviceView errorView = subDevicePresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, subDevicePresenter.tag);
                    SubDeviceView fallbackView = subDevicePresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Event error handler. Unlike kind 10 it never calls hideLoading, so any loading
            // indicator on this view is left as it was.
            case 15: {
                EventPresenter eventPresenter = (EventPresenter) this.target;
                Throwable error = (Throwable) it;
                if (error instanceof ApiException) {
                    EventView errorView = eventPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    // Non-API errors have their stack trace printed, and the error itself is logged.
                    error.printStackTrace();
                    MiscUtils.logThrowable(error, Logger.instance, eventPresenter.tag);
                    EventView fallbackView = eventPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Software update error handler that adds a special case for one ApiException code
            // before the usual display-message path.
            case 16: {
                SoftUpdatePresenter2 softUpdatePresenter2 = (SoftUpdatePresenter2) this.target;
                Throwable error = (Throwable) it;
                LoadingView view = softUpdatePresenter2.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    ApiException apiException = (ApiException) error;
                    // Code 4004 shows the GATEWAY_BUSY text instead of the server's display
                    // message. Every other ApiException code still shows its own message.
                    if (apiException.getCode() == 4004) {
                        LoadingView busyView = softUpdatePresenter2.view;
                        if (busyView != null) {
                            busyView.showErrorMessage(TextManager.TextLookup.getText(StringKey.GATEWAY_BUSY));
                        }
                    } else {
                        LoadingView errorView = softUpdatePresenter2.view;
                        if (errorView != null) {
                            errorView.showErrorMessage(apiException.getDisplayMessage());
                        }
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, softUpdatePresenter2.tag);
                    LoadingView fallbackView = softUpdatePresenter2.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Error handler for the sub-device update presenter, whose view is a DeviceDeleteView;
            // it uses the same hide-then-show pattern as kind 10.
            case 17: {
                SubDeviceUpdatePresenter subDeviceUpdatePresenter = (SubDeviceUpdatePresenter) this.target;
                Throwable error = (Throwable) it;
                DeviceDeleteView view = subDeviceUpdatePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    DeviceDeleteView errorView = subDeviceUpdatePresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, subDeviceUpdatePresenter.tag);
                    DeviceDeleteView fallbackView = subDeviceUpdatePresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Status error handler that only logs: an ApiException goes through
            // EventMsgFactory.logApiException, anything else through logThrowable, and no view is
            // updated.
            case 18: {
                SubDeviceStatusPresenter subDeviceStatusPresenter = (SubDeviceStatusPresenter) this.target;
                Throwable error = (Throwable) it;
                if (error instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) error, Logger.instance, subDeviceStatusPresenter.tag);
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, subDeviceStatusPresenter.tag);
                }
                return;
            }
            case 19: {
                SubDeviceParamPresenter subDeviceParamPresenter = (SubDeviceParamPresenter) this.target;
                Throwable error = (Throwable) it;
                SubDeviceParamView view = subDeviceParamPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    SubDeviceParamView errorView = subDeviceParamPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, subDeviceParamPresenter.tag);
                    SubDeviceParamView fallbackView = subDeviceParamPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Client error handler that logs and then always signals completion. An ApiException
            // is logged through EventMsgFactory, and any other error logs only its getMessage
            // text.
            case 20: {
                HomgarClientPresenter homgarClientPresenter = (HomgarClientPresenter) this.target;
                Throwable error = (Throwable) it;
                if (error instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) error, Logger.instance, homgarClientPresenter.tag);
                } else {
                    Logger.logError(homgarClientPresenter.tag, error.getMessage());
                }
                // onRequestFinished runs for both error types, so the view learns that the request
                // ended even though no message is shown.
                DeviceView deviceView = homgarClientPresenter.view;
                if (deviceView != null) {
                    deviceView.onRequestFinished();
                }
                return;
            }
            // Statistics error handler with a SubDeviceDeleteView, following the same
            // hide-then-show pattern as kind 10.
            case 21: {
                StatisticsPresenter statisticsPresenter = (StatisticsPresenter) this.target;
                Throwable error = (Throwable) it;
                SubDeviceDeleteView view = statisticsPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    SubDeviceDeleteView errorView = statisticsPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, statisticsPresenter.tag);
                    SubDeviceDeleteView fallbackView = statisticsPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Console settings error handler, following the same hide-then-show pattern as kind
            // 10.
            case 22: {
                ConsoleSettingsPresenter consoleSettingsPresenter = (ConsoleSettingsPresenter) this.target;
                Throwable error = (Throwable) it;
                ConsoleSettingsView view = consoleSettingsPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    ConsoleSettingsView errorView = consoleSettingsPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, consoleSettingsPresenter.tag);
                    ConsoleSettingsView fallbackView = consoleSettingsPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Second software update error handler. Compared with kind 16, code 4004 produces no
            // message at all, while loading is still hidden before the check.
            case 23: {
                SoftUpdatePresenter softUpdatePresenter = (SoftUpdatePresenter) this.target;
                Throwable error = (Throwable) it;
                SoftUpdateView view = softUpdatePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    ApiException apiException = (ApiException) error;
                    // 4004 is not reported to the user here
                    if (apiException.getCode() != 4004) {
                        SoftUpdateView errorView = softUpdatePresenter.view;
                        if (errorView != null) {
                            errorView.showErrorMessage(apiException.getDisplayMessage());
                        }
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, softUpdatePresenter.tag);
                    SoftUpdateView fallbackView = softUpdatePresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Home invitation error handler. It shows messages as in kind 10 and may also post an
            // event to the home screen.
            case 24: {
                InviteHomePresenter inviteHomePresenter = (InviteHomePresenter) this.target;
                Throwable error = (Throwable) it;
                HomeManagementView view = inviteHomePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    HomeManagementView errorView = inviteHomePresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                    // Only after the message is shown, code 2010 additionally posts
                    // SYNC_INVITE_NOTICE to the HomeFragment target; other codes post nothing.
                    if (((ApiException) error).getCode() == 2010) {
                        EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(targetMsg, Action.SYNC_INVITE_NOTICE, targetMsg);
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, inviteHomePresenter.tag);
                    HomeManagementView fallbackView = inviteHomePresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Success handler run after a home is removed. If a setting home is selected, it
            // clears that home's local records, then updates the current-home selection, clears
            // the setting home and refreshes the settings view. The Optional's contents are not
            // read.
            case 25: {
                HomeLoader homeLoader = (HomeLoader) this.target;
                Optional optional = (Optional) it;
                HomeSettingsView homeSettingsView = homeLoader.view;
                if (homeSettingsView != null) {
                    homeSettingsView.hideLoading();
                }
                // Business is used as a shared singleton, so every read and write below goes
                // through the same global home state.
                Business business = Business.INSTANCE;
                Home mSettingHome = business.getMSettingHome();
                // Cleanup, preference reset and deleteHome all need the setting home's hid. With
                // no setting home they are skipped, but the switch check and the reset below still
                // run.
                if (mSettingHome != null) {
                    String hid = mSettingHome.getHid();
                    String uid = business.getUID();
                    // The helper is created lazily, and is also rebuilt when HomGarDBHelper
                    // reports a platform change, so a stale instance is not reused.
                    if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
                        HomGarDBHelper.Provider provider = HomGarDBHelper.provider;
                        Context context = LocalDataStore.mContext;
                        // The helper cannot be built before mContext is assigned; the intrinsic
                        // call always throws, so the throw null below is never reached.
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mContext");
                            throw null;
                        }
                        LocalDataStore.dbHelper = provider.getInstance(context);
                    }
                    HomGarDBHelper homGarDbHelper = LocalDataStore.dbHelper;
                    if (homGarDbHelper != null) {
                        // Cleanup runs on the helper's database before the preference reset,
                        // deleteHome and refreshSettings below.
                        homGarDbHelper.helper.use(new HomeInfoCleanup(hid, uid, homGarDbHelper));
                    }
                    // Resets the stored event list record for this home to an empty string. For
                    // share target S, uid U and hid H the key is S-U_H_event_list_record, so other
                    // homes and users keep their records.
                    new PreferenceDelegate<>(business.getSHARE_TARGET() + "-" + business.getUID() + "_" + mSettingHome.getHid()
                            + "_event_list_record", "").setValue(LastEventTimeProps.properties[0], "");
                    // Removes the home from Business only after the database cleanup and
                    // preference reset, which both read its hid first.
                    business.deleteHome(mSettingHome.getHid());
                }
                // The setting home is read again after deleteHome, so the comparison below sees
                // whatever state deleteHome left behind.
                Home mSettingHome1 = business.getMSettingHome();
                String settingHid = mSettingHome1 != null ? mSettingHome1.getHid() : null;
                Home mHome = business.getMHome();
                // areEqual treats two nulls as equal, so SWITCH_HOME is posted when the setting
                // home's hid matches the current home's hid, and also when both homes are null.
                if (Intrinsics.areEqual(settingHid, mHome != null ? mHome.getHid() : null)) {
                    EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(targetMsg, Action.SWITCH_HOME, targetMsg);
                }
                // Cleared only after the comparison. Clearing first would make settingHid always
                // null, so the switch would fire only when there is no current home.
                business.setMSettingHome(null);
                // The settings view is refreshed last, after Business no longer holds a setting
                // home.
                HomeSettingsView settingsView = homeLoader.view;
                if (settingsView != null) {
                    settingsView.refreshSettings();
                }
                return;
            }
            // Language error handler. It does not hide loading and logs the error's message for
            // every error before choosing what to show.
            case 26: {
                LanguagePresenter languagePresenter = (LanguagePresenter) this.target;
                Throwable error = (Throwable) it;
                // getMessage may be null; for non-API errors the branch below also logs
                // String.valueOf(error), which gives the class name as well.
                Logger.logError(languagePresenter.tag, error.getMessage());
                if (error instanceof ApiException) {
                    LanguageView errorView = languagePresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    Logger.logError(languagePresenter.tag, String.valueOf(error));
                    LanguageView fallbackView = languagePresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Success handler for setting the push id. It logs the success, stores the log flag
            // returned by the server under a per-user preference, then notifies the view.
            case 27: {
                PushIdPresenter pushIdPresenter = (PushIdPresenter) this.target;
                Optional optional = (Optional) it;
                Logger.logError(pushIdPresenter.tag, "setPushId success");
                // The key is the user's UID followed by -log_upload, so UID 42 uses 42-log_upload.
                // The default of 0 applies while nothing has been stored yet.
                PreferenceDelegate<Integer> logUpload = new PreferenceDelegate<>(Business.INSTANCE.getUID() + "-log_upload", zero);
                try {
                    // Unwraps the Optional as a LogResponse and stores its integer log value
                    // through the delegated property.
                    int log = ((LogResponse) optional.get()).getLog();
                    logUpload.setValue(PushIdPresenter.delegatedProperties[0], log);
                } catch (NoSuchElementException ex) {
                    Logger.logError(pushIdPresenter.tag, ExceptionUtil.stackTraceOf(ex));
                    logUpload.setValue(PushIdPresenter.delegatedProperties[0], zero);
                }
                // onPushIdSet runs after either path of the try block, so the view is notified
                // whether or not a log value was present.
                PushIdView memberRightView = pushIdPresenter.view;
                if (memberRightView != null) {
                    memberRightView.onPushIdSet();
                }
                return;
            }
            // Member rights error handler, following the same hide-then-show pattern as kind 10.
            case 28: {
                MemberRightController memberRightController = (MemberRightController) this.target;
                Throwable error = (Throwable) it;
                MemberRightView view = memberRightController.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    MemberRightView errorView = memberRightController.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, memberRightController.tag);
                    MemberRightView fallbackView = memberRightController.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            // Also handles any kind outside 6 to 28. The target must be a DeviceSettingsPresenter
            // and the item a Throwable, or the casts below throw.
            default: {
                DeviceSettingsPresenter deviceSettingsPresenter = (DeviceSettingsPresenter) this.target;
                Throwable error = (Throwable) it;
                ParamUpdateView view = deviceSettingsPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // Same message choice as kind 10: the ApiException's display text, or the logged
                // throwable replaced by UNKNOWN_ERROR.
                if (error instanceof ApiException) {
                    ParamUpdateView errorView = deviceSettingsPresenter.view;
                    if (errorView != null) {
                        errorView.showErrorMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, deviceSettingsPresenter.tag);
                    ParamUpdateView fallbackView = deviceSettingsPresenter.view;
                    if (fallbackView != null) {
                        fallbackView.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
        }
    }
}
