/*
 * Bridges an Rx stream to two consumers and also serves as the handle that cancels it. The
 * inherited reference holds the upstream Disposable, and the DISPOSED marker there means ended or
 * cancelled. After that, values are dropped and errors go to the global Rx error handler.
 */
package observer;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * An observer that hands each value to one consumer and the error to another; disposing it ends
 * the subscription. A value the consumer fails on ends the stream as an error.
 */
public final class CallbackObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable {
    private final Consumer<? super T> onNext;
    private final Consumer<? super Throwable> onError;

    public CallbackObserver(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        this.onNext = onNext;
        this.onError = onError;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // setOnce keeps only the first subscription; a second one is disposed and reported through
        // RxJavaPlugins.
        DisposableHelper.setOnce(this, d);
    }

    @Override
    public void onNext(T value) {
        if (isDisposed()) {
            return;
        }
        try {
            onNext.accept(value);
        } catch (Throwable e) {
            // Fatal errors are rethrown. Any other failure cancels upstream so no more values
            // arrive, and is then delivered as the stream's error.
            Exceptions.throwIfFatal(e);
            get().dispose();
            onError(e);
        }
    }

    @Override
    public void onError(Throwable error) {
        if (isDisposed()) {
            RxJavaPlugins.onError(error);
            return;
        }
        // The observer is marked ended before the callback runs, so an error the callback throws,
        // or any later error, never reaches onError.accept again.
        lazySet(DisposableHelper.DISPOSED);
        try {
            onError.accept(error);
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            RxJavaPlugins.onError(e);
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            lazySet(DisposableHelper.DISPOSED);
        }
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }
}
