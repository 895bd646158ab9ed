/*
 * Constructor checks through DeviceNavigator.checkState that the view's state equals 5, building
 * the failure message from CaptureStates.name of the current state; the object keeps no fields.
 */
package app.dispatch2;

import java.util.ArrayList;
import java.util.Collections;

import app.helpers.AppUtils;
import navigation.DeviceNavigator;
import states.CaptureStates;

public final class CaptureSessionCheck {
    public CaptureSessionCheck(ResetPasswordView resetPasswordView, ArrayList arrayList) {
        DeviceNavigator.checkState(AppUtils.newBuilderWith("CaptureSession state must be OPENED. Current state:").append(CaptureStates.name(resetPasswordView.state)).toString(), resetPasswordView.state == 5);
        Collections.unmodifiableList(new ArrayList(arrayList));
    }
}
