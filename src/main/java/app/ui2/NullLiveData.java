package app.ui2;

import androidx.lifecycle.p_2;

/**
 * Overrides d() so that it always returns null, whatever p_2 holds.
 */
public final class NullLiveData<T> extends p_2<T> {
    @Override
    public final T d() {
        return null;
    }
}
