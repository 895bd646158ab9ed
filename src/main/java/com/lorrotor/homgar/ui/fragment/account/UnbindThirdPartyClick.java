package com.lorrotor.homgar.ui.fragment.account;

import callback.RequestErrorConsumer;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import app.helpers.AppUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import app.base.BaseView;

import io.reactivex.Observable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import presenters.BindInfoPresenter;
import presenters.UnbindConsumer;

import app.dispatch2.Subscriber;

import views.BindInfoView;

/**
 * Confirm handler for the unbind hint dialog. It posts the fragment's bindType to userthirdUnbind
 * and only null-checks the dialog.
 */
public final class UnbindThirdPartyClick extends Lambda implements Function1 {
    public final BindInfoFragment this$0;

    public UnbindThirdPartyClick(BindInfoFragment bindInfoFragment) {
        super(1);
        this.this$0 = bindInfoFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        try {
            BaseMvpFragment fragment = this.this$0;
            BindInfoPresenter presenter = (BindInfoPresenter) fragment.getPresenter();
            // bindType is read once, so the request body and UnbindConsumer always carry the same
            // value.
            int bindType = this.this$0.bindType;
            BaseView view = (BindInfoView) presenter.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bindType", bindType);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(presenter.client.userthirdUnbind(body));
            BaseView attachedView = presenter.view;
            // The view must still be attached here. A null view throws instead of skipping the
            // request. The resulting subscription is not stored anywhere.
            Intrinsics.checkNotNull(attachedView);
            ((Subscriber) observable.as(((BindInfoView) attachedView).bindLifecycle()))
                    .subscribe(new UnbindConsumer(presenter, bindType, 0), new RequestErrorConsumer(presenter, 10));
        } catch (Throwable thrown) {
            // Checked exceptions from JSONObject.put pass through as they are.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
