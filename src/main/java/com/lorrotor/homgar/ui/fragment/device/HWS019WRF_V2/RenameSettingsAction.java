/*
 * Edit-dialog confirm callback for renaming a V2 device. If the length helper returns 0, it shows
 * the captured name string as a toast and leaves the dialog open. Otherwise it passes the device's
 * mid, its iotId and the entered value to ConsoleSettingsPresenter.renameDevice. It keeps the
 * returned disposable in the fragment and then dismisses the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import app.dialog.MiscUtils;

import app.device.ConsoleSettingsPresenter;

import app.text.ToastUtil;

public final class RenameSettingsAction extends Lambda implements Function2 {
    public final MainDevice device;
    public final HWS019WRF_V2SettingsFragment fragment;
    /**
     * Used only as the toast message for the empty case; it is not the device's name.
     */
    public final String name;

    public RenameSettingsAction(String name, HWS019WRF_V2SettingsFragment hWS019WRF_V2SettingsFragment, MainDevice device) {
        super(2);
        this.name = name;
        this.fragment = hWS019WRF_V2SettingsFragment;
        this.device = device;
    }

    @Override
    public final Object invoke(Object o1, Object o2) {
        final EditDialog it2  = (EditDialog) o1;
        final String it  = (String) o2;
        if (MiscUtils.getTrimmedTextLength(it2, "dialog", it, "value", it) == 0) {
            ToastUtil.showShortToast(this.name);
        } else {

            ConsoleSettingsPresenter tmp = this.fragment.getPresenter();
            // The device was captured at construction and must be non-null here; mid and iotId are
            // passed on as is, with no empty-string fallback.
            String mid    = this.device.getMid();
            String iot =  this.device.getIotId();

            this.fragment.disposable = tmp.renameDevice(mid, iot,it );

                // Dismissal follows the rename call, so the dialog closes only after a non-empty
                // entry was sent.
                it2.dismiss();
            }
        return Unit.INSTANCE;
    }
}
