/*
 * Handles both outcomes of a software update check for SoftUpdatePresenter as an RxJava Consumer.
 * Type 0 reads a SoftUpdateResponse from an Optional, hides loading, and passes a version name and
 * file URL to the view's update dialog. Any other type treats its argument as a Throwable and
 * shows an error message. Every view access is null-checked.
 */
package app.device;

import app.device.mvp.SoftUpdateView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.SoftUpdateInfo;
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;
import app.base.BaseView;

public final class SoftUpdateCallback implements Consumer {
    public final int type;
    public final SoftUpdatePresenter presenter;

    public SoftUpdateCallback(SoftUpdatePresenter softUpdatePresenter, int i) {
        this.type = i;
        this.presenter = softUpdatePresenter;
    }

    @Override // nh.Consumer
    public final void accept(Object obj) {
        // These defaults stand when the response, its info or a field is missing: bool stays null,
        // str stays empty and fileUrl stays null.
        Boolean bool = null;
        String str = "";
        String fileUrl = null;
        switch (this.type) {
            case 0:
                SoftUpdatePresenter presenter = this.presenter;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // The Optional may hold no response, so each level is null-checked; bool is set
                // only when info and its version name are both present.
                SoftUpdateResponse softUpdateResponse = (SoftUpdateResponse) optional.getIncludeNull();
                if (softUpdateResponse != null) {
                    SoftUpdateInfo info = softUpdateResponse.getInfo();
                    if (info != null && info.getVersionName() != null) {
                        bool = Boolean.valueOf(info.getVersionName().length() > 0);
                    }
                }
                // The version name is used only when it is non-empty. A response with version name
                // 2.1 passes 2.1 through, while an empty name, missing info or a null response all
                // yield an empty string. Comparing the nullable bool to TRUE is what keeps getInfo
                // from being called on a null response.
                String versionName = Intrinsics.areEqual(bool, Boolean.TRUE) ? softUpdateResponse.getInfo().getVersionName() : "";
                if (softUpdateResponse != null) {
                    SoftUpdateInfo info2 = softUpdateResponse.getInfo();
                    fileUrl = info2 != null ? info2.getFileUrl() : null;
                }
                SoftUpdateView view2 = presenter.view;
                if (view2 != null) {
                    // A missing file URL becomes an empty string, so the dialog always receives
                    // two non-null strings.
                    if (fileUrl != null) {
                        str = fileUrl;
                    }
                    view2.showUpdateDialog(versionName, str);
                    return;
                }
                return;
            default:
                SoftUpdatePresenter presenter2 = this.presenter;
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter2, "this$0");
                // ApiException messages are shown directly; other throwables are logged with the
                // presenter's tag and shown as the generic unknown-error text.
                if (th instanceof ApiException) {
                    BaseView view3 = presenter2.view;
                    if (view3 != null) {
                        view3.showError(((ApiException) th).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th, Logger.instance, presenter2.tag);
                BaseView view4 = presenter2.view;
                if (view4 != null) {
                    view4.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
        }
    }
}
