package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

/**
 * Only the fragment's style is saved. The received dialog is neither used nor dismissed.
 */
public final class HCS999FRF_PStyleResetConfirm extends qi.j_2 implements pi.l_2 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleResetConfirm(HCS999FRF_PStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HCS999FRF_PStyleFragment.saveStyle(fragment);
        return fi.m_2.a;
    }

}
