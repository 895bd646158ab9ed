package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WeatherStationInflateFunction extends Lambda<View> implements Function1<Integer, View> {

    public final LayoutInflater $inflater;
    public final ViewGroup $parent;

    public WeatherStationInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.$inflater = layoutInflater;
        this.$parent = recyclerView;
    }

    // Inflates the given layout id into the parent without attaching it.
    @Override
    public final View invoke(Integer obj) {
        // With attachToRoot false, inflate returns the new view rather than the parent, which only
        // supplies layout params.
        View inflate = this.$inflater.inflate(obj, this.$parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "mInflater.inflate(layoutId, parent, false)");
        return inflate;
    }
}
