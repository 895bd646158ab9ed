package app.home.actions;

import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Action that sets the fragment's persisted flag back to false.
 */
public final class DismissHomeFlagAction extends qi.j_2 implements pi.l_2 {

    public final HomeFragment fragment;

    public DismissHomeFlagAction(HomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        qi.i_2.f(it, "it");
        // Writes false through the persisted delegate, so the change outlives the fragment. The
        // dialog argument is only checked.
        fragment.dismissHomeFlagPref.setValue(HomeFragment.properties[3], Boolean.FALSE);
        return fi.m_2.a;
    }
}
