/*
 * Gives the screen a list of background choices, or signals that there are none.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.BackgroundBean;

import java.util.ArrayList;

import app.base.BaseView;

public interface BackgroundSelectView extends BaseView {
    void showBackgrounds(ArrayList<BackgroundBean> backgrounds);

    void showEmpty();
}
