package contract;

import app.base.BaseView;

/**
 * A home settings screen that saves its values through HomeSettingPresenter's client.
 */
public interface HomeSettingView extends BaseView {
}
