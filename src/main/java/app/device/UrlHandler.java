package app.device;

import app.device.mvp.UrlView;

/**
 * Loads the received url into the owner's view, then hides loading; both are skipped while no view
 * is attached.
 */
public final class UrlHandler extends qi.j_2 implements pi.l_2 {
    public final LogUploadPresenter owner;

    public UrlHandler(LogUploadPresenter owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        String s = (String)obj;
        qi.i_2.f(s, "url");
        UrlView urlView = (UrlView) this.owner.view;
        if (urlView != null) {
            urlView.loadUrl(s);
        }

        UrlView urlView2 = (UrlView) this.owner.view;
        if (urlView2 != null) {
            urlView2.hideLoading();
        }
        return fi.m_2.a;
    }
}
