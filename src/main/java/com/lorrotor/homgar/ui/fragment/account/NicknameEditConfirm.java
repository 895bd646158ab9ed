package com.lorrotor.homgar.ui.fragment.account;

import consumer.ErrorConsumer;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.jvm.functions.Function2;

import app.helpers.AppUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import app.base.BaseView;

import io.reactivex.Observable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.AccountSettingsPresenter;
import presenters.SetUserConsumer;

import app.dispatch2.Subscriber;

import kotlin.text.StringsKt;

import app.text.ToastUtil;

import app.device.mvp.AccountView;

/**
 * Callback for the nickname edit dialog. It receives the dialog and the entered text, and it
 * always returns Unit.
 */
public final class NicknameEditConfirm extends Lambda implements Function2 {
    public final String $nameStr;
    public final AccountSettingsFragment this$0;

    public NicknameEditConfirm(AccountSettingsFragment accountSettingsFragment, String str) {
        super(2);
        this.this$0 = accountSettingsFragment;
        this.$nameStr = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // This is the untyped entry point. Arguments of any other type fail here with
        // ClassCastException.
        invoke((EditDialog) obj, (String) obj2);
        return Unit.INSTANCE;
    }

    public final void invoke(EditDialog dialog, String strValue) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(strValue, "value");
        // The dialog closes before the text is checked, so a blank entry also closes it.
        dialog.dismiss();
        // Only empty or whitespace-only text is rejected. For input " a " the check passes, and
        // the untrimmed " a " is sent.
        boolean z = Intrinsics.areEqual(StringsKt.trim((CharSequence) strValue).toString(), "");
        if (z) {
            ToastUtil.show(this.$nameStr);
        } else {
            try {
                AccountSettingsFragment fragment = this.this$0;
                AccountSettingsPresenter presenter = fragment.getPresenter();
                BaseView view = (AccountView) presenter.view;
                if (view != null) {
                    view.showLoading();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("nickname", strValue);
                RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                // The subscription below needs an attached view. If the view is null there,
                // checkNotNull throws, even though showLoading was just skipped.
                Observable observable = BaseObservableKt.configuration(presenter.client.setUser(body));
                BaseView attachedView = presenter.view;
                Intrinsics.checkNotNull(attachedView);
                // The disposable is kept on the fragment. On success, SetUserConsumer gets the
                // untrimmed value.
                fragment.disposable = ((Subscriber) observable.as(((AccountView) attachedView).bindLifecycle()))
                        .subscribe(new SetUserConsumer(presenter, 0, strValue), new ErrorConsumer(presenter, 11));
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
