/*
 * Focus listener shared by three fragments, chosen by type: 1 for AddMainDeviceWifiFragment, 0 for
 * SpChangePasswordFragment and any other value for RegisterFragment. The stored fragment is cast
 * to the class the type selects, so a mismatched pair throws ClassCastException on the first focus
 * change. Types 1 and 0 toggle the selected state of an icon and an underline, while the
 * RegisterFragment branch changes no view. Views that are still unset throw uninitialized-property
 * exceptions named after the Kotlin property.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpChangePasswordFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.lorrotor.homgar.ui.fragment.login.RegisterFragment;

import kotlin.jvm.internal.Intrinsics;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    /**
     * Picks the branch in onFocusChange and must match the class of the fragment passed in.
     */
    public final int type;
    public final BaseFragment fragment;

    public FocusHighlightListener(BaseFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int type = this.type;
        boolean result = false;
        if (type == 1) {
            AddMainDeviceWifiFragment addMainDeviceWifiFragment = (AddMainDeviceWifiFragment) this.fragment;
            AddMainDeviceWifiFragment.Companion companion = AddMainDeviceWifiFragment.Companion;
            Intrinsics.checkNotNullParameter(addMainDeviceWifiFragment, "this$0");
            EditText passwordInput = addMainDeviceWifiFragment.etPassword;
            if (passwordInput != null) {
                CharSequence text = passwordInput.getText();
                // result is true only for a null or empty password, so once text is typed, ivIcon2
                // and line2 keep their state as focus comes and goes.
                if (text == null || text.length() == 0) {
                    result = true;
                }
                if (result) {
                    ImageView secondIcon = addMainDeviceWifiFragment.ivIcon2;
                    if (secondIcon != null) {
                        // Both views follow focus directly: selected on gaining focus and cleared
                        // on losing it.
                        secondIcon.setSelected(hasFocus);
                        View lineView = addMainDeviceWifiFragment.line2;
                        if (lineView != null) {
                            lineView.setSelected(hasFocus);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("line2");
                            // The helper always throws, so throw null is never reached.
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivIcon2");
                        throw null;
                    }
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                throw null;
            }
        } else if (type != 0) {
            RegisterFragment registerFragment = (RegisterFragment) this.fragment;
            Intrinsics.checkNotNullParameter(registerFragment, "this$0");
            // Throws if etAccount is unset or its text is null; otherwise the branch returns
            // without touching any view.
            EditText accountEdit = registerFragment.etAccount;
            if (accountEdit != null) {
                CharSequence accountText = accountEdit.getText();
                Intrinsics.checkNotNullExpressionValue(accountText, "etAccount.text");
                accountText.length();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("etAccount");
                throw null;
            }
        } else {
            SpChangePasswordFragment spChangePasswordFragment = (SpChangePasswordFragment) this.fragment;
            int index = SpChangePasswordFragment.DEFAULT_INDEX;
            
            // Same rule as the old-password listener, but for icon2, line2 and etNewPassword:
            // focus selects both, and blur keeps them selected only if the field has text.
            if (hasFocus) {
                ImageView iconView = spChangePasswordFragment.icon2;
                if (iconView != null) {
                    iconView.setSelected(true);
                    View lineView = spChangePasswordFragment.line2;
                    if (lineView != null) {
                        lineView.setSelected(true);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("line2");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("ivIcon2");
                    throw null;
                }
            } else {
                ImageView iconView = spChangePasswordFragment.icon2;
                if (iconView != null) {
                    // result starts false and is only ever set to true, so icon and line get the
                    // same value from the same text, for example both cleared for an empty field.
                    EditText passwordEdit = spChangePasswordFragment.etNewPassword;
                    if (passwordEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("etNewPassword");
                        throw null;
                    } else if (passwordEdit.getText().length() > 0) {
                        result = true;
                    }
                    iconView.setSelected(result);
                    View lineView = spChangePasswordFragment.line2;
                    if (lineView != null) {
                        EditText passwordEditForLine = spChangePasswordFragment.etNewPassword;
                        if (passwordEditForLine == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etNewPassword");
                            throw null;
                        } else if (passwordEditForLine.getText().length() > 0) {
                            result = true;
                        }
                        lineView.setSelected(result);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("line2");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("ivIcon2");
                throw null;
            }
        }
    }
}
