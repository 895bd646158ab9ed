package contract;

import app.base.BaseView;

/**
 * What a presenter reports to its screen when a request fails.
 */
public interface ErrorMessageView extends BaseView {
}
