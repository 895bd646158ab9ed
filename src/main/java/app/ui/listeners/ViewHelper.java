/*
 * Small helpers. Two methods look up a view by id in a fragment's root view and fail at once when
 * the id is missing. One maps a status code to its name. The class itself is an RxJava
 * ObservableTransformer that applies RxScheduler.applySchedulers to any stream passed through
 * compose.
 */
package app.ui.listeners;

import android.view.View;


import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSeasonFragment;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public final class ViewHelper implements ObservableTransformer {
    public static View findSpInfoView(final SpInfoFragment spInfoFragment, final int n, final String s) {
        // requireView throws IllegalStateException before the fragment has a view or after that
        // view is destroyed. A missing id gives null, which the next check turns into a
        // NullPointerException whose message includes s.
        final View viewById = spInfoFragment.requireView().findViewById(n);
        Intrinsics.checkNotNullExpressionValue(viewById, s);
        return viewById;
    }

    public static View findBlePlanSeasonView(final BlePlanSeasonFragment blePlanSeasonFragment, final int n, final String s) {
        final View viewById = blePlanSeasonFragment.requireView().findViewById(n);
        Intrinsics.checkNotNullExpressionValue(viewById, s);
        return viewById;
    }

    // The other name the callers give statusName.
    public static String statusName(final int n) {
        // Codes 1 to 4 map to UNKNOWN, NONE, READY and FIRED. Any other number, such as 0 or 5,
        // returns the four-letter text "null" rather than a null reference.
        if (n == 1) {
            return "UNKNOWN";
        }
        if (n == 2) {
            return "NONE";
        }
        if (n == 3) {
            return "READY";
        }
        if (n == 4) {
            return "FIRED";
        }
        return "null";
    }

    @Override
    public ObservableSource apply(Observable upstream) {
        // Applied to each stream passed through compose with this transformer; the schedulers
        // chosen are whatever RxScheduler.applySchedulers sets.
        return RxScheduler.applySchedulers(upstream);
    }
}
