/*
 * Gives the screen its speaker list; it builds on ClientHolderView rather than BaseView.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.SmartSpeakerBean;

import java.util.ArrayList;


public interface SmartSpeakerView extends ClientHolderView {
    void showSpeakers(ArrayList<SmartSpeakerBean> smartSpeakers);
}
