/*
 * Click listener that does one of two jobs, switched by index. Indices other than 1 open
 * SpDeviceManagerFragment from the given fragment with an empty Bundle and then dismiss the popup
 * the click came from. Index 1 forwards the clicked event row's content and device name to the
 * adapter's TextCallback. Target and argument are untyped, so their types are only checked by the
 * casts at click time.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import adapter.SpEventAdapter;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpDeviceManagerFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * One click listener shared by unrelated uses. Index 0 and every value except 1 expect target to
 * be a QMUIFragment and argument a PopupWindow. Index 1 expects an SpEventAdapter and one of its
 * EventViewHolders.
 */
public final class PopupDeviceManagerListener implements View.OnClickListener {
    /**
     * 1 selects the event-row branch; 0 and every other value open the device manager.
     */
    public final int index;
    /**
     * Cast on every click; a type that does not fit the index throws ClassCastException there, not
     * at construction.
     */
    public final Object target;
    public final Object argument;

    @Override
    public final void onClick(final View view) {
        switch (this.index) {
            case 0: {
                final QMUIFragment qmuiFragment = (QMUIFragment) this.target;
                final PopupWindow popupWindow = (PopupWindow) this.argument;
                final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
                Intrinsics.checkNotNullParameter(qmuiFragment, "this$0");
                Intrinsics.checkNotNullParameter(popupWindow, "$popupWindow");
                // Even an empty Bundle gives the new fragment non-null arguments.
                final Bundle bundle = new Bundle();
                final SpDeviceManagerFragment fragment = new SpDeviceManagerFragment();
                fragment.setArguments(bundle);
                // The new screen is started before the popup is dismissed.
                qmuiFragment.startFragment(fragment);
                popupWindow.dismiss();
                break;
            }
            case 1: {
                final SpEventAdapter this$0 = (SpEventAdapter) this.target;
                final SpEventAdapter.EventViewHolder $holder = (SpEventAdapter.EventViewHolder) this.argument;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullParameter($holder, "$holder");
                // When no TextCallback is set on the adapter, the click does nothing.
                final SpEventAdapter.TextCallback listener = this$0.listener;
                if (listener != null) {
                    final String text = $holder.deviceNameView.getText().toString();
                    final CharSequence content = $holder.getContentView().getText();
                    Intrinsics.checkNotNullExpressionValue(content, "holder.tvContent.text");
                    // Content is passed first and the device name second. Only the name is
                    // converted to a String; the content keeps its CharSequence form, so any spans
                    // it has are passed along.
                    listener.onResult(content, text);
                }
                break;
            }
            // Same steps as case 0. Only the companion object loaded differs: HomeFragment's
            // instead of SpHomeFragment's.
            default: {
                final QMUIFragment qmuiFragment2 = (QMUIFragment) this.target;
                final PopupWindow popupWindow2 = (PopupWindow) this.argument;
                final HomeFragment.Companion companion2 = HomeFragment.Companion;
                Intrinsics.checkNotNullParameter(qmuiFragment2, "this$0");
                Intrinsics.checkNotNullParameter(popupWindow2, "$popupWindow");
                final Bundle bundle2 = new Bundle();
                final SpDeviceManagerFragment fragment2 = new SpDeviceManagerFragment();
                fragment2.setArguments(bundle2);
                qmuiFragment2.startFragment(fragment2);
                popupWindow2.dismiss();
                break;
            }
        }
    }

    /**
     * The arguments come target, index, argument.
     */
    public PopupDeviceManagerListener(final Object target, final int index, final Object argument) {
        this.index = index;
        this.target = target;
        this.argument = argument;
    }
}
