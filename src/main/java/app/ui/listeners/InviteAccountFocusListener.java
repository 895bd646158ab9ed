/*
 * Focus listener shared by two screens, with the index choosing which one. On each focus change it
 * sets the selected state of an icon, and on the invite screen also a line, so their
 * selected-state drawing follows focus and what has been typed. Both target types are held in a
 * field typed View.OnCreateContextMenuListener and cast per branch. A target that does not fit the
 * index therefore throws ClassCastException on the first focus change.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpInviteMemberFragment;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;

import kotlin.jvm.internal.Intrinsics;

public final class InviteAccountFocusListener implements View.OnFocusChangeListener {
    /**
     * 0 selects the SpInviteMemberFragment branch; every other value selects the WaterVolumeDialog
     * branch.
     */
    public final int index;
    public final View.OnCreateContextMenuListener listener;

    @Override
    public final void onFocusChange(final View view, final boolean selected) {
        switch (this.index) {
            case 0: {
                final SpInviteMemberFragment spInviteMemberFragment = (SpInviteMemberFragment) this.listener;
                final int mode_DEFAULT = SpInviteMemberFragment.MODE_DEFAULT;
                Intrinsics.checkNotNullParameter(spInviteMemberFragment, "this$0");
                final EditText editText = spInviteMemberFragment.accountInput;
                if (editText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etAccount");
                    throw null;
                }
                // Example: focus enters an empty field, so the icon and line become selected. The
                // user then types and focus leaves; the length is no longer 0, so both stay
                // selected and a filled field keeps its highlight.
                CharSequence text = editText.getText();
                Intrinsics.checkNotNullExpressionValue(text, "etAccount.text");
                // Focus highlight only follows focus while the account field is empty.
                if (text.length() == 0) {
                    final ImageView imageView = spInviteMemberFragment.iconImage;
                    if (imageView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivIcon1");
                        throw null;
                    }
                    imageView.setSelected(selected);
                    final View view2 = spInviteMemberFragment.secondLine;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("line2");
                        throw null;
                    }
                    view2.setSelected(selected);
                }
                break;
            }
            default: {
                final WaterVolumeDialog waterVolumeDialog = (WaterVolumeDialog) this.listener;
                final int defaultIndex = WaterVolumeDialog.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(waterVolumeDialog, "this$0");
                // Gaining focus always selects the icon, whatever the input holds.
                if (selected) {
                    waterVolumeDialog.ivIcon.setSelected(true);
                    break;
                }
                // On losing focus, the icon stays selected only if the input has text. For "12"
                // the length is 2, which is above 0, so it gives true; an empty input gives false.
                final ImageView ivIcon = waterVolumeDialog.ivIcon;
                boolean selected2 = false;
                Label_0153: {
                    if (waterVolumeDialog.etInput.getText().toString().length() > 0) {
                        selected2 = true;
                        break Label_0153;
                    }
                    selected2 = false;
                    break Label_0153;
                }
                ivIcon.setSelected(selected2);
                break;
            }
        }
    }

    /**
     * The arguments come target first, then index.
     */
    public InviteAccountFocusListener(final View.OnCreateContextMenuListener listener, final int index) {
        this.index = index;
        this.listener = listener;
    }
}
