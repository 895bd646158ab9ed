/*
 * Holds one mutable v1.c value over Completer<Void> and T, initially null.
 */
package app.ui2;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class CompleterHolder<T> {
    public v1.c<Completer<Void>, T> completer;
}
