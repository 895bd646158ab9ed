package app.ui2;

import androidx.lifecycle.LiveData;

/**
 * Overrides d() so that it always returns null, whatever LiveData holds.
 */
public final class NullLiveData<T> extends LiveData<T> {
    @Override
    public final T d() {
        return null;
    }
}
