package app.device.mvp;

import com.lorrotor.homgar.bean.SmartSpeakerBean;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * Single callback that gets the whole smart speaker list.
 */
public interface SmartSpeakerView extends BaseView {
    void showSpeakers(ArrayList<SmartSpeakerBean> smartSpeakers);
}
