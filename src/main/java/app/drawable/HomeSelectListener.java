/*
 * Item-click handler for the home-selection list. A position inside the home list switches the
 * current home. Any later position, which in SelectHomePopupWindow is the single footer row, opens
 * home management instead. The popup is dismissed in both cases. The current home id is read and
 * written through a PreferenceDelegate whose key is built from the share target and the user id.
 */
package app.drawable;

import android.view.View;
import android.widget.AdapterView;

import app.text.PreferenceDelegate;
import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class HomeSelectListener extends Lambda<Unit> implements Function4<AdapterView<?>, View, Integer, Long, Unit> {
    /**
     * Property metadata passed to PreferenceDelegate.getValue and setValue; index 0 describes the
     * current home id.
     */
    public static final KProperty<Object>[] delegates;
    public final SelectHomePopupWindow popup;

    static {
        // property metadata for the locally delegated current home id
        KProperty[] properties = new KProperty[1];
        properties[0] = Reflection.mutableProperty0(new MutablePropertyReference0Impl(SelectHomePopupWindow.class, "currentHomeId", "<v#0>", 0));
        delegates = properties;
    }

    public HomeSelectListener(SelectHomePopupWindow selectHomePopupWindow) {
        super(4);
        this.popup = selectHomePopupWindow;
    }

    @Override
    public Unit invoke(AdapterView<?> adapterView, View view, Integer positionValue, Long id) {
        int position = positionValue.intValue();
        // Positions equal to or past the home count fall to the footer branch: with 3 homes,
        // position 3 is the footer.
        if (position < Business.INSTANCE.getHomeList().size()) {
            Business business = Business.INSTANCE;
            // The key combines share target and UID, so each user keeps a separate current home;
            // the empty string is the value when nothing is stored yet.
            PreferenceDelegate preferenceDelegate = new PreferenceDelegate(business.getSHARE_TARGET() + "-current_home_" + business.getUID(), "");
            KProperty<Object>[] delegates = HomeSelectListener.delegates;
            // Choosing the home already stored writes nothing and posts no SWITCH_HOME event.
            if (!Intrinsics.areEqual((String) preferenceDelegate.getValue(delegates[0]), ((Home) business.getHomeList().get(position)).getHid())) {
                String hid = ((Home) business.getHomeList().get(position)).getHid();
                preferenceDelegate.setValue(delegates[0], hid);
                EventMsg eventMsg = new EventMsg();
                eventMsg.setTarget("HomeFragment");
                ViewUtilsKt.setActionAndPost(eventMsg, Action.SWITCH_HOME, eventMsg);
            }
        } else {
            QMUIFragment fragment = this.popup.fragment;
            fragment.startFragment(HomeManagementFragment.Factory.newInstance());
        }
        // Reached from both branches, after the preference write or the fragment start.
        this.popup.dismiss();
        return Unit.INSTANCE;
    }
}
