/*
 * Two-argument callback for an EditDialog that accepts a room name. It closes the dialog, shows
 * the name in tvName and enables btnSave only for a non-empty name. After calling clearSelection
 * on the fragment, it marks as selected whichever of the five preset labels tvOne to tvFive has
 * exactly that text. The labels are checked in order and the search stops at the first match, so
 * this method selects at most one label. Each view field is read from the fragment and throws
 * UninitializedPropertyAccessException if it is still null.
 */
package com.lorrotor.homgar.ui.fragment.home;

import android.view.View;
import android.widget.TextView;

import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class CreateRoomNameHandler extends Lambda implements Function2 {
    public final CreateRoomFragment fragment;

    public CreateRoomNameHandler(CreateRoomFragment createRoomFragment) {
        super(2);
        this.fragment = createRoomFragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        invoke((EditDialog) obj, (String) obj2);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull EditDialog editDialog, @NotNull String str) {
        Intrinsics.checkNotNullParameter(editDialog, "dialog");
        Intrinsics.checkNotNullParameter(str, "value");
        // The dialog is dismissed before any view access, so it closes even if a later view field
        // turns out to be uninitialized and throws.
        editDialog.dismiss();
        TextView tvName = this.fragment.tvName;
        if (tvName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvName");
        }
        tvName.setText(str);
        View btnSave = this.fragment.btnSave;
        if (btnSave == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSave");
        }
        // Only the length is tested, not trimmed content, so a name of two spaces (length 2) still
        // enables saving, while "" (length 0) disables it.
        btnSave.setEnabled(str.length() != 0);
        CreateRoomFragment createRoomFragment = this.fragment;
        createRoomFragment.clearSelection();
        TextView tvOne = createRoomFragment.tvOne;
        if (tvOne == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvOne");
        }
        // The comparison uses equals on the label's current text, so it is exact and
        // case-sensitive: "Kitchen" does not match "kitchen" or "Kitchen ".
        if (Intrinsics.areEqual(str, tvOne.getText().toString())) {
            TextView selectedView = createRoomFragment.tvOne;
            if (selectedView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvOne");
            }
            selectedView.setSelected(true);
            // Returning here skips the remaining labels, so if two labels show the same text only
            // the earlier one is selected.
            return;
        }
        TextView tvTwo = createRoomFragment.tvTwo;
        if (tvTwo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTwo");
        }
        if (Intrinsics.areEqual(str, tvTwo.getText().toString())) {
            TextView selectedView = createRoomFragment.tvTwo;
            if (selectedView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvTwo");
            }
            selectedView.setSelected(true);
            return;
        }
        TextView tvThree = createRoomFragment.tvThree;
        if (tvThree == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvThree");
        }
        if (Intrinsics.areEqual(str, tvThree.getText().toString())) {
            TextView selectedView = createRoomFragment.tvThree;
            if (selectedView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvThree");
            }
            selectedView.setSelected(true);
            return;
        }
        TextView tvFour = createRoomFragment.tvFour;
        if (tvFour == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvFour");
        }
        if (Intrinsics.areEqual(str, tvFour.getText().toString())) {
            TextView selectedView = createRoomFragment.tvFour;
            if (selectedView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvFour");
            }
            selectedView.setSelected(true);
        } else {
            TextView tvFive = createRoomFragment.tvFive;
            if (tvFive == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvFive");
            }
            if (Intrinsics.areEqual(str, tvFive.getText().toString())) {
                TextView selectedView = createRoomFragment.tvFive;
                if (selectedView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvFive");
                }
                // When none of the five labels matches, this method selects nothing after
                // clearSelection.
                selectedView.setSelected(true);
            }
        }
    }
}
