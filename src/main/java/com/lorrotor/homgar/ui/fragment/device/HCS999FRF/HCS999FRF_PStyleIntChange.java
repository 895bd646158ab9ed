package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

public final class HCS999FRF_PStyleIntChange extends qi.j_2 implements pi.l_2 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleIntChange(HCS999FRF_PStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The value may come in as any Number and intValue truncates it, so 30.9 is stored as 30.
        int it = ((Number) o).intValue();
        fragment.transparency = it;
        fragment.applyTextColor();
        return fi.m_2.a;
    }

}
