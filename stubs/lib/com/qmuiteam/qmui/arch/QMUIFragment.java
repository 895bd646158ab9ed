/*
 * Small working replacement for QMUI arch's QMUIFragment, written from the app's calls: a
 * fragment that builds its root view in onCreateView(), opens other fragments in its activity's
 * container, goes back through the activity's back stack, and sends and receives effects.
 */
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.qmuiteam.qmui.arch.effect.Effect;
import com.qmuiteam.qmui.arch.effect.EffectHandler;
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectRegistration;

public abstract class QMUIFragment extends Fragment {

    /** The root view of this fragment; called each time the view is made. */
    protected abstract View onCreateView();

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View view = onCreateView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Nullable
    public QMUIFragmentActivity getBaseFragmentActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof QMUIFragmentActivity ? (QMUIFragmentActivity) activity : null;
    }

    /** True while this fragment is in an activity and has its view. */
    public boolean isAttachedToActivity() {
        return getActivity() != null && !isRemoving() && getView() != null;
    }

    public int startFragment(QMUIFragment fragment) {
        QMUIFragmentActivity activity = getBaseFragmentActivity();
        return activity == null ? -1 : activity.startFragment(fragment);
    }

    public int startFragmentAndDestroyCurrent(QMUIFragment fragment) {
        QMUIFragmentActivity activity = getBaseFragmentActivity();
        return activity == null ? -1 : activity.startFragmentAndDestroyCurrent(fragment);
    }

    public void popBackStack() {
        QMUIFragmentActivity activity = getBaseFragmentActivity();
        if (activity != null) {
            activity.popBackStack();
        }
    }

    public void popBackStack(Class<? extends QMUIFragment> fragmentClass) {
        QMUIFragmentActivity activity = getBaseFragmentActivity();
        if (activity != null) {
            activity.popBackStack(fragmentClass);
        }
    }

    /** The back key or button on this fragment; goes back one fragment. */
    protected void onBackPressed() {
        popBackStack();
    }

    /** True consumes the key. */
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** Runs the action on the main thread: now when called there, else posted. */
    public void runAfterAnimation(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /** Handlers receive the effects of their type that fragments of the same activity notify. */
    public <T extends Effect> QMUIFragmentEffectRegistration registerEffect(
            @NonNull LifecycleOwner owner, @NonNull EffectHandler<T> handler) {
        QMUIFragmentActivity activity = (QMUIFragmentActivity) requireActivity();
        return activity.getEffectRegistry().register(owner, handler);
    }

    public <T extends Effect> void notifyEffect(@NonNull T effect) {
        QMUIFragmentActivity activity = getBaseFragmentActivity();
        if (activity != null) {
            activity.getEffectRegistry().notifyEffect(effect);
        }
    }
}
