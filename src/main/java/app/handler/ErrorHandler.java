/*
 * Routes asynchronous results back to presenters and their views. One object serves as a result
 * consumer, an RxJava observable source, or an activity result callback, depending on which
 * interface method the caller invokes. For accept, the int kind picks a branch that casts owner to
 * a specific presenter and casts obj to either an Optional wrapping a response or a Throwable,
 * then updates that presenter's view. subscribe runs a receive loop over the owner's UDP server,
 * emitting parsed devices and answering host queries until the owner's stopped flag is set. The
 * kind and owner pairing is fixed at construction, and every branch relies on those casts
 * matching.
 */
package app.handler;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.SoftUpdateInfo;
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse;
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.BackgroundListBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.presenter.EventPresenter;

import java.nio.charset.Charset;
import java.util.ArrayList;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import observable.ResultConsumer;


import io.reactivex.ObservableEmitter;

import app.net.CommandSender;
import app.udp.UdpSocketServer;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.packet.DevicePacket;

import app.device.CountryPresenter;
import app.device.DeviceActionPresenter;
import app.device.DeviceNetworkPresenter;
import app.device.DevicePresenter;
import app.device.ConsoleSettingsPresenter;
import app.device.EventListPresenter;
import app.device.HomeClientPresenter;
import app.device.HomeLoader;
import app.device.HomePresenter;
import app.device.HomeTabPresenter;
import app.device.InviteHomePresenter;
import app.device.LanguagePresenter;
import app.device.MemberRightController;
import app.device.PasswordChangePresenter;
import app.device.DisplacementDevicePresenter;
import app.device.SoftUpdatePresenter;
import app.device.SoftUpdatePresenter2;
import app.device.SubDeviceParamPresenter;
import app.device.SubDevicePresenter;
import app.device.BacklightPresenter;
import app.device.AddSubDevicePresenter;
import app.device.ControllerSettingsPresenter;
import app.device.SubDeviceStatusPresenter;
import app.device.VerifyCodePresenter;

import app.device.mvp.BacklightContract;
import app.device.mvp.BackgroundSelectView;
import app.device.mvp.BindVerifyCodeView;
import app.device.mvp.ChangePasswordView;
import app.device.mvp.ControllerSettingsView;
import app.device.mvp.CountryView;
import app.device.mvp.ConsoleSettingsView;
import app.device.mvp.DisplacementView;
import app.device.mvp.EventListView;
import app.device.mvp.EventView;
import app.device.mvp.HomeDataView;
import app.device.mvp.HomeManagementView;
import mvp.ControllerInfoView;
import app.device.mvp.HomeSettingsView;
import app.device.mvp.HomeView;
import app.device.mvp.LanguageView;
import app.device.mvp.LoadingView;
import app.device.mvp.MemberRightView;
import app.device.mvp.SettingsView;
import app.device.mvp.SoftUpdateProgressView;
import app.device.mvp.SoftUpdateView;
import app.device.mvp.SubDeviceDeleteView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.AddSubDeviceView;

import app.data.store.LocalDataStore;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import app.dialog.MiscUtils;

import app.ui.adapter.UtilityHelper;

import app.dispatch2.EventMsgFactory;

import app.base.BaseView;
import io.reactivex.ObservableOnSubscribe;
import app.ui.adapter.ViewUtilsKt;

// Shared callback for several presenters; kind selects the handler used by accept.
public final class ErrorHandler implements ActivityResultCallback, ObservableOnSubscribe, ResultConsumer {
    /**
     * Selects the branch in accept and has no effect on subscribe or onActivityResult. Kinds 3 and
     * 5 through 28 have their own cases. Any other value, including 0 to 2 or a negative number,
     * falls to the default branch, which expects a MemberRightController owner and a Throwable.
     */
    public final int kind;
    /**
     * The presenter or activity this handler reports to. Its runtime type must match what the
     * chosen branch casts it to, otherwise a ClassCastException is thrown before any view is
     * touched.
     */
    public final Object owner;

