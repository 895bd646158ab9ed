package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

/**
 * Colour callback that stores the chosen text colour string on the fragment and reapplies the text
 * colour.
 */
public final class HCS999FRFStyleTextChange extends qi.j_2 implements pi.l_2 {

    public final HCS999FRFStyleFragment fragment;

    public HCS999FRFStyleTextChange(HCS999FRFStyleFragment fragment) {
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
