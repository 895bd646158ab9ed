/*
 * Dispatches the messages of the wired main-device add screen by their what code, and each code
 * ends in a UI change on the fragment. Code 5 reveals the hint text. Code 4 reports a failed add
 * with a toast and, when the device config has a following step for the current branch, moves to
 * the wired timeout screen. Code 3 opens the page of the main device that already has this device
 * id and closes the add-device activities. Code 2 shows a toast and schedules a follow-up task two
 * seconds later. Code 1 marks the connection as successful and passes the serial number on. Other
 * codes do nothing.
 */
package app.adddevice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.AddDeviceStep;
import com.lorrotor.homgar.bean.AddWiredDeviceResult;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceTimeoutFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import java.util.ArrayList;
import java.util.Iterator;

import app.activity.ReactViewUtils;
import app.dispatch.TaskRunnable;
import app.ui.adapter.UtilityHelper;
import navigation.DeviceNavigator;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.text.ToastUtil;
import kotlin.jvm.internal.Intrinsics;

public final class WiredAddDeviceMessageHandler implements Handler.Callback {
    public final AddWiredMainDeviceFragment fragment;

    public WiredAddDeviceMessageHandler(AddWiredMainDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        AddWiredMainDeviceFragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(msg, "it");
        int i2 = msg.what;
        if (i2 == 5) {
            View view = fragment.tvHint;
            if (view != null) {
                // 0 is View.VISIBLE.
                view.setVisibility(0);
            } else {
                // Throws if the hint view was never bound.
                Intrinsics.throwUninitializedPropertyAccessException("tvHint");
                throw null;
            }
        } else if (i2 == 4) {
            // The result is looked up by the fragment's deviceId in the shared add-wired map; a
            // missing entry gives a null code.
            AddWiredDeviceResult addWiredDeviceResult = (AddWiredDeviceResult) Business.INSTANCE.getAddWiredDeviceMap().get(fragment.deviceId);
            Integer errCode = addWiredDeviceResult != null ? addWiredDeviceResult.getErrCode() : null;
            String str;
            // A null code and code 1 both show the unknown-error text; any other code gets its own
            // error text.
            if (errCode != null && errCode.intValue() != 1) {
                str = TextManager.TextLookup.getErrorCodeText(errCode.intValue());
            } else {
                str = TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR);
            }
            ToastUtil.showShortToast(str);
            AddDeviceConfigBean deviceConfig = fragment.deviceConfig;
            ArrayList<AddDeviceStep> steps;
            int size;
            if (deviceConfig != null && (steps = deviceConfig.getSteps()) != null) {
                size = steps.size();
            } else {
                size = 0;
            }
            AddDeviceStep nextStep = null;
            // With no config or no steps the size is 0, so no next step is searched and only the
            // toast appears.
            if (size > fragment.step) {
                AddDeviceConfigBean deviceConfig2 = fragment.deviceConfig;
                if (deviceConfig2 != null) {
                    Iterable<AddDeviceStep> stepList = deviceConfig2.getSteps();
                    if (stepList != null) {
                        ArrayList<AddDeviceStep> matches = new ArrayList<>();
                        for (AddDeviceStep element : stepList) {
                            // Keeps steps numbered one past the current step that belong to the
                            // current branch. For example, step 2 in branch 1 keeps entries with
                            // step 3 and group 1.
                            if (element.getStep() == fragment.step + 1 && element.getGroup() == fragment.branch) {
                                matches.add(element);
                            }
                        }
                        // The last step that follows the current one in this branch is used
                        Iterator<AddDeviceStep> iterator = matches.iterator();
                        while (iterator.hasNext()) {
                            nextStep = iterator.next();
                        }
                    }
                }
            }
            if (nextStep != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("need_filter", fragment.needFilter);
                bundle.putParcelable("add_device_config", fragment.deviceConfig);
                bundle.putInt("add_device_step", nextStep.getStep());
                bundle.putInt("add_device_branch", fragment.branch);
                // A missing error code is passed on as 1, the same value the toast above treats as
                // unknown.
                bundle.putInt("errCode", errCode != null ? errCode.intValue() : 1);
                AddWiredMainDeviceTimeoutFragment addWiredMainDeviceTimeoutFragment = new AddWiredMainDeviceTimeoutFragment();
                addWiredMainDeviceTimeoutFragment.setArguments(bundle);
                // Replaces this screen; if no next step was found, the user stays on it.
                fragment.startFragmentAndDestroyCurrent(addWiredMainDeviceTimeoutFragment);
            }
        } else if (i2 == 3) {
            CountDownProgress countDownProgress = fragment.countDownProgress;
            if (countDownProgress != null) {
                // Stops the countdown before anything else happens for this code.
                countDownProgress.stopCountdown();
                Logger.logError(fragment.tag, "3 --> ADD_DEVICE_EXIST_GATEWAY");
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.ADD_DEVICE_EXIST_GATEWAY);
                // Finds the main device by the fragment's deviceId. If there is none, no page
                // opens, but the add-device activities are still finished below.
                MainDevice mainDeviceByDid = Business.INSTANCE.getMainDeviceByDid(fragment.deviceId);
                if (mainDeviceByDid != null) {
                    String mid = mainDeviceByDid.getMid();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("MID", mid);
                    HomGarBaseActivity activity = ReactViewUtils.getHomGarActivity(fragment);
                    if (activity != null) {
                        // The MID is passed both as its own argument and inside the bundle.
                        DeviceNavigator.openDevicePage(activity, mid, mainDeviceByDid.getModelCode(), bundle2);
                    }
                }
                // Runs whether or not a device page was opened.
                HomgarApp.Companion.getInstance().finishAddDeviceActivities();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                throw null;
            }
        } else if (i2 == 2) {
            CountDownProgress countDownProgress2 = fragment.countDownProgress;
            if (countDownProgress2 != null) {
                countDownProgress2.stopCountdown();
                Logger.logError(fragment.tag, "2 --> ADD_DEVICE_EXIST_GATEWAY");
                ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_EXIST_GATEWAY));
                // The TaskRunnable is posted to the main looper and runs 2000 ms later, after the
                // toast has been shown.
                new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(fragment, 15), 2000L);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                throw null;
            }
        } else if (i2 == 1) {
            AddDeviceConfigBean deviceConfig3 = fragment.deviceConfig;
            String sn = deviceConfig3 != null ? deviceConfig3.getSn() : null;
            // A missing config or a missing serial number becomes the empty string.
            if (sn == null) {
                sn = "";
            }
            CountDownProgress countDownProgress3 = fragment.countDownProgress;
            if (countDownProgress3 != null) {
                countDownProgress3.stopCountdown();
                TextView textView2 = fragment.tvSubTitle;
                if (textView2 != null) {
                    textView2.setText(TextManager.TextLookup.getText(StringKey.ADD_MAIN_DEVICE_CONNECT_SUC));
                    // The naming dialog of the new device (the did case of DispatchRunnable, as
                    // the screen itself opens it) needs the UI thread.
                    fragment.requireActivity().runOnUiThread(new app.dispatch.DispatchRunnable(sn, 20, fragment));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvSubTitle");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                throw null;
            }
        }
        // Returning true marks every message as handled, including codes none of the branches
        // match.
        return true;
    }
}
