/*
 * Keeps the edit dialog's clear button in step with its text. After each edit the button is shown
 * when the field holds at least one character and hidden when the field is empty.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.EditDialog;
import kotlin.jvm.internal.Intrinsics;

public final class ClearButtonTextWatcher implements TextWatcher {
   public final EditDialog dialog;

   public ClearButtonTextWatcher(EditDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public final void afterTextChanged(Editable s) {
      Intrinsics.checkNotNullParameter(s, "s");
      int length = s.length();
      boolean hasText;
      if (length > 0) {
         hasText = true;
      } else {
         hasText = false;
      }

      View clearButton;
      if (hasText) {
         clearButton = this.dialog.getClearButton();
         if (clearButton != null) {
            // 0 is View.VISIBLE.
            clearButton.setVisibility(0);
         }
      } else {
         clearButton = this.dialog.getClearButton();
         if (clearButton != null) {
            // 4 is View.INVISIBLE, so the button keeps its layout space and the row does not shift
            // when it hides; a null button is skipped in both branches.
            clearButton.setVisibility(4);
         }
      }

   }
}
