/*
 * Runnable the home fragment uses to settle the weather card. It first asks the fragment to load
 * weather and stops if that succeeds. Otherwise it hides the weather layout and the load-status
 * row, shows the no-location layout with the set-location hint, and marks the data as loaded
 * before showing notice events. Both values of the type field run the same steps.
 */
package app.home.actions;

import android.view.View;
import android.widget.TextView;

import com.lorrotor.homgar.ui.fragment.HomeFragment;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable that shows the "set location" hint in the weather card when no location is available.
 */
public final class HomeWeatherHintRunnable implements Runnable {

    /**
     * Selects the switch branch: 0 takes the first case, and any other value takes the default,
     * which repeats the same sequence.
     */
    public final int $type;
    public final HomeFragment fragment;

    /**
     * Keeps a reference to the fragment, so the view lookups in run work only once the fragment's
     * views are bound.
     */
    public HomeWeatherHintRunnable(HomeFragment fragment, int type) {
        this.$type = type;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch ($type) {
            case 0: {
                HomeFragment fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // If a location exists by now, the weather load takes the card and it is left
                // untouched here.
                if (fragment.loadWeatherInfo()) {
                    return;
                }
                View llWeather = fragment.llWeather;
                if (llWeather == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llWeather");
                    throw null;
                }
                // 8 is View.GONE, so the weather layout stops taking space, and the no-location
                // layout (0, View.VISIBLE) replaces it.
                llWeather.setVisibility(8);
                View llNoLocation = fragment.llNoLocation;
                if (llNoLocation == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llNoLocation");
                    throw null;
                }
                llNoLocation.setVisibility(0);
                View llWeatherLoadStatus = fragment.llWeatherLoadStatus;
                if (llWeatherLoadStatus == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llWeatherLoadStatus");
                    throw null;
                }
                // The load-status row is hidden and its icon's animation cleared, so no animation
                // keeps running on a view that is no longer shown.
                llWeatherLoadStatus.setVisibility(8);
                View ivWeatherLoadStatus = fragment.ivWeatherLoadStatus;
                if (ivWeatherLoadStatus == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ivWeatherLoadStatus");
                    throw null;
                }
                ivWeatherLoadStatus.clearAnimation();
                TextView tvWeatherHint = fragment.tvWeatherHint;
                if (tvWeatherHint != null) {
                    ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.SET_LOCATION_HINT, tvWeatherHint);
                    // The hint counts as loaded, as a shown weather or a failed load does. Each
                    // view lookup above ends in a throw if the view is not bound yet.
                    fragment.setDataLoaded(true);
                    // Called after setDataLoaded(true); swapping the two would let showNoticeEvent
                    // run while the flag is still unset.
                    fragment.showNoticeEvent();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvWeatherHint");
                    throw null;
                }
            }
            default: {
                HomeFragment fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // Same early return as case 0: a successful weather load leaves every view as it
                // is.
                if (fragment.loadWeatherInfo()) {
                    return;
                }
                View llWeather = fragment.llWeather;
                if (llWeather == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llWeather");
                    throw null;
                }
                llWeather.setVisibility(8);
                View llNoLocation = fragment.llNoLocation;
                if (llNoLocation == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llNoLocation");
                    throw null;
                }
                llNoLocation.setVisibility(0);
                View llWeatherLoadStatus = fragment.llWeatherLoadStatus;
                if (llWeatherLoadStatus == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llWeatherLoadStatus");
                    throw null;
                }
                llWeatherLoadStatus.setVisibility(8);
                View ivWeatherLoadStatus = fragment.ivWeatherLoadStatus;
                if (ivWeatherLoadStatus == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ivWeatherLoadStatus");
                    throw null;
                }
                ivWeatherLoadStatus.clearAnimation();
                TextView tvWeatherHint = fragment.tvWeatherHint;
                if (tvWeatherHint != null) {
                    // Example: with type 1 and no location, the flow matches type 0 step for step.
                    // The weather layout is GONE, the no-location layout VISIBLE, the hint text
                    // set, the loaded flag true, and then notices are shown.
                    ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.SET_LOCATION_HINT, tvWeatherHint);
                    fragment.setDataLoaded(true);
                    fragment.showNoticeEvent();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvWeatherHint");
                    throw null;
                }
            }
        }
    }
}
