package sydaTra;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;

import errors.ExceptionUtil;
import util.Logger;

/**
 * This uncaught-exception handler only logs the full stack trace under the fragment's tag. It does
 * not rethrow, so logging is the only effect for the failed thread.
 */
public final class WiredFragmentCrashHandler implements Thread.UncaughtExceptionHandler {
    public final AddWiredMainDeviceFragment fragment;

    public WiredFragmentCrashHandler(AddWiredMainDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        BaseFragment fragment = this.fragment;
        int i = AddWiredMainDeviceFragment.DEFAULT_VALUE;
        qi.i_2.f(fragment, "this$0");
        String tag = fragment.tag;
        qi.i_2.e(e, "e");
        String error = ExceptionUtil.toStackString(e);
        Logger.logError(tag, error);
    }
}
