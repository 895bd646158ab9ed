/*
 * Turns RxJava callbacks from many presenters into updates on each presenter's view, with one
 * class whose kind value picks the code that runs. The constructor stores a presenter as target.
 * accept casts target to that presenter's type and casts obj to the payload that branch expects.
 * Most branches are error handlers: they end the loading state, show an ApiException's display
 * message, or log any other throwable under the presenter's tag and show the looked-up
 * unknown-error text. The other branches handle success payloads: a found device stops UDP
 * discovery, and record data, an event list or dictionary data are passed on or stored before the
 * view is told. Each branch reads the presenter's view field again and null-checks it before every
 * call, so a presenter with no view attached only logs or stores.
 */
package app.dispatch2;

import com.google.gson.reflect.TypeToken;


import app.device.AppSettingsPresenter;
import app.device.BacklightPresenter;
import app.device.BleDevicePresenter;
import app.device.BleSyncPresenter;
import app.device.DeviceActionPresenter;
import app.device.DeviceConfigPresenter;
import app.device.HomgarRepo;
import app.device.DeviceSettingPresenter;
import app.device.DeviceSettingsPresenter;
import app.device.ConsoleSettingsPresenter;
import app.device.DeviceBackgroundPresenter;
import app.device.HomeLoader;
import app.device.HomeTabPresenter;
import app.device.LanguagePresenter;
import app.device.BlePlanPresenter;
import app.device.PlanPresenter;
import app.device.RecordDataPresenter;
import app.device.RoomSettingsPresenter;
import app.device.ServicePresenter;
import app.device.SettingsPresenter;
import app.device.SoftUpdatePresenter;
import app.device.UserClientPresenter;
import app.device.SubDevicePresenter;
import app.device.UserAgreementPresenter;
import app.device.mvp.AppSettingsView;
import app.device.mvp.BackgroundPickListener;
import app.device.mvp.BacklightContract;
import app.device.mvp.BleAutoDeviceView;
import app.device.mvp.BleDeviceView;
import app.device.mvp.DeviceActionView;
import app.device.mvp.DeviceConfigView;
import app.device.mvp.DeviceControlView;
import app.device.mvp.DeviceSettingView;
import app.device.mvp.ConsoleSettingsView;
import app.device.mvp.RepoView;
import app.device.mvp.EventView;
import app.device.mvp.HomeSettingsView;
import app.device.mvp.LanguageView;
import app.device.mvp.ParamUpdateView;
import app.device.mvp.RecordDataView;
import app.device.mvp.RoomSettingsView;
import app.device.mvp.ServiceView;
import app.device.mvp.SettingsView;
import app.device.mvp.SoftUpdateView;
import app.device.mvp.SubDeviceControlView;
import app.device.mvp.SubDeviceView;
import app.device.mvp.UpgradeView;
import app.device.mvp.UserAgreementView;
import app.dialog.MiscUtils;
import com.lorrotor.homgar.smartConfig.bean.FoundDevice;
import app.helpers.AppUtils;
import app.text.Logger;
import app.text.SmartWeatherHolder;
import text.StringKey;
import app.text.TextManager;
import app.udp.UdpSocketServer;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import observable.ResultConsumer;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.DictResponse;
import com.lorrotor.homgar.api.http.response.GetRecordDataResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.CurrencyBean;
import com.lorrotor.homgar.bean.EventBean;
import com.lorrotor.homgar.bean.ProductColumn;
import com.lorrotor.homgar.bean.SmartWeatherBean;
import com.lorrotor.homgar.bean.SoilTypeBean;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.presenter.EventPresenter;
import com.lorrotor.homgar.utils.GlobalCurrencyUtils;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object implements two unrelated callback interfaces, and each method runs a body chosen by
 * kind. accept handles 4 to 28, and any other value, including 22, falls to the
 * RoomSettingsPresenter branch. subscribe ignores kind altogether. In every case target must have
 * the type that branch casts it to, or the call fails with ClassCastException.
 */
