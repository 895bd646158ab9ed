/*
 * Focus listener for the old-password field of SpChangePasswordFragment that highlights icon1 and
 * line1 by toggling their selected state. Gaining focus selects both, while losing focus leaves
 * them selected only when etOldPassword holds text, so a filled field stays highlighted. If any of
 * those views is still unset, it throws an uninitialized-property exception named after the Kotlin
 * property.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpChangePasswordFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ChangePasswordFocusListener implements View.OnFocusChangeListener {
    public final SpChangePasswordFragment fragment;

    public ChangePasswordFocusListener(SpChangePasswordFragment spChangePasswordFragment) {
        this.fragment = spChangePasswordFragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        SpChangePasswordFragment spChangePasswordFragment = this.fragment;
        int index = SpChangePasswordFragment.DEFAULT_INDEX;
        
        boolean selected = false;
        // On focus both views are selected, whatever the field holds.
        if (hasFocus) {
            ImageView iconView = spChangePasswordFragment.icon1;
            if (iconView != null) {
                iconView.setSelected(true);
                View lineView = spChangePasswordFragment.line1;
                if (lineView != null) {
                    lineView.setSelected(true);
                    return;
                } else {
                    // The helper always throws, so throw null is never reached and only ends the
                    // branch.
                    Intrinsics.throwUninitializedPropertyAccessException("line1");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("ivIcon1");
                throw null;
            }
        } else {
            ImageView iconView = spChangePasswordFragment.icon1;
            if (iconView != null) {
                // The text is read again for the line below, but selected is never reset to false,
                // so both views get the same value: "abc" selects both, and an empty field clears
                // both.
                EditText passwordEdit = spChangePasswordFragment.etOldPassword;
                if (passwordEdit == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etOldPassword");
                    throw null;
                } else if (passwordEdit.getText().length() > 0) {
                    selected = true;
                }
                iconView.setSelected(selected);
                View lineView = spChangePasswordFragment.line1;
                if (lineView != null) {
                    EditText passwordEditForLine = spChangePasswordFragment.etOldPassword;
                    if (passwordEditForLine == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("etOldPassword");
                        throw null;
                    } else if (passwordEditForLine.getText().length() > 0) {
                        selected = true;
                    }
                    lineView.setSelected(selected);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("line1");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("ivIcon1");
            throw null;
        }
    }
}
