/*
 * Routes the results of asynchronous requests back to presenters, and also acts as an Observable
 * source. Each instance holds an integer kind and a target object. accept treats the incoming
 * value either as a success payload (a List or an Optional) or as a Throwable. It casts target to
 * the presenter type that kind implies and pushes the outcome into that presenter's view.
 * subscribe either emits a prepared Optional once, or runs a blocking loop that reads UDP packets
 * for a device-configuration presenter and emits each device reply that parses and passes its
 * checksum.
 */
package app.dispatch2;



import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.presenter.EventPresenter;

import kotlin.text.Charsets;
import app.device.ChangeBindPresenter;
import app.device.CountryPresenter;
import app.device.DeviceActionPresenter;
import app.device.DeviceConfigPresenter;
import app.device.DeviceModePresenter;
import app.device.DeviceNetworkPresenter;
import app.device.DeviceSettingsPresenter;
import app.device.EventListPresenter;
import app.device.HomeClientPresenter;
import app.device.LogUploadPresenter;
import app.device.HomgarRepo;
import app.device.RoomCreatePresenter;
import app.device.ServicePresenter;
import app.device.SoftUpdatePresenter2;
import app.device.SubDeviceParamPresenter;
import app.device.AddSubDevicePresenter;
import app.device.ControllerSettingsPresenter;
import app.device.VerifyCodePresenter;
import app.device.mvp.BindVerifyCodeView;
import app.device.mvp.ClientView;
import app.device.mvp.ControllerSettingsView;
import app.device.mvp.CountryView;
import app.device.mvp.DeviceModeView;
import app.device.mvp.DeviceSettingsView;
import app.device.mvp.EventListView;
import app.device.mvp.EventView;
import mvp.ControllerInfoView;
import app.device.mvp.LoadingView;
import app.device.mvp.LogUploadView;
import app.device.mvp.RepoView;
import app.device.mvp.RoomCreateView;
import app.device.mvp.ServiceView;
import app.device.mvp.SettingsView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.SubDeviceView;
import app.dialog.MiscUtils;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import app.helpers.AppUtils;
import com.lorrotor.homgar.smartConfig.bean.FoundDevice;
import app.packet.DevicePacket;
import observable.ResultConsumer;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.udp.UdpSocketServer;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

// One callback object shared by many owners; kind selects the owner type of target and the handler that runs.
public final class RequestResultCallback implements ResultConsumer, ObservableOnSubscribe {

    /**
     * Selects the branch in both methods. In accept, kinds 11, 12 and 14 through 28 have their own
     * branches, and every other value falls to the DeviceSettingsPresenter handler. In subscribe
     * only 10 is special, and every other value runs the UDP loop. Because each branch casts
     * target without checking, kind must be paired with a target of the matching type when the
     * object is built.
     */
    public final int kind;
    /**
     * The owner that each branch reads and updates. It is a presenter for every accept branch and
     * for the UDP loop, and the Optional to emit for kind 10. Its runtime type has to agree with
     * kind, or the cast at the top of the branch fails.
     */
    public final Object target;