    /**
     * Each branch reads presenter.view again before every use and skips the call when it is null,
     * so a result arriving after the view is detached is dropped without error. Success branches
     * receive an Optional and error branches receive a Throwable; passing the other type throws
     * ClassCastException.
     */
    @Override
    public final void accept(Object obj) {
        // Most error branches share one pattern: hide loading, then show an ApiException's display
        // message as is. Any other Throwable is logged under the presenter's tag and replaced on
        // screen by the localized unknown-error text.
        switch (this.kind) {
            case 3: {
                // The Optional's contents are never read here; reaching this branch is itself the
                // success signal, so loading is hidden and onSuccess is called.
                AddSubDevicePresenter presenter = (AddSubDevicePresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (AddSubDeviceView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                AddSubDeviceView searchView = (AddSubDeviceView) presenter.view;
                if (searchView != null) {
                    searchView.onSuccess();
                    return;
                }
                return;
            }
            case 5: {
                DevicePresenter presenter = (DevicePresenter) this.owner;
                Optional optional = (Optional) obj;
                // optional.get() must hold an ArrayList. An empty list shows an empty background
                // list rather than leaving earlier content in place.
                ArrayList list = (ArrayList) optional.get();
                if (!list.isEmpty()) {
                    BackgroundSelectView selectView = (BackgroundSelectView) presenter.view;
                    if (selectView != null) {
                        // Only the first BackgroundListBean is used. For a list of three beans,
                        // the backgrounds come from element 0 and the other two are ignored.
                        selectView.showBackgrounds(((BackgroundListBean) list.get(0)).getList());
                    }
                } else {
                    BackgroundSelectView selectView = (BackgroundSelectView) presenter.view;
                    if (selectView != null) {
                        selectView.showBackgrounds(new ArrayList<>());
                    }
                }
                // Unlike most branches, loading is hidden after the backgrounds are shown rather
                // than before.
                BaseView baseView = (BackgroundSelectView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                    return;
                }
                return;
            }
            case 6: {
                VerifyCodePresenter presenter = (VerifyCodePresenter) this.owner;
                Throwable throwable = (Throwable) obj;
                BaseView baseView = (BindVerifyCodeView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // An ApiException already carries a message meant for display, so it is shown
                // without being logged.
                if (throwable instanceof ApiException) {
                    BaseView errorView = (BindVerifyCodeView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) throwable).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // Other failures are logged with the presenter's tag for diagnosis, and generic
                // text is shown so that the raw exception message does not reach the user.
                MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (BindVerifyCodeView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 7: {
                SoftUpdatePresenter presenter = (SoftUpdatePresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (SoftUpdateView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // getIncludeNull may return null, and every later read of the response checks for
                // that null.
                SoftUpdateResponse softUpdateResponse = (SoftUpdateResponse) optional.getIncludeNull();
                boolean hasVersion = false;
                if (softUpdateResponse != null) {
                    SoftUpdateInfo info = softUpdateResponse.getInfo();
                    if (info != null) {
                        String versionName = info.getVersionName();
                        if (versionName != null && versionName.length() > 0) {
                            hasVersion = true;
                        }
                    }
                }
                // versionName falls back to an empty string when the response, its info, or the
                // name is missing or empty. For example, info with a null version name and a set
                // file URL yields showSoftUpdate with an empty string and that URL.
                String versionName = hasVersion ? softUpdateResponse.getInfo().getVersionName() : "";
                String fileUrl = null;
                if (softUpdateResponse != null) {
                    SoftUpdateInfo info = softUpdateResponse.getInfo();
                    if (info != null) {
                        fileUrl = info.getFileUrl();
                    }
                }
                // A missing file URL is likewise passed as an empty string, so showSoftUpdate
                // never receives null for either argument.
                if (fileUrl == null) {
                    fileUrl = "";
                }
                SoftUpdateView updateView = (SoftUpdateView) presenter.view;
                if (updateView != null) {
                    updateView.showSoftUpdate(versionName, fileUrl);
                    return;
                }
                return;
            }
            case 8: {
                HomePresenter presenter = (HomePresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (HomeDataView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (HomeDataView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // This follows the same non-API error path as the verify-code branch, but reports
                // against a HomeDataView.
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (HomeDataView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 9: {
                PasswordChangePresenter presenter = (PasswordChangePresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (ChangePasswordView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // As in kind 3, the Optional's contents are ignored and only completion matters.
                ChangePasswordView passwordView = (ChangePasswordView) presenter.view;
                if (passwordView != null) {
                    passwordView.onPasswordChanged();
                    return;
                }
                return;
            }
            case 10: {
                HomeClientPresenter presenter = (HomeClientPresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (ControllerInfoView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    ApiException apiException = (ApiException) t;
                    // error code 4004 is not shown to the user
                    if (apiException.getCode() != 4004) {
                        BaseView errorView = (ControllerInfoView) presenter.view;
                        if (errorView != null) {
                            errorView.showError(apiException.getDisplayMessage());
                            return;
                        }
                        return;
                    }
                    // Reaching this return means the code was 4004. Loading is already hidden, and
                    // the error is neither shown nor logged.
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (ControllerInfoView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 11: {
                ControllerSettingsPresenter presenter = (ControllerSettingsPresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (ControllerSettingsView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // optional.get() is passed straight to onConfig, and the cast requires it to be an
                // AddDeviceConfigBean.
                AddDeviceConfigBean addDeviceConfigBean = (AddDeviceConfigBean) optional.get();
                ControllerSettingsView settingsView = (ControllerSettingsView) presenter.view;
                if (settingsView != null) {
                    settingsView.onConfig(addDeviceConfigBean);
                    return;
                }
                return;
            }
            case 12: {
                CountryPresenter presenter = (CountryPresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (CountryView) presenter.view;
                if (baseView != null) {
                    // This branch neither hides loading nor treats ApiException separately. Any
                    // Throwable's raw message is shown, and String.valueOf turns a null message
                    // into the text "null".
                    baseView.showError(String.valueOf(t.getMessage()));
                    return;
                }
                return;
            }
            case 13: {
                EventListPresenter presenter = (EventListPresenter) this.owner;
                Throwable t = (Throwable) obj;
                // This branch makes no hideLoading call, so any loading indicator is left as the
                // view currently has it.
                if (t instanceof ApiException) {
                    BaseView errorView = (EventListView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                String tag = presenter.tag;
                // The stack trace also goes to standard error, and the throwable itself is passed
                // to Logger.
                t.printStackTrace();
                MiscUtils.logThrowable(t, Logger.instance, tag);
                BaseView unknownErrorView = (EventListView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 14: {
                DisplacementDevicePresenter presenter = (DisplacementDevicePresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (DisplacementView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // The UPDATE_HOME event is posted before the view check, so it goes out even when
                // this presenter's view is detached.
                EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                DisplacementView displacementView = (DisplacementView) presenter.view;
                if (displacementView != null) {
                    displacementView.refresh();
                    return;
                }
                return;
            }
            case 15: {
                EventPresenter presenter = (EventPresenter) this.owner;
                Throwable t = (Throwable) obj;
                // Handling matches kind 13: no loading change, a printed stack trace for non-API
                // errors, then logging and the unknown-error text.
                if (t instanceof ApiException) {
                    BaseView errorView = (EventView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                String tag = presenter.tag;
                t.printStackTrace();
                MiscUtils.logThrowable(t, Logger.instance, tag);
                BaseView unknownErrorView = (EventView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 16: {
                SoftUpdatePresenter2 presenter = (SoftUpdatePresenter2) this.owner;
                // The view is only used through LoadingView here, so hiding loading and showing
                // the error are the whole effect.
                Throwable t = (Throwable) obj;
                BaseView baseView = (LoadingView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (LoadingView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (LoadingView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 17: {
                SubDeviceStatusPresenter presenter = (SubDeviceStatusPresenter) this.owner;
                Throwable t = (Throwable) obj;
                // This branch never touches a view. ApiExceptions go to
                // EventMsgFactory.dispatchError with the presenter's tag, and anything else is
                // only logged.
                if (t instanceof ApiException) {
                    EventMsgFactory.dispatchError((ApiException) t, Logger.instance, presenter.tag);
                    return;
                } else {
                    MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                    return;
                }
            }
            case 18: {
                SubDeviceParamPresenter presenter = (SubDeviceParamPresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (SubDeviceParamView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // Same error pattern as the other view-backed branches, against
                // SubDeviceParamView.
                if (t instanceof ApiException) {
                    BaseView errorView = (SubDeviceParamView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (SubDeviceParamView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 19: {
                DeviceActionPresenter presenter = (DeviceActionPresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (SettingsView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // Same as kind 11 except the view is a SettingsView; optional.get() must again be
                // an AddDeviceConfigBean.
                AddDeviceConfigBean addDeviceConfigBean = (AddDeviceConfigBean) optional.get();
                SettingsView settingsView = (SettingsView) presenter.view;
                if (settingsView != null) {
                    settingsView.onConfig(addDeviceConfigBean);
                    return;
                }
                return;
            }
            case 20: {
                SubDevicePresenter presenter = (SubDevicePresenter) this.owner;
                Throwable t = (Throwable) obj;
                // Handled exactly like kind 17, with no view interaction.
                if (t instanceof ApiException) {
                    EventMsgFactory.dispatchError((ApiException) t, Logger.instance, presenter.tag);
                    return;
                } else {
                    MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                    return;
                }
            }
            case 21: {
                AddSubDevicePresenter presenter = (AddSubDevicePresenter) this.owner;
                Throwable t = (Throwable) obj;
                // The owner is the same presenter type as in kind 3, but here its view is cast to
                // SubDeviceDeleteView. For this kind, the view object must implement that
                // interface.
                BaseView baseView = (SubDeviceDeleteView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (SubDeviceDeleteView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (SubDeviceDeleteView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 22: {
                ConsoleSettingsPresenter presenter = (ConsoleSettingsPresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (ConsoleSettingsView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (ConsoleSettingsView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (ConsoleSettingsView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 23: {
                SoftUpdatePresenter presenter = (SoftUpdatePresenter) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (SoftUpdateProgressView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // A null response reaches the view as showUpdateProgress(null, null). Otherwise
                // result is boxed from getResult and progress is passed through from getProgress.
                SoftUpdateResultResponse softUpdateResultResponse = (SoftUpdateResultResponse) optional.getIncludeNull();
                SoftUpdateProgressView progressView = (SoftUpdateProgressView) presenter.view;
                if (progressView != null) {
                    Integer progress = null;
                    Integer result = softUpdateResultResponse != null ? Integer.valueOf(softUpdateResultResponse.getResult()) : null;
                    if (softUpdateResultResponse != null) {
                        progress = softUpdateResultResponse.getProgress();
                    }
                    progressView.showUpdateProgress(result, progress);
                    return;
                }
                return;
            }
            case 24: {
                BacklightPresenter presenter = (BacklightPresenter) this.owner;
                Throwable t = (Throwable) obj;
                // Standard error pattern, using the BacklightContract view.
                BaseView baseView = (BacklightContract) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (BacklightContract) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (BacklightContract) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 25: {
                InviteHomePresenter presenter = (InviteHomePresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (HomeManagementView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (HomeManagementView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (HomeManagementView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 26: {
                HomeTabPresenter presenter = (HomeTabPresenter) this.owner;
                Optional optional = (Optional) obj;
                // This branch makes no hideLoading call. The ArrayList inside the Optional is
                // handed to showInvites unchanged.
                ArrayList homes = (ArrayList) optional.get();
                HomeView homeView = (HomeView) presenter.view;
                if (homeView != null) {
                    homeView.showInvites(homes);
                    return;
                }
                return;
            }
            case 27: {
                HomeLoader presenter = (HomeLoader) this.owner;
                Optional optional = (Optional) obj;
                BaseView baseView = (HomeSettingsView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // The device list is stored before it is shown, and only when Business reports a
                // current setting home. With no setting home the list is still shown, but nothing
                // is persisted.
                ArrayList deviceList = (ArrayList) optional.get();
                Home mSettingHome = Business.INSTANCE.getMSettingHome();
                if (mSettingHome != null) {
                    LocalDataStore.saveHome(mSettingHome);
                    String hid = mSettingHome.getHid();
                    // Devices are saved under the setting home's hid, after the home itself has
                    // been saved.
                    LocalDataStore.saveDevices(hid, deviceList);
                }
                HomeSettingsView settingsView = (HomeSettingsView) presenter.view;
                if (settingsView != null) {
                    settingsView.showDevices(deviceList);
                    return;
                }
                return;
            }
            case 28: {
                LanguagePresenter presenter = (LanguagePresenter) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (LanguageView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // Neither kind of error is shown to the user here. ApiException display messages
                // are only logged as errors, and other Throwables go through the usual logging.
                if (t instanceof ApiException) {
                    String tag = presenter.tag;
                    Logger.logError(tag, String.valueOf(((ApiException) t).getDisplayMessage()));
                } else {
                    MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                }
                LanguageView languageView = (LanguageView) presenter.view;
                if (languageView != null) {
                    // hideProgress runs after logging for both error kinds, in addition to the
                    // earlier hideLoading.
                    languageView.hideProgress();
                    return;
                }
                return;
            }
            default: {
                // Any kind without its own case lands here, so the owner must be a
                // MemberRightController and obj a Throwable.
                MemberRightController presenter = (MemberRightController) this.owner;
                Throwable t = (Throwable) obj;
                BaseView baseView = (MemberRightView) presenter.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                if (t instanceof ApiException) {
                    BaseView errorView = (MemberRightView) presenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) t).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(t, Logger.instance, presenter.tag);
                BaseView unknownErrorView = (MemberRightView) presenter.view;
                if (unknownErrorView != null) {
                    unknownErrorView.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
        }
    }

    /**
     * Loops on the subscribing thread and emits DeviceBean objects through the emitter. It never
     * calls onComplete or onError itself, so an exception from receive or parsing leaves the loop
     * by propagating out of subscribe.
     */
    @Override
    public final void subscribe(ObservableEmitter emitter) {
        boolean stopped;
        DeviceNetworkPresenter presenter = (DeviceNetworkPresenter) this.owner;
        do {
            // stopped is checked before each receive and again at the end of each pass, so setting
            // it ends the loop once the current packet has been handled.
            stopped = presenter.stopped;
            if (stopped) {
                return;
            }
            UdpSocketServer udpServer = presenter.udpServer;
            // With no udpServer the pass gets a null packet and just rechecks stopped, so the loop
            // keeps repeating until a server appears or the flag is set.
            DevicePacket packet = udpServer != null ? udpServer.receive() : null;
            if (packet != null) {
                byte[] payload = packet.payload;
                // The first payload byte selects the message type, so the payload must be
                // non-empty; a zero-length payload throws ArrayIndexOutOfBoundsException.
                byte type = payload[0];
                // 17: parse a device from the payload; 19: answer with the server's host and port
                if (type == 17) {
                    DeviceBean device = DeviceBean.Parser.parse(payload);
                    // Address and id come from the packet, not the payload. A payload that parses
                    // to null is dropped without anything being emitted.
                    if (device != null) {
                        device.address = packet.address;
                    }
                    if (device != null) {
                        // The packet id is stored in its decimal string form; for example, id 42
                        // becomes "42".
                        device.id = String.valueOf(packet.id);
                    }
                    if (device != null) {
                        emitter.onNext(device);
                    }
                } else if (type == 19) {
                    // The reply body is the text host:port, encoded as UTF-8.
                    StringBuilder sb = new StringBuilder();
                    Business business = Business.INSTANCE;
                    sb.append(business.getHOST_NAME());
                    sb.append(':');
                    sb.append(business.getHOST_PORT());
                    String string = sb.toString();
                    byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
                    // The reply layout is the type byte 19, one length byte, then the text. For a
                    // 9-character ASCII host name and port 8080, the text is 14 bytes and the
                    // reply is 16 bytes, starting with 19 and 14.
                    byte[] reply = new byte[(bytes.length + 2)];
                    reply[0] = (byte) 19;
                    // The length is narrowed to one byte. Up to 127 it reads as given; 128 to 255
                    // appear negative as a signed Java byte; longer text keeps only the low 8
                    // bits.
                    reply[1] = (byte) bytes.length;
                    int length = bytes.length;
                    // Copies the text after the two header bytes, with the same result as
                    // System.arraycopy(bytes, 0, reply, 2, length).
                    for (int i = 0; i < length; i++) {
                        reply[i + 2] = bytes[i];
                    }
                    CommandSender commandSender = presenter.uspClient;
                    if (commandSender != null) {
                        String address = packet.address;
                        // The reply goes back to the id and address the request came from. With no
                        // uspClient the request is left unanswered.
                        commandSender.send(packet.id, address, reply);
                    }
                }
            }
            // Re-read for the loop condition. A set flag ends subscribe without signalling
            // completion to the emitter.
            stopped = presenter.stopped;
        } while (!stopped);
    }

    /**
     * The ActivityResult is cast but not inspected. Whatever the result code or data, this only
     * calls dismissBleDialog on the owner, which must be the base activity type cast below.
     */
    @Override
    public final void onActivityResult(Object obj) {
        HomGarBaseActivity activity = (HomGarBaseActivity) this.owner;
        ActivityResult result = (ActivityResult) obj;
        activity.dismissBleDialog();
    }

    /**
     * Arguments come owner first, then kind, the reverse of the field order. Both fields are
     * final, so a handler's branch and target are fixed for its lifetime.
     */
    public ErrorHandler(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }
}
