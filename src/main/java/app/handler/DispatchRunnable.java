/*
 * Stores a target, two arguments and a kind, and on run() casts them to the types that kind
 * expects and acts on them. Kind 2 dismisses the OperateModule's loading state, shows a message
 * picked by the error type's ordinal, and answers the React Native callback with false. Kinds 3 to
 * 6 read the current home id and main device id and ask the fragment's presenter to create a
 * pending transaction for a sub-device. Any other kind falls out of the switch and does nothing.
 */
package app.handler;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.rn.modules.OperateModule;
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PStyleFragment;
import com.facebook.react.bridge.Callback;

import app.device.SubDeviceStylePresenter;
import app.text.DpCodec;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import kotlin.jvm.internal.Intrinsics;





/* Runs one of several captured actions; kind selects which one and how the three arguments are read. */
public final class DispatchRunnable implements Runnable {

    /**
     * Selects the action run() performs: 2 reports an error to a React Native callback, 3 to 6
     * save a sub-device style.
     */
    public final int kind;
    /**
     * Cast in run() to an OperateModule or to one of four style fragments, depending on kind. An
     * object of the wrong type throws ClassCastException.
     */
    public final Object target;
    /**
     * An error type for kind 2 and a SubDevice for kinds 3 to 6.
     */
    public final Object firstArg;
    /**
     * The React Native Callback for kind 2, or the formal file id string for kinds 3 to 6.
     */
    public final Object secondArg;

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                OperateModule this_dismissLoading = (OperateModule) this.target;
                // All three values are null-checked before any side effect. A null value throws
                // before loading is dismissed, so the callback is never invoked.
                Intrinsics.checkNotNullParameter(this_dismissLoading, "this$0");
                DpCodec.OrderCode errType = (DpCodec.OrderCode) this.firstArg;
                Intrinsics.checkNotNullParameter(errType, "$errType");
                Callback callback = (Callback) this.secondArg;
                Intrinsics.checkNotNullParameter(callback, "$callback");
                // Loading is dismissed before any message is shown and before the callback fires.
                this_dismissLoading.dismissLoading();
                // Ordinals 0 and 1 share the offline message, and ordinals 2 and 3 share the
                // unknown-error message. An ordinal above 5 shows nothing, but the callback below
                // is still invoked.
                switch (errType.ordinal()) {
                    case 0:
                        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.DEVICE_OFFLINE);
                        break;
                    case 1:
                        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.DEVICE_OFFLINE);
                        break;
                    case 2:
                        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.UNKNOWN_ERROR);
                        break;
                    case 3:
                        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.UNKNOWN_ERROR);
                        break;
                    case 4:
                        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.CONTROLLER_NO_POWER);
                        break;
                    case 5:
                        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.FREQUENTLY_OPERATE_HINT);
                        break;
                }
                // Once the checks pass, the callback always gets false whatever the error type.
                // For example, ordinal 4 shows the no-power message and then calls back with
                // false.
                Boolean result = Boolean.FALSE;
                // Wrapping the value in an Object array passes exactly one argument to the varargs
                // invoke.
                callback.invoke(new Object[]{result});
                return;
            case 3:
                HCS0530THOStyleFragment this_applyClickStatus = (HCS0530THOStyleFragment) this.target;
                Intrinsics.checkNotNullParameter(this_applyClickStatus, "this$0");
                SubDevice it = (SubDevice) this.firstArg;
                Intrinsics.checkNotNullParameter(it, "$it");
                String toFormalFileIds = (String) this.secondArg;
                Intrinsics.checkNotNullParameter(toFormalFileIds, "$toFormalFileIds");
                // Cases 3 to 6 repeat these steps and differ only in the fragment type and in the
                // style value passed as the third argument.
                SubDeviceStylePresenter presenter = this_applyClickStatus.getPresenter();
                Home present2 = Business.INSTANCE.getMHome();
                String homeId;
                // The assignment inside the condition calls getHid() only when a home exists. A
                // missing home or a null hid both give an empty string, so
                // createPendingTransaction never receives null for the home id.
                if (present2 == null || (homeId = present2.getHid()) == null) {
                    homeId = "";
                }
                MainDevice mainDevice2 = this_applyClickStatus.mainDevice;
                String mainId;
                // Same fallback for the main device: a null mainDevice field or a null iot id both
                // give an empty string.
                if (mainDevice2 == null || (mainId = mainDevice2.getIotId()) == null) {
                    mainId = "";
                }
                // This fragment supplies its fullStyle field as the style argument.
                presenter.createPendingTransaction(homeId, mainId, this_applyClickStatus.fullStyle, it, toFormalFileIds);
                return;
            case 4:
                HCS666FRF_XStyleFragment this_applyClickStatus2 = (HCS666FRF_XStyleFragment) this.target;
                Intrinsics.checkNotNullParameter(this_applyClickStatus2, "this$0");
                SubDevice it2 = (SubDevice) this.firstArg;
                Intrinsics.checkNotNullParameter(it2, "$it");
                String toFormalFileIds2 = (String) this.secondArg;
                Intrinsics.checkNotNullParameter(toFormalFileIds2, "$toFormalFileIds");
                SubDeviceStylePresenter presenter2 = this_applyClickStatus2.getPresenter();
                Home present3 = Business.INSTANCE.getMHome();
                String homeId2;
                if (present3 == null || (homeId2 = present3.getHid()) == null) {
                    homeId2 = "";
                }
                MainDevice mainDevice3 = this_applyClickStatus2.mainDevice;
                String mainId2;
                if (mainDevice3 == null || (mainId2 = mainDevice3.getIotId()) == null) {
                    mainId2 = "";
                }
                // Here the style argument comes from the styleSetting field.
                presenter2.createPendingTransaction(homeId2, mainId2, this_applyClickStatus2.styleSetting, it2, toFormalFileIds2);
                return;
            case 5:
                HCS999FRFStyleFragment this_applyClickStatus3 = (HCS999FRFStyleFragment) this.target;
                Intrinsics.checkNotNullParameter(this_applyClickStatus3, "this$0");
                SubDevice it3 = (SubDevice) this.firstArg;
                Intrinsics.checkNotNullParameter(it3, "$it");
                String toFormalFileIds3 = (String) this.secondArg;
                Intrinsics.checkNotNullParameter(toFormalFileIds3, "$toFormalFileIds");
                SubDeviceStylePresenter presenter3 = this_applyClickStatus3.getPresenter();
                Home present4 = Business.INSTANCE.getMHome();
                String homeId3;
                if (present4 == null || (homeId3 = present4.getHid()) == null) {
                    homeId3 = "";
                }
                MainDevice mainDevice4 = this_applyClickStatus3.mainDevice;
                String mainId3;
                if (mainDevice4 == null || (mainId3 = mainDevice4.getIotId()) == null) {
                    mainId3 = "";
                }
                // Here the combinedStyle field is passed as the style.
                presenter3.createPendingTransaction(homeId3, mainId3, this_applyClickStatus3.combinedStyle, it3, toFormalFileIds3);
                return;
            case 6:
                HCS999FRF_PStyleFragment this_addSubDevice = (HCS999FRF_PStyleFragment) this.target;
                int ignoredFlag4 = HCS999FRF_PStyleFragment.FLAG_NONE;
                Intrinsics.checkNotNullParameter(this_addSubDevice, "this$0");
                SubDevice it4 = (SubDevice) this.firstArg;
                Intrinsics.checkNotNullParameter(it4, "$it");
                String toFormalFileIds4 = (String) this.secondArg;
                Intrinsics.checkNotNullParameter(toFormalFileIds4, "$toFormalFileIds");
                SubDeviceStylePresenter presenter4 = this_addSubDevice.getPresenter();
                Home present5 = Business.INSTANCE.getMHome();
                String homeId4;
                if (present5 == null || (homeId4 = present5.getHid()) == null) {
                    homeId4 = "";
                }
                MainDevice mainDevice5 = this_addSubDevice.mainDevice;
                String mainId4;
                if (mainDevice5 == null || (mainId4 = mainDevice5.getIotId()) == null) {
                    mainId4 = "";
                }
                // This case reads the style through getStyleText() rather than directly from a
                // field.
                presenter4.createPendingTransaction(homeId4, mainId4, this_addSubDevice.getStyleText(), it4, toFormalFileIds4);
                return;
        }
    }

    /**
     * The parameter order differs from the field order: kind comes last here but is declared
     * first.
     */
    public DispatchRunnable(Object target, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
