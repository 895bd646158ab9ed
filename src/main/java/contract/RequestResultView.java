package contract;

import app.base.BaseView;

/**
 * What a presenter reports to its screen when a request succeeds.
 */
public interface RequestResultView extends BaseView {
    void onRequestSuccess();
}
