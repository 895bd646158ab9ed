package app.device.mvp;

import com.lorrotor.homgar.bean.Member;

import java.util.ArrayList;

import com.uber.autodispose.AutoDisposeConverter;
import app.base.BaseView;

/**
 * View contract that gets the whole member list in one call.
 */
public interface MemberView extends BaseView {
    void onMembers(ArrayList<Member> memberList);

    /** The converter the screen's request handlers bind their streams with. */
    default <T> AutoDisposeConverter<T> autoDisposeConverter() {
        return bindAutoDispose();
    }
}
