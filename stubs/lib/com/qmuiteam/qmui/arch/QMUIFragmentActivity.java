/*
 * Small working replacement for QMUI arch's QMUIFragmentActivity, written from the app's calls:
 * an activity that shows QMUIFragments one over another in its fragment container, with a back
 * stack. intentOf opens an activity on a given fragment through the activity's *_FragmentFinder
 * (an activity without a finder takes the fragment by class name); when the intent names no
 * fragment, or one its finder does not register, the activity shows its @DefaultFirstFragment.
 */
package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment;
import com.qmuiteam.qmui.arch.effect.EffectRegistry;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinder;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinders;

public class QMUIFragmentActivity extends AppCompatActivity {
    private static final String TAG = "QMUIFragmentActivity";
    public static final String QMUI_INTENT_DST_FRAGMENT = "qmui_intent_dst_fragment";
    public static final String QMUI_INTENT_DST_FRAGMENT_NAME = "qmui_intent_dst_fragment_name";
    public static final String QMUI_INTENT_FRAGMENT_ARG = "qmui_intent_fragment_arg";
    private static final int DEFAULT_CONTAINER_ID = View.generateViewId();

    private final EffectRegistry effectRegistry = new EffectRegistry();
    /** Pops asked for and not yet carried out (a fragment manager pops later), so two pops in a row see the stack's real size. */
    private int pendingPops;

    public static Intent intentOf(Context context, Class<? extends QMUIFragmentActivity> activityClass,
                                  Class<? extends QMUIFragment> firstFragment, Bundle fragmentArgs) {
        Intent intent = new Intent(context, activityClass);
        FirstFragmentFinder finder = FirstFragmentFinders.getInstance().get(activityClass);
        int id = finder == null ? -1 : finder.getIdByFragmentClass(firstFragment);
        if (id != -1) {
            intent.putExtra(QMUI_INTENT_DST_FRAGMENT, id);
        } else if (finder == null) {
            // An activity without a finder takes the fragment by its class name.
            intent.putExtra(QMUI_INTENT_DST_FRAGMENT_NAME, firstFragment.getName());
        } else {
            Log.w(TAG, firstFragment.getName() + " is not registered in the finder of " + activityClass.getName());
        }
        if (fragmentArgs != null) {
            intent.putExtra(QMUI_INTENT_FRAGMENT_ARG, fragmentArgs);
        }
        return intent;
    }

    /** The id of the view the fragments are shown in. */
    protected int getContextViewId() {
        return DEFAULT_CONTAINER_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> pendingPops = 0);
        if (findViewById(getContextViewId()) == null) {
            FrameLayout container = new FrameLayout(this);
            container.setId(getContextViewId());
            setContentView(container);
        }
        if (savedInstanceState == null) {
            QMUIFragment first = createFirstFragment(getIntent());
            if (first != null) {
                String tag = first.getClass().getSimpleName();
                getSupportFragmentManager().beginTransaction()
                        .add(getContextViewId(), first, tag)
                        .addToBackStack(tag)
                        .commit();
            }
        }
    }

    private QMUIFragment createFirstFragment(Intent intent) {
        Class<? extends QMUIFragment> fragmentClass = null;
        int id = intent == null ? -1 : intent.getIntExtra(QMUI_INTENT_DST_FRAGMENT, -1);
        if (id != -1) {
            FirstFragmentFinder finder = FirstFragmentFinders.getInstance().get(getClass());
            if (finder != null) {
                fragmentClass = finder.getFragmentClassById(id);
            }
        }
        String name = intent == null ? null : intent.getStringExtra(QMUI_INTENT_DST_FRAGMENT_NAME);
        if (fragmentClass == null && name != null) {
            try {
                fragmentClass = Class.forName(name).asSubclass(QMUIFragment.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                Log.e(TAG, "no fragment class " + name, e);
            }
        }
        if (fragmentClass == null) {
            DefaultFirstFragment defaultFirst = getClass().getAnnotation(DefaultFirstFragment.class);
            if (defaultFirst != null) {
                fragmentClass = defaultFirst.value();
            }
        }
        if (fragmentClass == null) {
            return null;
        }
        try {
            QMUIFragment fragment = fragmentClass.getDeclaredConstructor().newInstance();
            Bundle args = intent == null ? null : intent.getBundleExtra(QMUI_INTENT_FRAGMENT_ARG);
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + fragmentClass.getName(), e);
        }
    }

    EffectRegistry getEffectRegistry() {
        return effectRegistry;
    }

    /** The fragment on top of the container, or null. */
    public QMUIFragment currentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContextViewId());
        return fragment instanceof QMUIFragment ? (QMUIFragment) fragment : null;
    }

    /**
     * Shows the fragment over the current one; back returns to the current one. Its back stack
     * entry and tag are the fragment class's simple name.
     */
    public int startFragment(QMUIFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            Log.w(TAG, "startFragment after the state was saved: " + fragment.getClass().getName());
            return -1;
        }
        String tag = fragment.getClass().getSimpleName();
        return manager.beginTransaction()
                .replace(getContextViewId(), fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** Shows the fragment in place of the current one, which leaves the back stack. */
    public int startFragmentAndDestroyCurrent(QMUIFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            Log.w(TAG, "startFragment after the state was saved: " + fragment.getClass().getName());
            return -1;
        }
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
        return startFragment(fragment);
    }

    /** Goes back one fragment; the last one finishes the activity. */
    public void popBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() - pendingPops > 1) {
            if (!manager.isStateSaved()) {
                pendingPops++;
                manager.popBackStack();
            }
        } else {
            finish();
        }
    }

    /** Goes back to the newest fragment of that class, which stays. */
    public void popBackStack(Class<? extends QMUIFragment> fragmentClass) {
        FragmentManager manager = getSupportFragmentManager();
        if (!manager.isStateSaved()) {
            manager.popBackStack(fragmentClass.getSimpleName(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        QMUIFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        QMUIFragment fragment = currentFragment();
        if (fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
