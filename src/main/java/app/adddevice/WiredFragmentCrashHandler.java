/*
 * Uncaught-exception handler that writes the full stack trace of any throwable it receives to the
 * error log under the fragment's tag. It only logs: it neither rethrows nor shows anything to the
 * user, and it does not use the thread argument.
 */
package app.adddevice;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;

import app.util.ExceptionUtil;
import app.text.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class WiredFragmentCrashHandler implements Thread.UncaughtExceptionHandler {
    public final AddWiredMainDeviceFragment fragment;

    public WiredFragmentCrashHandler(AddWiredMainDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        BaseFragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        String tag = fragment.tag;
        Intrinsics.checkNotNullExpressionValue(e, "e");
        String error = ExceptionUtil.toStackString(e);
        Logger.logError(tag, error);
    }
}
