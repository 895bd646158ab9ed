package app.ui.listeners;

import android.view.View;
import android.widget.PopupWindow;

import app.text.PreferenceDelegate;

import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import org.greenrobot.eventbus.EventBus;

// Toggles the list/grid layout of the home screen and tells the home fragment to refresh.
public final class PopupToggleListTypeListener implements View.OnClickListener {
    /**
     * Set to 0 when the flag belongs to SpHomeFragment. Any other value means HomeFragment, and
     * the two use different property slots.
     */
    public final int index;
    public final PopupWindow popupWindow;
    /**
     * Reads and writes the stored list-type flag. It needs the owning fragment's property entry to
     * do so.
     */
    public final PreferenceDelegate isListTypeDelegate;

    /**
     * The steps run in this order: flip the flag, post the refresh event, then dismiss the popup.
     * The flag is written before the event, so anything refreshing on that event reads the new
     * value.
     */
    @Override
    public final void onClick(final View view) {
        switch (this.index) {
            case 0: {
                final PopupWindow popupWindow = this.popupWindow;
                final PreferenceDelegate $isListType$delegate = this.isListTypeDelegate;
                final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
                Intrinsics.checkNotNullParameter(popupWindow, "$popupWindow");
                Intrinsics.checkNotNullParameter($isListType$delegate, "$isListType$delegate");
                final KProperty<Object>[] delegatedProperties = SpHomeFragment.delegatedProperties;
                // Slot 5 is the SpHomeFragment entry used for this flag, while HomeFragment uses
                // slot 6. Reordering that fragment's delegated properties breaks this index.
                $isListType$delegate.setValue(delegatedProperties[5], !((boolean) $isListType$delegate.getValue(delegatedProperties[5])));
                final EventMsg eventMsg = new EventMsg();
                // The "multi" mode and the UPDATE_HOME_FRAGMENT action are posted identically from
                // both branches.
                eventMsg.setMode("multi");
                eventMsg.setAction(Action.UPDATE_HOME_FRAGMENT);
                EventBus.getDefault().post(eventMsg);
                popupWindow.dismiss();
                break;
            }
            default: {
                final PopupWindow popupWindow2 = this.popupWindow;
                final PreferenceDelegate $isListType$delegate2 = this.isListTypeDelegate;
                final HomeFragment.Companion companion2 = HomeFragment.Companion;
                Intrinsics.checkNotNullParameter(popupWindow2, "$popupWindow");
                Intrinsics.checkNotNullParameter($isListType$delegate2, "$isListType$delegate");
                final KProperty<Object>[] delegatedProperties2 = HomeFragment.delegatedProperties;
                $isListType$delegate2.setValue(delegatedProperties2[6], !((boolean) $isListType$delegate2.getValue(delegatedProperties2[6])));
                final EventMsg eventMsg2 = new EventMsg();
                eventMsg2.setMode("multi");
                eventMsg2.setAction(Action.UPDATE_HOME_FRAGMENT);
                EventBus.getDefault().post(eventMsg2);
                popupWindow2.dismiss();
                break;
            }
        }
    }

    public PopupToggleListTypeListener(final PopupWindow popupWindow, final PreferenceDelegate isListTypeDelegate, final int index) {
        this.index = index;
        this.popupWindow = popupWindow;
        this.isListTypeDelegate = isListTypeDelegate;
    }
}