public final class PresenterConsumer implements Consumer, ResultConsumer, ObservableOnSubscribe {

    // selects which of the merged callback bodies runs
    public final int kind;
    /**
     * Presenter whose view receives the outcome. Its runtime class must match the cast in the
     * branch that kind selects. It is final, so one instance always serves the same presenter.
     */
    public final Object target;

    /**
     * Arguments come in the order target, kind, the reverse of the field declarations. Passing a
     * kind that does not match the target compiles, and fails only at the first callback with a
     * ClassCastException.
     */
    public PresenterConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * subscribe always treats target as a HomeTabPresenter, so any instance used as an
     * ObservableOnSubscribe must be built around one, whatever its kind.
     */
    @Override
    public final void subscribe(ObservableEmitter emitter) {
        HomeTabPresenter homeTabPresenter = (HomeTabPresenter) this.target;
        // Thread.start returns at once, so subscribe returns before DispatchTask runs, and the
        // emitter is driven from the new thread. A new thread is started for each subscription.
        // The 12 is a fixed argument and is not taken from kind.
        new Thread(new DispatchTask(homeTabPresenter, 12, emitter)).start();
    }

    /**
     * The type of obj depends on kind. It is a Throwable for the error handlers, a
     * FoundDevice for 7, a Boolean for 9, an Optional for 13, 20 and 25, and a ResponseBody
     * for 16. IOException is declared for reading the body in 16.
     */
    @Override
    public final void accept(Object obj) throws IOException {
        // Every branch ends in a return on each of its paths, so no case falls through into the
        // next. kind is final, so a given instance always takes the same branch.
        switch (this.kind) {
            case 4: {
                // Loading is hidden before the error is examined, so the loading state ends before
                // any message or upgrade result reaches the view.
                PlanPresenter planPresenter = (PlanPresenter) this.target;
                Throwable error = (Throwable) obj;
                UpgradeView upgradeView = planPresenter.view;
                if (upgradeView != null) {
                    upgradeView.hideLoading();
                }
                if (error instanceof ApiException) {
                    ApiException apiException = (ApiException) error;
                    // Code 1 is treated as a result, not a failure: onUpgrade receives null and no
                    // message is shown. For example, code 1 calls onUpgrade(null), while code 7
                    // shows the exception's display message.
                    if (apiException.getCode() == 1) {
                        UpgradeView upgradeView2 = planPresenter.view;
                        if (upgradeView2 != null) {
                            upgradeView2.onUpgrade(null);
                        }
                    } else {
                        UpgradeView upgradeView3 = planPresenter.view;
                        if (upgradeView3 != null) {
                            upgradeView3.showMessage(apiException.getDisplayMessage());
                        }
                    }
                } else {
                    // A throwable that is not an ApiException has no display text of its own. The
                    // raw error goes to the log under the presenter's tag, and the user sees only
                    // the generic unknown-error string.
                    MiscUtils.logThrowable(error, Logger.instance, planPresenter.tag);
                    UpgradeView upgradeView4 = planPresenter.view;
                    if (upgradeView4 != null) {
                        upgradeView4.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                String errorMessage;
                // Unlike most error branches, this one never calls hideLoading. Both paths only
                // build one message string and pass it to onAddFailed.
                BleDevicePresenter bleDevicePresenter = (BleDevicePresenter) this.target;
                Throwable error = (Throwable) obj;
                if (error instanceof ApiException) {
                    // The ApiException is logged as a fixed prefix plus its display message. That
                    // same display message is then what the view receives.
                    Logger.logError(bleDevicePresenter.tag, AppUtils.newBuilderWith("添加失败： ").append(((ApiException) error).getDisplayMessage()).toString());
                    errorMessage = ((ApiException) error).getDisplayMessage();
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, bleDevicePresenter.tag);
                    errorMessage = TextManager.lookup.getText(StringKey.UNKNOWN_ERROR);
                }
                // The view gets the add-failed callback whichever kind of throwable arrived. Only
                // the text differs: the API's display message, or the generic unknown-error
                // string.
                BleAutoDeviceView bleAutoDeviceView = bleDevicePresenter.view;
                if (bleAutoDeviceView != null) {
                    bleAutoDeviceView.onAddFailed(errorMessage);
                    return;
                }
                return;
            }
            case 6: {
                // This branch only logs and then reports a failed sync. An ApiException is logged
                // through EventMsgFactory.logApiException, and any other throwable through
                // MiscUtils.logThrowable.
                BleSyncPresenter bleSyncPresenter = (BleSyncPresenter) this.target;
                Throwable error = (Throwable) obj;
                if (error instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) error, Logger.instance, bleSyncPresenter.tag);
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, bleSyncPresenter.tag);
                }
                // The view is cast to BleDeviceView before the null check, so a non-null view of
                // another type fails here with ClassCastException.
                BleDeviceView bleDeviceView = (BleDeviceView) bleSyncPresenter.view;
                if (bleDeviceView != null) {
                    bleDeviceView.onSyncFinished(false);
                    return;
                }
                return;
            }
            case 7: {
                // This is the one success branch that tears down state. obj is the device the
                // discovery found, and the presenter's UDP listener is shut down after the view is
                // told.
                DeviceConfigPresenter configPresenter = (DeviceConfigPresenter) this.target;
                FoundDevice device = (FoundDevice) obj;
                DeviceConfigView configView = (DeviceConfigView) configPresenter.view;
                if (configView != null) {
                    // The view hears about the device before the listener is stopped, so it is
                    // notified even if the interrupt or close below throws.
                    configView.onDeviceFound(device);
                }
                // The stopped flag is set before the thread is interrupted and the socket closed.
                configPresenter.stopped = true;
                Thread thread = configPresenter.udpThread;
                if (thread != null) {
                    thread.interrupt();
                }
                UdpSocketServer udpServer = configPresenter.udpServer;
                if (udpServer != null) {
                    Logger.logError(udpServer.tag, "UDPSocketServer is interrupt");
                    udpServer.close();
                }
                // Both fields are cleared after shutdown. A second found-device callback then
                // skips the interrupt and the close, because their null checks fail.
                configPresenter.udpThread = null;
                configPresenter.udpServer = null;
                return;
            }
            case 8: {
                // Action failures never show a message here. The error is only logged, and the
                // view is told that the action finished without success.
                DeviceActionPresenter actionPresenter = (DeviceActionPresenter) this.target;
                Throwable error = (Throwable) obj;
                DeviceActionView actionView = (DeviceActionView) actionPresenter.view;
                if (actionView != null) {
                    actionView.hideLoading();
                }
                // Both arms make the same logThrowable call, so an ApiException's display message
                // is not shown. The user-visible result is only hideLoading followed by
                // onActionFinished(false).
                if (error instanceof ApiException) {
                    MiscUtils.logThrowable(error, Logger.instance, actionPresenter.tag);
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, actionPresenter.tag);
                }
                DeviceActionView actionView2 = (DeviceActionView) actionPresenter.view;
                if (actionView2 != null) {
                    actionView2.onActionFinished(false);
                    return;
                }
                return;
            }
            case 9: {
                HomgarRepo statusPresenter = (HomgarRepo) this.target;
                // The Boolean value is not read: the upgrade file is stored, so the upgrade starts.
                Boolean result = (Boolean) obj;
                RepoView statusView = statusPresenter.view;
                if (statusView != null) {
                    // startUpgrade is the only effect of this branch. With no view attached, this
                    // callback does nothing.
                    statusView.startUpgrade();
                    return;
                }
                return;
            }
            case 10: {
                // Same shape as the plan branch but without its code check: every ApiException
                // shows its display message, whatever its code.
                BlePlanPresenter paramUpdatePresenter = (BlePlanPresenter) this.target;
                Throwable error = (Throwable) obj;
                ParamUpdateView paramUpdateView = paramUpdatePresenter.view;
                if (paramUpdateView != null) {
                    paramUpdateView.hideLoading();
                }
                if (error instanceof ApiException) {
                    ParamUpdateView paramUpdateView2 = paramUpdatePresenter.view;
                    if (paramUpdateView2 != null) {
                        paramUpdateView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // Only throwables that are not an ApiException reach this log line. API errors
                // return above after showing their own message, without being logged.
                MiscUtils.logThrowable(error, Logger.instance, paramUpdatePresenter.tag);
                ParamUpdateView paramUpdateView3 = paramUpdatePresenter.view;
                if (paramUpdateView3 != null) {
                    paramUpdateView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 11: {
                // Standard error shape for device settings: hide loading, then show either the
                // API's display message or the logged generic error.
                DeviceSettingPresenter deviceSettingPresenter = (DeviceSettingPresenter) this.target;
                Throwable error = (Throwable) obj;
                DeviceSettingView deviceSettingView = deviceSettingPresenter.view;
                if (deviceSettingView != null) {
                    deviceSettingView.hideLoading();
                }
                if (error instanceof ApiException) {
                    DeviceSettingView deviceSettingView2 = deviceSettingPresenter.view;
                    if (deviceSettingView2 != null) {
                        deviceSettingView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, deviceSettingPresenter.tag);
                DeviceSettingView deviceSettingView3 = deviceSettingPresenter.view;
                if (deviceSettingView3 != null) {
                    deviceSettingView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 12: {
                // Sub-device errors use the same three steps: hide loading, show the API message,
                // or log and show the unknown-error text.
                SubDevicePresenter subDevicePresenter = (SubDevicePresenter) this.target;
                Throwable error = (Throwable) obj;
                SubDeviceView subDeviceView = subDevicePresenter.view;
                if (subDeviceView != null) {
                    subDeviceView.hideLoading();
                }
                if (error instanceof ApiException) {
                    SubDeviceView subDeviceView2 = subDevicePresenter.view;
                    if (subDeviceView2 != null) {
                        subDeviceView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, subDevicePresenter.tag);
                SubDeviceView subDeviceView3 = subDevicePresenter.view;
                if (subDeviceView3 != null) {
                    subDeviceView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 13: {
                // optional.get() is cast to a raw ArrayList of EventBean. If it yields null,
                // size() throws NullPointerException before anything reaches the view.
                EventPresenter eventPresenter = (EventPresenter) this.target;
                Optional optional = (Optional) obj;
                ArrayList<EventBean> arrayList = (ArrayList) optional.get();
                // Only a result with exactly one event is logged, with that event's timestamp.
                // Empty lists and lists of several events skip the log.
                if (arrayList.size() == 1) {
                    Logger.logError(eventPresenter.tag, AppUtils.newBuilderWith("eventBean: ").append(arrayList.get(0).getTimestamp()).toString());
                }
                EventView eventView = eventPresenter.view;
                if (eventView != null) {
                    // mergeEvents is called inside the null check. With no view attached the list
                    // is dropped without being merged.
                    eventView.showEvents(eventPresenter.mergeEvents(arrayList));
                    return;
                }
                return;
            }
            case 14: {
                // UserClientPresenter also serves kind 18. Here its view is cast to
                // DeviceControlView, so this kind must be used only when the presenter drives a
                // device control screen.
                UserClientPresenter controlPresenter = (UserClientPresenter) this.target;
                Throwable error = (Throwable) obj;
                DeviceControlView controlView = (DeviceControlView) controlPresenter.view;
                if (controlView != null) {
                    controlView.hideLoading();
                }
                if (error instanceof ApiException) {
                    ApiException apiException2 = (ApiException) error;
                    // The API code decides the reaction. For example, code 1 posts UPDATE_HOME,
                    // code 2 or 4 posts UPDATE_STATUS, code 3 does nothing, and code 5 shows the
                    // display message.
                    if (apiException2.getCode() == 1) {
                        // Refreshes go out as an event message addressed to "HomeFragment", not to
                        // this presenter's view. That view gets only the earlier hideLoading.
                        EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                    } else if (apiException2.getCode() == 2 || apiException2.getCode() == 4) {
                        EventMsg msg2 = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg2, Action.UPDATE_STATUS, msg2);
                    } else if (apiException2.getCode() != 3) {
                        DeviceControlView controlView2 = (DeviceControlView) controlPresenter.view;
                        if (controlView2 != null) {
                            controlView2.showMessage(apiException2.getDisplayMessage());
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Errors that are not ApiException are logged under the presenter's tag. The
                    // control view then shows the localized unknown-error text.
                    MiscUtils.logThrowable(error, Logger.instance, controlPresenter.tag);
                    DeviceControlView controlView3 = (DeviceControlView) controlPresenter.view;
                    if (controlView3 != null) {
                        controlView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        return;
                    }
                    return;
                }
                return;
            }
            case 15: {
                // The view is cast to SettingsView before each null check. The branch otherwise
                // follows the common pattern of hiding loading and then showing a message.
                SettingsPresenter settingsPresenter = (SettingsPresenter) this.target;
                Throwable error = (Throwable) obj;
                SettingsView settingsView = (SettingsView) settingsPresenter.view;
                if (settingsView != null) {
                    settingsView.hideLoading();
                }
                if (error instanceof ApiException) {
                    SettingsView settingsView2 = (SettingsView) settingsPresenter.view;
                    if (settingsView2 != null) {
                        settingsView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, settingsPresenter.tag);
                SettingsView settingsView3 = (SettingsView) settingsPresenter.view;
                if (settingsView3 != null) {
                    settingsView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 16: {
                // Success branch for record data. The body is parsed by hand with org.json and
                // Gson, not by a typed converter.
                RecordDataPresenter recordDataPresenter = (RecordDataPresenter) this.target;
                ResponseBody body = (ResponseBody) obj;
                // ResponseBody.string reads the whole body into memory and consumes it, so the
                // body cannot be read again. A read failure surfaces as the IOException that
                // accept declares.
                String string3 = body.string();
                // An empty body returns silently, with no view update and no error message.
                if (string3.length() > 0) {
                    try {
                        JSONObject jSONObject = new JSONObject(string3);
                        // result, list and list[0] are all read before result is checked. A
                        // missing key or an empty list therefore throws JSONException and ends in
                        // the catch below, even when result is non-zero.
                        int result = jSONObject.getInt("result");
                        JSONArray jSONArray = jSONObject.getJSONArray("list");
                        String firstRecord = jSONArray.get(0).toString();
                        if (result == 0) {
                            // Only the first record in the list is converted. Any later records
                            // are ignored.
                            GetRecordDataResponse getRecordDataResponse = (GetRecordDataResponse) new Gson().fromJson(firstRecord,
                                    new TypeToken<GetRecordDataResponse>() { }.getType());
                            if (getRecordDataResponse != null) {
                                String f14 = getRecordDataResponse.getF14();
                                // A value of "-1" is shown as "0", and any other value is shown as
                                // it is. For example, "-1" shows "0" and "12" shows "12". A null
                                // value also passes through unchanged, because "-1".equals(null)
                                // is false.
                                if ("-1".equals(f14)) {
                                    RecordDataView recordDataView = recordDataPresenter.view;
                                    if (recordDataView != null) {
                                        recordDataView.showRecordValue("0");
                                        return;
                                    }
                                    return;
                                }
                                RecordDataView recordDataView2 = recordDataPresenter.view;
                                if (recordDataView2 != null) {
                                    recordDataView2.showRecordValue(f14);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            }
            case 17: {
                // Service errors follow the common pattern: loading is hidden, then either the API
                // message or the unknown-error text is shown.
                ServicePresenter servicePresenter = (ServicePresenter) this.target;
                Throwable error = (Throwable) obj;
                ServiceView serviceView = servicePresenter.view;
                if (serviceView != null) {
                    serviceView.hideLoading();
                }
                if (error instanceof ApiException) {
                    ServiceView serviceView2 = servicePresenter.view;
                    if (serviceView2 != null) {
                        serviceView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, servicePresenter.tag);
                ServiceView serviceView3 = servicePresenter.view;
                if (serviceView3 != null) {
                    serviceView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 18: {
                // Mirror of kind 14, using the same codes and events. The difference is that the
                // presenter's view is cast to SubDeviceControlView, so the target must drive a
                // sub-device control screen.
                UserClientPresenter subControlPresenter = (UserClientPresenter) this.target;
                Throwable error = (Throwable) obj;
                SubDeviceControlView subControlView = (SubDeviceControlView) subControlPresenter.view;
                if (subControlView != null) {
                    subControlView.hideLoading();
                }
                if (error instanceof ApiException) {
                    ApiException apiException3 = (ApiException) error;
                    // Code 1 posts UPDATE_HOME and code 2 or 4 posts UPDATE_STATUS, both to
                    // "HomeFragment". Code 3 returns with no effect, and any other code shows the
                    // display message.
                    if (apiException3.getCode() == 1) {
                        EventMsg msg3 = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg3, Action.UPDATE_HOME, msg3);
                    } else if (apiException3.getCode() == 2 || apiException3.getCode() == 4) {
                        EventMsg msg4 = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg4, Action.UPDATE_STATUS, msg4);
                    } else if (apiException3.getCode() != 3) {
                        SubDeviceControlView subControlView2 = (SubDeviceControlView) subControlPresenter.view;
                        if (subControlView2 != null) {
                            subControlView2.showMessage(apiException3.getDisplayMessage());
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Errors that are not ApiException are logged, and the sub-device control view
                    // shows the generic unknown-error string.
                    MiscUtils.logThrowable(error, Logger.instance, subControlPresenter.tag);
                    SubDeviceControlView subControlView3 = (SubDeviceControlView) subControlPresenter.view;
                    if (subControlView3 != null) {
                        subControlView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        return;
                    }
                    return;
                }
                return;
            }
            case 19: {
                // Console settings errors: loading is hidden first, then the message comes from
                // the API exception or from the text lookup.
                ConsoleSettingsPresenter deviceSettingsPresenter2 = (ConsoleSettingsPresenter) this.target;
                Throwable error = (Throwable) obj;
                ConsoleSettingsView consoleSettingsView = deviceSettingsPresenter2.view;
                if (consoleSettingsView != null) {
                    consoleSettingsView.hideLoading();
                }
                if (error instanceof ApiException) {
                    ConsoleSettingsView consoleSettingsView2 = deviceSettingsPresenter2.view;
                    if (consoleSettingsView2 != null) {
                        consoleSettingsView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, deviceSettingsPresenter2.tag);
                ConsoleSettingsView consoleSettingsView3 = deviceSettingsPresenter2.view;
                if (consoleSettingsView3 != null) {
                    consoleSettingsView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 20: {
                // The Optional payload is cast but never read. Any value delivered here counts as
                // success.
                SoftUpdatePresenter softUpdatePresenter = (SoftUpdatePresenter) this.target;
                Optional optional2 = (Optional) obj;
                SoftUpdateView softUpdateView = softUpdatePresenter.view;
                if (softUpdateView != null) {
                    softUpdateView.hideLoading();
                }
                // hideLoading runs before onSuccess, and the view field is read again for each
                // call.
                SoftUpdateView softUpdateView2 = softUpdatePresenter.view;
                if (softUpdateView2 != null) {
                    softUpdateView2.onSuccess();
                    return;
                }
                return;
            }
            case 21: {
                // Backlight errors use the common hide, then show-message pattern, with the
                // generic text for errors that are not ApiException.
                BacklightPresenter backlightPresenter = (BacklightPresenter) this.target;
                Throwable error = (Throwable) obj;
                BacklightContract backlightContract = backlightPresenter.view;
                if (backlightContract != null) {
                    backlightContract.hideLoading();
                }
                if (error instanceof ApiException) {
                    BacklightContract backlightContract2 = backlightPresenter.view;
                    if (backlightContract2 != null) {
                        backlightContract2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, backlightPresenter.tag);
                BacklightContract backlightContract3 = backlightPresenter.view;
                if (backlightContract3 != null) {
                    backlightContract3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 23: {
                // Home settings errors follow the same steps as the other settings branches.
                HomeLoader homeLoader = (HomeLoader) this.target;
                Throwable error = (Throwable) obj;
                HomeSettingsView homeSettingsView = homeLoader.view;
                if (homeSettingsView != null) {
                    homeSettingsView.hideLoading();
                }
                if (error instanceof ApiException) {
                    HomeSettingsView homeSettingsView2 = homeLoader.view;
                    if (homeSettingsView2 != null) {
                        homeSettingsView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, homeLoader.tag);
                HomeSettingsView homeSettingsView3 = homeLoader.view;
                if (homeSettingsView3 != null) {
                    homeSettingsView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 24: {
                // Like kind 5, this branch never hides loading. It only shows a message.
                LanguagePresenter languagePresenter = (LanguagePresenter) this.target;
                Throwable error = (Throwable) obj;
                if (error instanceof ApiException) {
                    LanguageView languageView = languagePresenter.view;
                    if (languageView != null) {
                        languageView.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, languagePresenter.tag);
                LanguageView languageView2 = languagePresenter.view;
                if (languageView2 != null) {
                    languageView2.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 25: {
                // Dictionary success branch. The four lists in the response are stored first, and
                // the view is told at the end.
                AppSettingsPresenter appSettingsPresenter = (AppSettingsPresenter) this.target;
                Optional optional3 = (Optional) obj;
                // The Optional's value is cast to DictResponse. If get() yields null, the first
                // getter call throws NullPointerException and nothing is stored.
                DictResponse dictResponse = (DictResponse) optional3.get();
                ArrayList<CurrencyBean> currencyList = dictResponse.getCurrency();
                // Each list is serialized with the Gson instance of its own holder class and
                // stored under that holder's first property key. The same steps repeat for soil
                // types and smart weather.
                String json = GlobalCurrencyUtils.gson.toJson(currencyList);
                GlobalCurrencyUtils.currencyPreference.setValue(GlobalCurrencyUtils.properties[0], json);
                ArrayList<SoilTypeBean> soilTypeList = dictResponse.getSoilType();
                String json2 = GlobalSoilTypeUtils.gson.toJson(soilTypeList);
                GlobalSoilTypeUtils.soilTypePreference.setValue(GlobalSoilTypeUtils.properties[0], json2);
                ArrayList<SmartWeatherBean> smartWeatherList = dictResponse.getSmartWeather();
                String json3 = SmartWeatherHolder.gson.toJson(smartWeatherList);
                SmartWeatherHolder.smartWeatherPref.setValue(SmartWeatherHolder.properties[0], json3);
                ArrayList<ProductColumn> productColumnList = dictResponse.getProductColumn();
                // Product columns are saved through saveProductColumns rather than through a
                // direct setValue call.
                GlobalModelUtils.Companion.saveProductColumns(productColumnList);
                // onDictLoaded is called only after all four store calls have returned.
                AppSettingsView appSettingsView = appSettingsPresenter.view;
                if (appSettingsView != null) {
                    appSettingsView.onDictLoaded();
                    return;
                }
                return;
            }
            case 26: {
                // Background-picker errors: hide loading, then show the API display message or log
                // and show the unknown-error text.
                DeviceBackgroundPresenter deviceBackgroundPresenter = (DeviceBackgroundPresenter) this.target;
                Throwable error = (Throwable) obj;
                BackgroundPickListener backgroundPickListener = deviceBackgroundPresenter.view;
                if (backgroundPickListener != null) {
                    backgroundPickListener.hideLoading();
                }
                if (error instanceof ApiException) {
                    BackgroundPickListener backgroundPickListener2 = deviceBackgroundPresenter.view;
                    if (backgroundPickListener2 != null) {
                        backgroundPickListener2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, deviceBackgroundPresenter.tag);
                BackgroundPickListener backgroundPickListener3 = deviceBackgroundPresenter.view;
                if (backgroundPickListener3 != null) {
                    backgroundPickListener3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 27: {
                // Uses the same ParamUpdateView type as kind 10 but a different presenter class.
                // The cast only matches a DeviceSettingsPresenter target.
                DeviceSettingsPresenter deviceSettingsPresenter = (DeviceSettingsPresenter) this.target;
                Throwable error = (Throwable) obj;
                ParamUpdateView paramUpdateView3 = deviceSettingsPresenter.view;
                if (paramUpdateView3 != null) {
                    paramUpdateView3.hideLoading();
                }
                if (error instanceof ApiException) {
                    ParamUpdateView paramUpdateView4 = deviceSettingsPresenter.view;
                    if (paramUpdateView4 != null) {
                        paramUpdateView4.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, deviceSettingsPresenter.tag);
                ParamUpdateView paramUpdateView5 = deviceSettingsPresenter.view;
                if (paramUpdateView5 != null) {
                    paramUpdateView5.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            case 28: {
                // The view is cast to UserAgreementView on each read. The branch then takes the
                // usual error path.
                UserAgreementPresenter userAgreementPresenter = (UserAgreementPresenter) this.target;
                Throwable error = (Throwable) obj;
                UserAgreementView userAgreementView = (UserAgreementView) userAgreementPresenter.view;
                if (userAgreementView != null) {
                    userAgreementView.hideLoading();
                }
                if (error instanceof ApiException) {
                    UserAgreementView userAgreementView2 = (UserAgreementView) userAgreementPresenter.view;
                    if (userAgreementView2 != null) {
                        userAgreementView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(error, Logger.instance, userAgreementPresenter.tag);
                UserAgreementView userAgreementView3 = (UserAgreementView) userAgreementPresenter.view;
                if (userAgreementView3 != null) {
                    userAgreementView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
            default: {
                // Handles every kind that no case above names. So a mistyped kind arrives here,
                // and it works only if target really is a RoomSettingsPresenter and obj a
                // Throwable.
                RoomSettingsPresenter roomSettingsPresenter = (RoomSettingsPresenter) this.target;
                Throwable error = (Throwable) obj;
                RoomSettingsView roomSettingsView = roomSettingsPresenter.view;
                if (roomSettingsView != null) {
                    roomSettingsView.hideLoading();
                }
                if (error instanceof ApiException) {
                    RoomSettingsView roomSettingsView2 = roomSettingsPresenter.view;
                    if (roomSettingsView2 != null) {
                        roomSettingsView2.showMessage(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // Only errors that are not ApiException are logged before the generic message is
                // shown. API errors return earlier after showing their own display text.
                MiscUtils.logThrowable(error, Logger.instance, roomSettingsPresenter.tag);
                RoomSettingsView roomSettingsView3 = roomSettingsPresenter.view;
                if (roomSettingsView3 != null) {
                    roomSettingsView3.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            }
        }
    }
}
