/*
 * UI-thread block built for one progress report, holding the reported fraction and a base offset.
 * Each run logs the fraction, records it in the fragment's upgradeProgress, restarts the timeout
 * thread's countdown and moves the progress bar. When the fraction reaches 1 it also stops and
 * drops the timeout thread and fills the bar. Only if an upgrade is marked as running does it then
 * adopt the new version, possibly show an irrigating hint and refresh the version text; it clears
 * the upgrading flag either way.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.content.Context;

import app.helpers.AppUtils;
import app.text.Logger;
import text.StringKey;
import app.text.StringResources;
import app.ui.adapter.UtilityHelper;

import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.ui.widget.CommonProgress;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Logs and shows the firmware transfer progress; once it reaches 1 the timeout
 * thread is stopped and a running upgrade is finished.
 */
public final class FirmwareProgressUiAction extends Lambda implements Function1 {
    public final BleControllerFirmwareFragment fragment;
    /**
     * Added to the scaled fraction, so the bar starts from this value rather than from 0.
     */
    public final float baseOffset;
    /**
     * Reported transfer fraction; 1.0 or more counts as finished.
     */
    public final float downloadProgress;

    @Override
    public final Object invoke(Object p1) {
        Context runOnUiThread = (Context) p1;
        Intrinsics.checkNotNullParameter(runOnUiThread, "$this$runOnUiThread");
        Logger.info(fragment.tag, AppUtils.newBuilderWith("file download schedule=").append(downloadProgress).toString());
        BleControllerFirmwareFragment bleControllerFirmwareFragment = this.fragment;
        bleControllerFirmwareFragment.upgradeProgress = downloadProgress;
        BleControllerFirmwareFragment.UpgradeTimerThread upgradeTimerThread = bleControllerFirmwareFragment.timeoutThread;
        if (upgradeTimerThread != null) {
            // Every report sets the countdown back to 5, so steady reports keep restarting it.
            upgradeTimerThread.remainingSeconds = 5;
        }
        // Only 90% of the bar tracks the transfer. Example: fraction 0.5 with offset 0.1 gives
        // 0.45 + 0.1 = 0.55.
        float f = (float) (downloadProgress * 0.9);
        CommonProgress bleControllerFirmwareFragment_progressView = this.fragment.progressView;
        if (bleControllerFirmwareFragment_progressView != null) {
            bleControllerFirmwareFragment_progressView.setPercent(f + baseOffset);
            if (downloadProgress >= 1.0f) {
                BleControllerFirmwareFragment.UpgradeTimerThread upgradeTimerThread2 = this.fragment.timeoutThread;
                if (upgradeTimerThread2 != null) {
                    upgradeTimerThread2.interrupt();
                }
                // Cleared after the interrupt so later reports find no thread to reset.
                this.fragment.timeoutThread = null;
                CommonProgress bleControllerFirmwareFragment_progressView2 = this.fragment.progressView;
                if (bleControllerFirmwareFragment_progressView2 != null) {
                    bleControllerFirmwareFragment_progressView2.setPercent(1.0f);
                    BleControllerFirmwareFragment bleControllerFirmwareFragment2 = this.fragment;
                    if (bleControllerFirmwareFragment2.upgrading) {
                        // Skipped when upgrading is false, so a finish outside an upgrade only
                        // fills the bar.
                        bleControllerFirmwareFragment2.currentVersion = bleControllerFirmwareFragment2.newVersion;
                        DevicePanel devicePanel = bleControllerFirmwareFragment2.devicePanel;
                        boolean z2 = false;
                        // The hint is skipped only when a panel exists and its work mode is 0; a
                        // null panel also shows it.
                        if (devicePanel != null && devicePanel.getWorkMode() == 0) {
                            z2 = true;
                        }
                        if (!z2) {
                            UtilityHelper.dispatchResult(StringResources.lookup, StringKey.FIRMWARE_UPGRADE_IRRIGATING_HINT);
                        }
                        this.fragment.showVersionInfo("");
                    }
                    // Cleared on every finish, so a repeated 1.0 report does not swap versions
                    // again.
                    this.fragment.upgrading = false;
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("commonProgress");
                throw null;
            }
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("commonProgress");
        throw null;
    }

    /**
     * Argument order is fragment, fraction, offset.
     */
    public FirmwareProgressUiAction(BleControllerFirmwareFragment bleControllerFirmwareFragment, float f, float f2) {
        super(1);
        this.fragment = bleControllerFirmwareFragment;
        this.downloadProgress = f;
        this.baseOffset = f2;
    }
}
