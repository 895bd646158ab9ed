/*
 * Popup menu click listener that flips a stored boolean through a PreferenceDelegate and posts an
 * EventMsg with mode multi and action UPDATE_HOME_FRAGMENT on the default EventBus. Then it
 * dismisses the popup. Both index branches perform these same steps; only the companion object
 * they load differs.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.PopupWindow;

import app.text.PreferenceDelegate;

import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import org.greenrobot.eventbus.EventBus;

// Toggles the list/grid layout of the home screen and tells the home fragment to refresh.
public final class PopupToggleListTypeListener implements View.OnClickListener {
    /**
     * Set to 0 when the flag belongs to SpHomeFragment. Any other value means HomeFragment.
     */
    public final int index;
    /**
     * Dismissed on every click, after the toggle and the event post.
     */
    public final PopupWindow popupWindow;
    /**
     * Reads and writes the stored list-type flag through the screens' local isListType property.
     */
    public final PreferenceDelegate isListTypeDelegate;
    /** The screens' local delegated property isListType, as Kotlin hands it to the delegate. */
    public static final KProperty<?> isListTypeProperty = Reflection.mutableProperty0(new MutablePropertyReference0Impl(PopupToggleListTypeListener.class, "isListType", "<v#0>", 0));

    @Override
    public final void onClick(final View view) {
        switch (this.index) {
            case 0: {
                final PopupWindow popupWindow = this.popupWindow;
                final PreferenceDelegate $isListType$delegate = this.isListTypeDelegate;
                final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
                Intrinsics.checkNotNullParameter(popupWindow, "$popupWindow");
                Intrinsics.checkNotNullParameter($isListType$delegate, "$isListType$delegate");
                // Read, then write, through the same KProperty: a stored true becomes false and a
                // stored false becomes true. The unboxing cast requires getValue to return a
                // Boolean; null throws NullPointerException and any other type throws
                // ClassCastException.
                $isListType$delegate.setValue(isListTypeProperty, !((boolean) $isListType$delegate.getValue(isListTypeProperty)));
                final EventMsg eventMsg = new EventMsg();
                // Both branches post an identical message, so receivers cannot tell which screen
                // made the change.
                eventMsg.setMode("multi");
                eventMsg.setAction(Action.UPDATE_HOME_FRAGMENT);
                EventBus.getDefault().post(eventMsg);
                popupWindow.dismiss();
                break;
            }
            // Both branches hand the same static property reference to the delegate. Which stored
            // setting is flipped therefore depends only on the delegate passed in.
            default: {
                final PopupWindow popupWindow2 = this.popupWindow;
                final PreferenceDelegate $isListType$delegate2 = this.isListTypeDelegate;
                final HomeFragment.Companion companion2 = HomeFragment.Companion;
                Intrinsics.checkNotNullParameter(popupWindow2, "$popupWindow");
                Intrinsics.checkNotNullParameter($isListType$delegate2, "$isListType$delegate");
                $isListType$delegate2.setValue(isListTypeProperty, !((boolean) $isListType$delegate2.getValue(isListTypeProperty)));
                final EventMsg eventMsg2 = new EventMsg();
                eventMsg2.setMode("multi");
                eventMsg2.setAction(Action.UPDATE_HOME_FRAGMENT);
                EventBus.getDefault().post(eventMsg2);
                popupWindow2.dismiss();
                break;
            }
        }
    }

    /**
     * popupWindow and the delegate are null-checked only on click, not here.
     */
    public PopupToggleListTypeListener(final PopupWindow popupWindow, final PreferenceDelegate isListTypeDelegate, final int index) {
        this.index = index;
        this.popupWindow = popupWindow;
        this.isListTypeDelegate = isListTypeDelegate;
    }
}
