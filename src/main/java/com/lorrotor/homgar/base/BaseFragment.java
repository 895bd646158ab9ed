package com.lorrotor.homgar.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.base.BaseView;

/**
 * Root of the app's screens. It inflates the layout the subclass names, then calls the
 * subclass's hooks in this order once the view exists: the view lookups (findViews, initView,
 * initViews, bindViews), initData, and the listener hooks (initListener … initClickListeners).
 * It also offers the context, a loading dialog and the lifecycle binding the presenters use.
 * Written in Java so that Kotlin subclasses can read each accessor as a property as well.
 */
public abstract class BaseFragment extends QMUIFragment implements BaseView {
    private View rootView;
    private boolean viewReady;

    public final String TAG = getClass().getSimpleName();
    public final String tag = TAG;
    public final String logTag = TAG;
    public final String fragmentTag = TAG;
    public final String pageTag = TAG;
    public final String baseTag = TAG;

    /** The activity this fragment is attached to; set in onAttach. */
    protected Context mContext;

    /** Shown by showLoading; created with the view. */
    protected Dialog loadingDialog;

    /** The request the screen started last (what a presenter call returns); disposed with the screen. */
    public io.reactivex.disposables.Disposable disposable;

    /** The same, under the other name the screens use. */
    protected io.reactivex.disposables.Disposable mDisposable;

    // ---- layout and hooks --------------------------------------------------------------------

    /** The layout of this screen; subclasses override this or getLayoutId2. */
    public int getLayoutId() {
        return getLayoutId2();
    }

    public int getLayoutId2() {
        throw new IllegalStateException(getClass().getName() + " names no layout");
    }

    public void findViews() {
    }

    public void initView() {
    }

    public void initViews() {
    }

    public void bindViews() {
    }

    public void initData() {
    }

    public void initListener() {
    }

    public void initListeners() {
    }

    public void bindListeners() {
    }

    public void bindClickListeners() {
    }

    public void setListeners() {
    }

    public void setupListeners() {
    }

    public void initClickListeners() {
    }

    /** Drops what the subclass keeps about its views; called when the view is destroyed. */
    public void clearCache() {
    }

    public void clearViewCache() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /** A screen with @Subscribe methods takes the EventBus messages from its creation to its end. */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (java.lang.reflect.Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                EventBus.getDefault().register(this);
                break;
            }
        }
    }

    /**
     * The view is made once per fragment: going back to a fragment, or a pager page coming back,
     * shows the same view again, so the hooks below run once (the screens start their threads
     * and bind their listeners there).
     */
    @Override
    protected View onCreateView() {
        if (rootView == null) rootView = LayoutInflater.from(requireContext()).inflate(getLayoutId(), null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingDialog = createLoadingDialog(requireContext());
        if (viewReady) return;
        viewReady = true;
        findViews();
        initView();
        initViews();
        bindViews();
        initData();
        initListener();
        initListeners();
        bindListeners();
        bindClickListeners();
        setListeners();
        setupListeners();
        initClickListeners();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        hideLoading();
        loadingDialog = null;
        super.onDestroyView();
        clearCache();
        clearViewCache();
    }

    // ---- context -----------------------------------------------------------------------------

    public Context getMContext() {
        return mContext != null ? mContext : requireContext();
    }

    public Context getAppContext() {
        return requireContext();
    }

    public Context appContext() {
        return requireContext();
    }

    public Context requireAppContext() {
        return requireContext();
    }

    public Context getHostContext() {
        return requireContext();
    }

    public Context hostContext() {
        return requireContext();
    }

    public Context requireHostContext() {
        return requireContext();
    }

    public Context getFragmentContext() {
        return requireContext();
    }

    public Context getAttachedContext() {
        return requireContext();
    }

    public Context getSafeContext() {
        return requireContext();
    }

    public Context getFragmentAppContext() {
        return requireContext();
    }

    public Context obtainContext() {
        return requireContext();
    }

    public Context baseContext() {
        return requireContext();
    }

    /** Runs the action on the main thread (at once when called there). */
    public void runOnUiThread(Runnable action) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            action.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(action);
        }
    }

    /** The activity this fragment is attached to, as the context dialogs are built with. */
    public Context activityContext() {
        return requireActivity();
    }

    public Activity getHostActivity() {
        return requireActivity();
    }

    public Activity hostActivity() {
        return requireActivity();
    }

    /** True while the fragment is added to its activity and not being removed. */
    public boolean isFragmentAlive() {
        return isAdded() && !isRemoving() && !isDetached() && getActivity() != null;
    }

    public boolean isFragmentActive() {
        return isFragmentAlive();
    }

    public Activity getBaseActivity() {
        return getActivity();
    }

    public boolean isVisibleToUser() {
        return isResumed() && !isHidden() && getUserVisibleHint();
    }

    // ---- navigation --------------------------------------------------------------------------

    public void finishFragment() {
        popBackStack();
    }

    public void popBack() {
        popBackStack();
    }

    public void pop() {
        popBackStack();
    }

    public void exitFragment() {
        popBackStack();
    }

    public void closeFragment() {
        popBackStack();
    }

    public void navigateBack() {
        popBackStack();
    }

    public int addFragment(QMUIFragment fragment) {
        return startFragment(fragment);
    }

    /** Goes back to the screen of the given class, which stays on top. */
    public void startFragmentAndPopTo(Class<? extends QMUIFragment> fragmentClass) {
        popBackStack(fragmentClass);
    }

    public void startFragmentAndDestroy(Class<? extends QMUIFragment> fragmentClass) {
        popBackStack(fragmentClass);
    }

    /** Runs action once the screen is shown (at once when it already is). */
    public void runWhenReady(Runnable action) {
        runAfterAnimation(action);
    }

    /** Posts an effect to the QMUI effect handlers of this activity. */
    public void postEvent(com.qmuiteam.qmui.arch.effect.Effect effect) {
        notifyEffect(effect);
    }

    /** Focuses the view and opens the soft keyboard for it. */
    public static void showKeyboard(View view) {
        if (view == null) return;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    // ---- BaseView ----------------------------------------------------------------------------

    /** The loading dialog of the base screens: an indeterminate progress wheel. */
    static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        dialog.setContentView(progressBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    @Override
    public void showLoading() {
        showLoading(false);
    }

    /** Shows the loading dialog; cancelable lets a tap outside or the back key close it. */
    public void showLoading(boolean cancelable) {
        Dialog dialog = loadingDialog;
        if (dialog == null || !isFragmentAlive()) return;
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        if (!dialog.isShowing()) dialog.show();
    }

    @Override
    public void hideLoading() {
        Dialog dialog = loadingDialog;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public void showError(String message) {
        if (isFragmentAlive() && message != null && !message.isEmpty()) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public <T> AutoDisposeConverter<T> bindAutoDispose() {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }
}
