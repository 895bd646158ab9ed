package app.device.mvp;

import app.base.BaseView;

/**
 * What the presenters that fetch a page address report to their screen.
 */
public interface UrlView extends BaseView {
    void loadUrl(String url);
}
