/*
 * Mirrors an input field's focus onto the selected state of its decoration views for several
 * screens, with mode choosing the screen. The owner is cast to the type that mode expects, so the
 * constructor's pair must match: 0 an AddAutoWifiFragment, 1 a LoginFragment, 2 a
 * RetrieveFragment, 3 an EditDialog. A mismatched owner throws ClassCastException, and any other
 * mode falls through the switch and does nothing.
 */
package app.addauto.listeners;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.lorrotor.homgar.ui.fragment.login.LoginFragment;
import com.lorrotor.homgar.ui.fragment.login.RetrieveFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.jvm.internal.Intrinsics;

public final class AccountFocusListener implements View.OnFocusChangeListener {
    /**
     * Picks the branch in onFocusChange and decides how owner is cast; it is set once in the
     * constructor.
     */
    public final int mode;
    public final Object owner;

    public AccountFocusListener(Object owner, int i) {
        this.mode = i;
        this.owner = owner;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // Shared by cases 0 and 3; it starts false, so it becomes true only when that branch's
        // text test passes.
        boolean selected = false;
        switch (this.mode) {
            case 0:
                AddAutoWifiFragment addAutoWifiFragment = (AddAutoWifiFragment) this.owner;
                AddAutoWifiFragment.Companion companion = AddAutoWifiFragment.Companion;
                Intrinsics.checkNotNullParameter(addAutoWifiFragment, "this$0");
                EditText editText = addAutoWifiFragment.etPassword;
                if (editText != null) {
                    Editable text = editText.getText();
                    // Highlight follows focus only while the password is empty; once text is
                    // typed, the icon and line keep whatever state they had, so leaving a filled
                    // field does not deselect them.
                    if (text == null || text.length() == 0) {
                        selected = true;
                    }
                    if (selected) {
                        ImageView imageView = addAutoWifiFragment.ivIcon2;
                        if (imageView != null) {
                            imageView.setSelected(hasFocus);
                            View view2 = addAutoWifiFragment.line2;
                            if (view2 != null) {
                                view2.setSelected(hasFocus);
                                return;
                            } else {
                                // An unset view field throws UninitializedPropertyAccessException
                                // instead of skipping the update; by this point ivIcon2 has
                                // already been updated.
                                Intrinsics.throwUninitializedPropertyAccessException("line2");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("ivIcon2");
                            throw null;
                        }
                    } else {
                        return;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                    throw null;
                }
            case 1:
                LoginFragment loginFragment = (LoginFragment) this.owner;
                // Only checks that the account field is set; a null field throws, otherwise no
                // view state changes.
                Intrinsics.checkNotNullParameter(loginFragment, "this$0");
                EditText editText2 = loginFragment.accountInput;
                if (editText2 != null) {
                    Editable text2 = editText2.getText();
                    Intrinsics.checkNotNullExpressionValue(text2, "etAccount.text");
                    text2.length();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("etAccount");
                throw null;
            case 2:
                RetrieveFragment retrieveFragment = (RetrieveFragment) this.owner;
                RetrieveFragment.Companion retrieveCompanion = RetrieveFragment.Companion;
                Intrinsics.checkNotNullParameter(retrieveFragment, "this$0");
                // Nothing happens beyond the owner null check.
                return;
            case 3:
                EditDialog editDialog = (EditDialog) this.owner;
                EditDialog.Companion dialogCompanion = EditDialog.Companion;
                Intrinsics.checkNotNullParameter(editDialog, "this$0");
                // Focus always selects the divider. On blur it stays selected only if the field
                // holds text: blur with "abc" keeps it selected, and blur with "" clears it.
                if (hasFocus) {
                    editDialog.getDivider().setSelected(true);
                    return;
                }
                View view3 = editDialog.getDivider();
                if (editDialog.getEditText().getText().toString().length() > 0) {
                    selected = true;
                }
                view3.setSelected(selected);
                return;
        }
    }
}
