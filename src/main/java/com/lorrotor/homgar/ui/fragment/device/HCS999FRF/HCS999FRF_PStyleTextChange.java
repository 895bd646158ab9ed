package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

/**
 * Stores the selected text colour string, then reapplies it through applyTextColor on the
 * fragment.
 */
public final class HCS999FRF_PStyleTextChange extends qi.j_2 implements pi.l_2 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleTextChange(HCS999FRF_PStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        fragment.textColor = it;
        fragment.applyTextColor();
        return fi.m_2.a;
    }

}
