package app.base;

import com.uber.autodispose.AutoDisposeConverter;

/**
 * What every screen of the MVP pairs offers its presenter: a loading indicator and a converter
 * that ends the presenter's streams with the screen's lifecycle.
 */
public interface BaseView {

    void showLoading();

    void hideLoading();

    /** Tells the user that a request failed. */
    void showError(String message);

    /** Ends the stream when the screen is destroyed; used as {@code observable.as(view.bindAutoDispose())}. */
    <T> AutoDisposeConverter<T> bindAutoDispose();

    /** Shows a message about the last request (the same short notice as showError). */
    default void showMessage(String message) {
        showError(message);
    }

    default void showErrorMessage(String message) {
        showError(message);
    }

    /** A request failed with this message. */
    default void onLoadFailed(String message) {
        showError(message);
    }

    /** Shows a short notice (the same toast as showError). */
    default void showToast(String message) {
        showError(message);
    }

    default void dismissLoading() {
        hideLoading();
    }

    default <T> AutoDisposeConverter<T> bindLifecycle() {
        return bindAutoDispose();
    }

    default <T> AutoDisposeConverter<T> bindToLifecycle() {
        return bindAutoDispose();
    }

    default <T> AutoDisposeConverter<T> getLifecycleTransformer() {
        return bindAutoDispose();
    }

    default <T> AutoDisposeConverter<T> getLifecycleProvider() {
        return bindAutoDispose();
    }
}
