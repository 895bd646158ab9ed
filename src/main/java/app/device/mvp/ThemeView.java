package app.device.mvp;

import presenter.BaseView;

public interface ThemeView extends BaseView {
    void onTheme();
}
