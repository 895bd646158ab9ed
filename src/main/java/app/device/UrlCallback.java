/*
 * Kotlin function object that takes a URL, loads it into the DeviceStylePresenter's view, then
 * hides the loading indicator and returns Unit.
 */
package app.device;

import app.device.mvp.UrlView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UrlCallback extends Lambda implements Function1 {
    public final DeviceStylePresenter ctx;

    public UrlCallback(DeviceStylePresenter ctx) {
        super(1);
        this.ctx = ctx;
    }

    @Override
    public final Object invoke(Object obj) {
        String url = (String) obj;
        // A null URL fails here before the view is touched. A detached view turns both view steps
        // into no-ops.
        Intrinsics.checkNotNullParameter(url, "url");
        UrlView deviceStyleView = this.ctx.view;
        if (deviceStyleView != null) {
            deviceStyleView.loadUrl(url);
        }
        UrlView deviceStyleView2 = this.ctx.view;
        if (deviceStyleView2 != null) {
            deviceStyleView2.hideLoading();
        }
        return Unit.INSTANCE;
    }
}
