/*
 * Takes a URL string and asks the owning presenter's view to load it, then hides loading, skipping
 * either step while no view is attached.
 */
package app.device;

import app.device.mvp.UrlView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UrlHandler extends Lambda implements Function1 {
    public final LogUploadPresenter owner;

    public UrlHandler(LogUploadPresenter owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        String s = (String)obj;
        // A null URL throws before the view is touched.
        Intrinsics.checkNotNullParameter(s, "url");
        UrlView urlView = (UrlView) this.owner.view;
        if (urlView != null) {
            urlView.loadUrl(s);
        }

        UrlView urlView2 = (UrlView) this.owner.view;
        if (urlView2 != null) {
            urlView2.hideLoading();
        }
        return Unit.INSTANCE;
    }
}