    /**
     * Called once per delivered value. Kinds 20, 24, 22, 15 and 18 receive a success payload;
     * every other branch receives a Throwable. Each branch reads presenter.view again before every
     * use and skips that use when it is null, so a screen that has gone away just drops the update
     * instead of failing.
     */
    @Override
    public final void accept(Object value) throws ParseException {
        switch (kind) {
            case 20:
                CountryPresenter presenter = (CountryPresenter) target;
                // The country list is handed to the view unchanged, with no loading indicator to
                // clear on this path.
                List countries = (List) value;
                CountryView view = presenter.view;
                if (view != null) {
                    view.onCountries(countries);
                    break;
                }
                break;
            case 24:
                EventPresenter presenter5 = (EventPresenter) target;
                Optional optional5 = (Optional) value;
                // The Optional is unwrapped and its content cast to ArrayList. The presenter's
                // mergeEvents builds the list actually shown from these new events.
                ArrayList events = (ArrayList) optional5.get();
                EventView view5 = presenter5.view;
                if (view5 != null) {
                    view5.showEvents(presenter5.mergeEvents(events));
                    break;
                }
                break;
            case 19:
                ControllerSettingsPresenter presenter7 = (ControllerSettingsPresenter) target;
                // Shared failure pattern, repeated by most branches below. The loading indicator
                // is hidden first, so it is cleared whichever message follows. An ApiException
                // shows its own display message. Any other throwable is logged under the
                // presenter's tag and replaced by the localized unknown-error text. The inner
                // break leaves the switch once a message is shown; the outer break covers a null
                // view.
                Throwable throwable = (Throwable) value;
                ControllerSettingsView view8 = presenter7.view;
                if (view8 != null) {
                    view8.hideLoading();
                }
                if (throwable instanceof ApiException) {
                    ControllerSettingsView view9 = presenter7.view;
                    if (view9 != null) {
                        view9.showMessage(((ApiException) throwable).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter7.tag);
                    ControllerSettingsView view10 = presenter7.view;
                    if (view10 != null) {
                        view10.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 22:
                EventListPresenter presenter8 = (EventListPresenter) target;
                Optional optional8 = (Optional) value;
                // The fetched events go through the presenter's removeDuplicateEvents before
                // display, so a list with repeated entries reaches the view already filtered.
                ArrayList eventList = (ArrayList) optional8.get();
                EventListView listView = presenter8.view;
                if (listView != null) {
                    listView.showEvents(presenter8.removeDuplicateEvents(eventList));
                    break;
                }
                break;
            case 15:
                VerifyCodePresenter presenter11 = (VerifyCodePresenter) target;
                // The Optional's content is never read; receiving any value is what triggers the
                // two view calls below.
                Optional optional11 = (Optional) value;
                // Any value counts as success (an e-mail code was sent; the response carries no
                // message), so the loading indicator is hidden and the screen restarts its countdown.
                BindVerifyCodeView view20 = presenter11.view;
                if (view20 != null) {
                    view20.hideLoading();
                }
                BindVerifyCodeView view21 = presenter11.view;
                if (view21 != null) {
                    view21.onCodeSent("");
                }
                break;
            case 17:
                ChangeBindPresenter presenter13 = (ChangeBindPresenter) target;
                Throwable throwable4 = (Throwable) value;
                // The presenter's view field is cast to ClientView before every use. Apart from
                // that, the failure handling is the shared hide-then-message pattern.
                ClientView view25 = (ClientView) presenter13.view;
                if (view25 != null) {
                    view25.hideLoading();
                }
                if (throwable4 instanceof ApiException) {
                    ClientView view26 = (ClientView) presenter13.view;
                    if (view26 != null) {
                        view26.showMessage(((ApiException) throwable4).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable4, Logger.instance, presenter13.tag);
                    ClientView view27 = (ClientView) presenter13.view;
                    if (view27 != null) {
                        view27.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 18:
                HomeClientPresenter presenter14 = (HomeClientPresenter) target;
                Optional optional14 = (Optional) value;
                // On success the loading indicator is hidden first, then the view records the sync
                // time. Both calls are skipped independently when the view is null.
                ControllerInfoView view28 = presenter14.view;
                if (view28 != null) {
                    view28.hideLoading();
                }
                ControllerInfoView view29 = presenter14.view;
                if (view29 != null) {
                    view29.recordSyncTime();
                    break;
                }
                break;
            case 25:
                SoftUpdatePresenter2 presenter16 = (SoftUpdatePresenter2) target;
                // Firmware-update failures follow the shared pattern against a plain LoadingView.
                Throwable throwable6 = (Throwable) value;
                LoadingView view33 = presenter16.view;
                if (view33 != null) {
                    view33.hideLoading();
                }
                if (throwable6 instanceof ApiException) {
                    LoadingView view34 = presenter16.view;
                    if (view34 != null) {
                        view34.showMessage(((ApiException) throwable6).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable6, Logger.instance, presenter16.tag);
                    LoadingView view35 = presenter16.view;
                    if (view35 != null) {
                        view35.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 14:
                DeviceNetworkPresenter presenter18 = (DeviceNetworkPresenter) target;
                // Only a fixed error line is logged under the presenter's tag. The throwable
                // itself is neither logged nor shown, and no view is touched, so no loading state
                // is cleared here.
                Throwable throwable8 = (Throwable) value;
                String str4 = presenter18.tag;
                Logger.logError(str4, "startSmartConfig error");
                break;
            case 11:
                LogUploadPresenter presenter21 = (LogUploadPresenter) target;
                Throwable throwable11 = (Throwable) value;
                // Same shared pattern. Here the unknown-error path has no inner break and falls
                // through to the case's own break, which ends the switch just the same.
                LogUploadView view36 = presenter21.view;
                if (view36 != null) {
                    view36.hideLoading();
                }
                if (throwable11 instanceof ApiException) {
                    LogUploadView view37 = presenter21.view;
                    if (view37 != null) {
                        view37.showMessage(((ApiException) throwable11).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable11, Logger.instance, presenter21.tag);
                    LogUploadView view38 = presenter21.view;
                    if (view38 != null) {
                        view38.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                break;
            case 28:
                DeviceModePresenter presenter22 = (DeviceModePresenter) target;
                Throwable throwable12 = (Throwable) value;
                DeviceModeView view39 = presenter22.view;
                if (view39 != null) {
                    view39.hideLoading();
                }
                // For an ApiException the code chooses the reaction instead of always showing
                // text. Code 1 posts an UPDATE_HOME event addressed to "HomeFragment". Codes 2 and
                // 4 post UPDATE_STATUS to the same place. Code 3 shows nothing. Any other code
                // shows the server's display message. For example, code 4 refreshes status
                // silently, while code 7 puts its message on screen.
                if (throwable12 instanceof ApiException) {
                    int errorCode = ((ApiException) throwable12).getCode();
                    if (errorCode == 1) {
                        // The event is built with UtilityHelper.createEventMsg for "HomeFragment",
                        // then setActionAndPost attaches the action and posts it. No message is
                        // shown to the user on this path.
                        EventMsg msg30 = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg30, Action.UPDATE_HOME, msg30);
                        break;
                    } else if (errorCode == 2 || errorCode == 4) {
                        EventMsg msg31 = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg31, Action.UPDATE_STATUS, msg31);
                        break;
                    } else if (errorCode != 3) {
                        DeviceModeView view40 = presenter22.view;
                        if (view40 != null) {
                            view40.showMessage(((ApiException) throwable12).getDisplayMessage());
                            break;
                        }
                    }
                } else {
                    // A non-API failure is logged with the presenter's tag and shown as the
                    // generic unknown-error text.
                    MiscUtils.logThrowable(throwable12, Logger.instance, presenter22.tag);
                    DeviceModeView view41 = presenter22.view;
                    if (view41 != null) {
                        view41.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 27:
                DeviceActionPresenter presenter23 = (DeviceActionPresenter) target;
                Throwable throwable13 = (Throwable) value;
                // Device-action failures use the shared pattern against a SettingsView.
                SettingsView view42 = presenter23.view;
                if (view42 != null) {
                    view42.hideLoading();
                }
                if (throwable13 instanceof ApiException) {
                    SettingsView view43 = presenter23.view;
                    if (view43 != null) {
                        view43.showMessage(((ApiException) throwable13).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable13, Logger.instance, presenter23.tag);
                    SettingsView view44 = presenter23.view;
                    if (view44 != null) {
                        view44.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 21:
                RoomCreatePresenter presenter28 = (RoomCreatePresenter) target;
                Throwable throwable18 = (Throwable) value;
                // Room-creation failures use the shared pattern against a RoomCreateView.
                RoomCreateView view57 = presenter28.view;
                if (view57 != null) {
                    view57.hideLoading();
                }
                if (throwable18 instanceof ApiException) {
                    RoomCreateView view58 = presenter28.view;
                    if (view58 != null) {
                        view58.showMessage(((ApiException) throwable18).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable18, Logger.instance, presenter28.tag);
                    RoomCreateView view59 = presenter28.view;
                    if (view59 != null) {
                        view59.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 12:
                AddSubDevicePresenter presenter29 = (AddSubDevicePresenter) target;
                Throwable throwable19 = (Throwable) value;
                // The view is cast to SubDeviceView on each read, because the presenter exposes it
                // under a broader type.
                SubDeviceView view60 = (SubDeviceView) presenter29.view;
                if (view60 != null) {
                    view60.hideLoading();
                }
                if (throwable19 instanceof ApiException) {
                    // ApiException codes map to fixed localized texts. Code 1 shows gateway busy,
                    // code 2 shows the sub-device limit hint, code 3 shows unsupported device, and
                    // code 4 shows the unknown-error text. Any other code shows the server's
                    // display message. For example, code 2 never shows the server's own wording.
                    int code = ((ApiException) throwable19).getCode();
                    if (code != 1) {
                        if (code == 2) {
                            SubDeviceView view61 = (SubDeviceView) presenter29.view;
                            if (view61 != null) {
                                view61.showMessage(TextManager.lookup.getText(StringKey.SUB_DEVICE_SIZE_MAX_HINT));
                                break;
                            }
                        } else if (code == 3) {
                            SubDeviceView view62 = (SubDeviceView) presenter29.view;
                            if (view62 != null) {
                                view62.showMessage(TextManager.lookup.getText(StringKey.SUB_DEVICE_UNSUPPORTED_DEVICE));
                                break;
                            }
                        } else if (code != 4) {
                            SubDeviceView view63 = (SubDeviceView) presenter29.view;
                            if (view63 != null) {
                                view63.showMessage(((ApiException) throwable19).getDisplayMessage());
                                break;
                            }
                        } else {
                            SubDeviceView view64 = (SubDeviceView) presenter29.view;
                            if (view64 != null) {
                                view64.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                                break;
                            }
                        }
                    } else {
                        SubDeviceView view65 = (SubDeviceView) presenter29.view;
                        if (view65 != null) {
                            view65.showMessage(TextManager.lookup.getText(StringKey.GATEWAY_BUSY));
                            break;
                        }
                    }
                } else {
                    MiscUtils.logThrowable(throwable19, Logger.instance, presenter29.tag);
                    SubDeviceView view66 = (SubDeviceView) presenter29.view;
                    if (view66 != null) {
                        view66.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 26:
                SubDeviceParamPresenter presenter31 = (SubDeviceParamPresenter) target;
                Throwable throwable21 = (Throwable) value;
                // Sub-device parameter failures use the shared pattern.
                SubDeviceParamView view72 = presenter31.view;
                if (view72 != null) {
                    view72.hideLoading();
                }
                if (throwable21 instanceof ApiException) {
                    SubDeviceParamView view73 = presenter31.view;
                    if (view73 != null) {
                        view73.showMessage(((ApiException) throwable21).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable21, Logger.instance, presenter31.tag);
                    SubDeviceParamView view74 = presenter31.view;
                    if (view74 != null) {
                        view74.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 16:
                HomgarRepo repoPresenter = (HomgarRepo) target;
                Throwable throwable24 = (Throwable) value;
                // Repository failures use the shared pattern against a RepoView.
                RepoView view83 = repoPresenter.view;
                if (view83 != null) {
                    view83.hideLoading();
                }
                if (throwable24 instanceof ApiException) {
                    RepoView view84 = repoPresenter.view;
                    if (view84 != null) {
                        view84.showMessage(((ApiException) throwable24).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable24, Logger.instance, repoPresenter.tag);
                    RepoView view85 = repoPresenter.view;
                    if (view85 != null) {
                        view85.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            case 23:
                ServicePresenter presenter35 = (ServicePresenter) target;
                Throwable throwable25 = (Throwable) value;
                // Service-request failures use the shared pattern against a ServiceView.
                ServiceView view86 = presenter35.view;
                if (view86 != null) {
                    view86.hideLoading();
                }
                if (throwable25 instanceof ApiException) {
                    ServiceView view87 = presenter35.view;
                    if (view87 != null) {
                        view87.showMessage(((ApiException) throwable25).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable25, Logger.instance, presenter35.tag);
                    ServiceView view88 = presenter35.view;
                    if (view88 != null) {
                        view88.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
            default:
                // Reached by any kind without its own case, such as 13 or 29. The value is cast to
                // Throwable, so such a kind must only be used for failures of a
                // DeviceSettingsPresenter.
                DeviceSettingsPresenter presenter24 = (DeviceSettingsPresenter) target;
                Throwable throwable14 = (Throwable) value;
                DeviceSettingsView view45 = (DeviceSettingsView) presenter24.view;
                if (view45 != null) {
                    view45.hideLoading();
                }
                if (throwable14 instanceof ApiException) {
                    DeviceSettingsView view46 = (DeviceSettingsView) presenter24.view;
                    if (view46 != null) {
                        view46.showMessage(((ApiException) throwable14).getDisplayMessage());
                        break;
                    }
                } else {
                    MiscUtils.logThrowable(throwable14, Logger.instance, presenter24.tag);
                    DeviceSettingsView view47 = (DeviceSettingsView) presenter24.view;
                    if (view47 != null) {
                        view47.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) {
        // Runs when an observer subscribes. Kind 10 is a one-shot emission; every other kind turns
        // the subscribing thread into a UDP reader.
        switch (kind) {
            // The target is emitted once, then the observer is completed unless the emitter is
            // already disposed. Any exception from onNext or onComplete goes to onError.
            case 10:
                // The target itself is the item emitted, so for this kind the constructor's target
                // must be an Optional.
                Optional optional = (Optional) target;
                try {
                    emitter.onNext(optional);
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
                return;
            default:
                // The loop reads presenter.stopped on every pass and returns as soon as it is
                // true. It never calls onComplete or onError, so observers see items only until
                // the presenter stops the loop.
                DeviceConfigPresenter presenter = (DeviceConfigPresenter) target;
                while (true) {
                    if (!presenter.stopped) {
                        // The server is read afresh on each pass. When it is null, packet stays
                        // null and the loop goes straight back to checking stopped.
                        UdpSocketServer udpServer = presenter.udpServer;
                        DevicePacket packet = null;
                        if (udpServer != null) {
                            packet = udpServer.receive();
                        }
                        if (packet != null) {
                            // Expected reply layout: a marker byte, a length byte n, n parameter
                            // bytes whose first is the flag, a length byte and the id bytes, a
                            // length byte and the token bytes, and a final checksum byte.
                            byte[] data = packet.payload;
                            FoundDevice deviceInfo = null;
                            // a found-device reply starts with 0x99; empty packets are skipped
                            if (((((data.length == 0 ? 1 : 0) == 0 && data[0] == -103) ? 1 : 0) & (-1)) != 0) {
                                parse:
                                {
                                    // Rejects packets too short for the parameter block. There
                                    // must be at least 3 bytes, n must be positive, and the length
                                    // must exceed 2 + n so the id length byte at index 2 + n
                                    // exists. For example, with n = 1 a 4-byte packet passes this
                                    // check and a 3-byte one does not.
                                    if (data.length < 3 || data[1] <= 0 || data.length - 2 <= data[1]) {
                                        break parse;
                                    }
                                    // data[2] is logged here; it is the same byte that is taken as
                                    // the flag just below.
                                    String str = AppUtils.newBuilderWith("result:").append(data[2]).toString();
                                    Logger.logError("ApFoundDevice", str);
                                    // Copies the n parameter bytes that start at index 2. Only the
                                    // first of them is kept as the flag.
                                    byte[] param = new byte[data[1]];
                                    System.arraycopy(data, 2, param, 0, data[1]);
                                    byte flag;
                                    try {
                                        flag = param[0];
                                    } catch (NumberFormatException e) {
                                        String valueOf = String.valueOf(e);
                                        Logger.logError("ApFoundDevice", valueOf);
                                        break parse;
                                    }
                                    // offset now points at the id length byte, which is always in
                                    // range after the check above.
                                    int offset = 2 + param.length;
                                    byte tempLength = data[offset];
                                    // The id length must be positive and strictly smaller than the
                                    // bytes left after its length byte. This guarantees that the
                                    // token length byte at index + tempLength exists.
                                    if (tempLength > 0 && data.length - offset - 1 > tempLength) {
                                        int index = offset + 1;
                                        byte[] param2 = new byte[tempLength];
                                        System.arraycopy(data, index, param2, 0, tempLength);
                                        // The id and token are decoded as UTF-8.
                                        String tempIotID = new String(param2, Charsets.UTF_8);
                                        Logger.logError("getDeviceByDatas", "tempIotID:" + tempIotID);
                                        // offset2 points at the token length byte, right after the
                                        // id bytes.
                                        int offset2 = index + tempLength;
                                        byte tempLength2 = data[offset2];
                                        // Unlike the id, the token may be empty, so a length of
                                        // zero passes and the comparison uses >=.
                                        if (tempLength2 >= 0 && data.length - offset2 - 1 >= tempLength2) {
                                            int index3 = offset2 + 1;
                                            // with an empty token the token string is empty
                                            byte[] param3 = new byte[0];
                                            if (tempLength2 > 0) {
                                                param3 = new byte[tempLength2];
                                                System.arraycopy(data, index3, param3, 0, tempLength2);
                                            }
                                            String tempIotToken = new String(param3, Charsets.UTF_8);
                                            Logger.logError("getDeviceByDatas", "tempIotID:" + tempIotToken);
                                            // checksum: low byte of the sum of every byte but the last
                                            int sumValue = 0;
                                            for (int index4 = 0; index4 < data.length; index4++) {
                                                if (index4 != data.length - 1) {
                                                    sumValue += data[index4];
                                                }
                                            }
                                            // Worked case: for [0x99, 1, f, 2, 'a', 'b', 1, 'c',
                                            // s], offset is 3, the id is "ab", offset2 is 6 and
                                            // the token is "c". The packet becomes a FoundDevice
                                            // only if s equals the low byte of the sum of the
                                            // first eight bytes.
                                            if (((byte) sumValue) == data[data.length - 1]) {
                                                deviceInfo = new FoundDevice(flag, tempIotID, tempIotToken);
                                            }
                                        }
                                    }
                                }
                                // The presenter's UDP thread is interrupted before the device is
                                // emitted, and the loop keeps reading afterwards until stopped is
                                // set. A packet that fails any check emits nothing and is simply
                                // dropped.
                                if (deviceInfo != null) {
                                    Thread thread = presenter.udpThread;
                                    if (thread != null) {
                                        thread.interrupt();
                                    }
                                    emitter.onNext(deviceInfo);
                                }
                            }
                        }
                    } else {
                        return;
                    }
                }
        }
    }

    /**
     * The arguments come target first, then kind, which is the reverse of the field order. A
     * caller swapping them will not compile only because the types differ.
     */
    public RequestResultCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
