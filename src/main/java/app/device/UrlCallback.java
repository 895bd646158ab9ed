package app.device;

import app.device.mvp.UrlView;

public final class UrlCallback extends qi.j_2 implements pi.l_2 {
    public final DeviceStylePresenter ctx;

    public UrlCallback(DeviceStylePresenter ctx) {
        super(1);
        this.ctx = ctx;
    }

    @Override
    public final Object invoke(Object obj) {
        // The URL is loaded before loading is hidden, and each step is skipped if the view has
        // detached in between.
        String url = (String) obj;
        qi.i_2.f(url, "url");
        UrlView deviceStyleView = this.ctx.view;
        if (deviceStyleView != null) {
            deviceStyleView.loadUrl(url);
        }
        UrlView deviceStyleView2 = this.ctx.view;
        if (deviceStyleView2 != null) {
            deviceStyleView2.hideLoading();
        }
        return fi.m_2.a;
    }
}
