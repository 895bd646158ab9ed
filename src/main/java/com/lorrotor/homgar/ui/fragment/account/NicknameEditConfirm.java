/*
 * Confirm handler for a nickname edit dialog: it closes the dialog, then either shows a toast for
 * blank input or asks the fragment's presenter to set the nickname.
 */
package com.lorrotor.homgar.ui.fragment.account;

import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import kotlin.text.StringsKt;

import app.text.ToastUtil;

public final class NicknameEditConfirm extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    /**
     * Text shown in the toast when the entered value is blank.
     */
    public final String $nameStr;
    public final AccountSettingsFragment this$0;

    public NicknameEditConfirm(AccountSettingsFragment accountSettingsFragment, String str) {
        super(2);
        this.this$0 = accountSettingsFragment;
        this.$nameStr = str;
    }

    @Override
    public final Unit invoke(EditDialog dialog, String strValue) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(strValue, "value");
        dialog.dismiss();
        // Only the emptiness test uses the trimmed text: "  " trims to "" and shows the toast,
        // while " abc " is sent on as " abc ".
        boolean z = Intrinsics.areEqual(StringsKt.trim((CharSequence) strValue).toString(), "");
        if (z) {
            ToastUtil.showShortToast(this.$nameStr);
        } else {
            // On success the cached user takes the untrimmed value and onSetNicknameSuccess follows.
            this.this$0.getPresenter().setNickname(strValue);
        }
        return Unit.INSTANCE;
    }
}
