/*
 * Focus listener used by two fragments, chosen by type: 0 for SpDeleteAccountFragment and any
 * other value for RegisterPasswordFragment, to which the stored fragment is then cast. For type 0
 * it highlights the password icon and underline through their selected state. Focus selects both,
 * and on blur they stay selected only when the password field has text. The other branch only
 * checks that the cast fragment is non-null and changes no view.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpDeleteAccountFragment;
import com.lorrotor.homgar.ui.fragment.login.RegisterPasswordFragment;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordFocusListener implements View.OnFocusChangeListener {
    public final int type;
    public final BaseMvpFragment fragment;

    public PasswordFocusListener(BaseMvpFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int type = this.type;
        // Starts true and is cleared when the password is empty; it is never set back to true.
        boolean selected = true;
        if (type == 0) {
            SpDeleteAccountFragment spDeleteAccountFragment = (SpDeleteAccountFragment) this.fragment;
            // Throws if the fragment is null; a fragment of another class fails earlier, at the
            // cast.
            Intrinsics.checkNotNullParameter(spDeleteAccountFragment, "this$0");
            // Gaining focus selects both views, whatever the field holds.
            if (hasFocus) {
                ImageView iconView = spDeleteAccountFragment.iconImageView;
                if (iconView != null) {
                    iconView.setSelected(true);
                    View lineView = spDeleteAccountFragment.lineView;
                    if (lineView != null) {
                        lineView.setSelected(true);
                        return;
                    } else {
                        // The helper always throws, using the property names line, ivIcon and
                        // etPassword; throw null is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("line");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("ivIcon");
                    throw null;
                }
            } else {
                ImageView iconView = spDeleteAccountFragment.iconImageView;
                if (iconView != null) {
                    EditText passwordEdit = spDeleteAccountFragment.passwordEditText;
                    if (passwordEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                        throw null;
                    } else if (passwordEdit.getText().length() <= 0) {
                        selected = false;
                    }
                    iconView.setSelected(selected);
                    View lineView = spDeleteAccountFragment.lineView;
                    if (lineView != null) {
                        EditText passwordEditForLine = spDeleteAccountFragment.passwordEditText;
                        if (passwordEditForLine == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                            throw null;
                        } else if (passwordEditForLine.getText().length() <= 0) {
                            selected = false;
                        }
                        lineView.setSelected(selected);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("line");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("ivIcon");
                throw null;
            }
        } else {
            RegisterPasswordFragment registerPasswordFragment = (RegisterPasswordFragment) this.fragment;
            int index = RegisterPasswordFragment.DEFAULT_INDEX;
            // Throws if the cast fragment is null; nothing else happens for this type.
            Intrinsics.checkNotNullParameter(registerPasswordFragment, "this$0");
        }
    }
}
