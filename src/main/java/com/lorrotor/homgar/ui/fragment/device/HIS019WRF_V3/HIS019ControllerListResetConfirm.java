package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

/**
 * Saves the controller list changes. The dialog passed in is ignored and not dismissed here.
 */
public final class HIS019ControllerListResetConfirm extends qi.j_2 implements pi.l_2 {

    public final HIS019WRF_V3ControllerListFragment fragment;

    public HIS019ControllerListResetConfirm(HIS019WRF_V3ControllerListFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HIS019WRF_V3ControllerListFragment.saveChanges(fragment);
        return fi.m_2.a;
    }

}
