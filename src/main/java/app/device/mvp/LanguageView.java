package app.device.mvp;

import com.lorrotor.homgar.bean.LanguageBean;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * Screen that shows a progress indicator while it loads, then the language list.
 */
public interface LanguageView extends BaseView {
    default void showProgress() { showLoading(); }

    default void hideProgress() { hideLoading(); }

    void showLanguages(ArrayList<LanguageBean> languageBeans);

    /** LanguageFragment's own callbacks: the built-in list, and a language switch that took effect. */
    default void showDefaultLanguages() { }

    default void onLanguageChanged() { }
}
