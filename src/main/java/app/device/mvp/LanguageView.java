package app.device.mvp;

import com.lorrotor.homgar.bean.LanguageBean;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * Screen that shows a progress indicator while it loads, then the language list.
 */
public interface LanguageView extends BaseView {
    void showProgress();

    void hideProgress();

    void showLanguages(ArrayList<LanguageBean> languageBeans);
}
