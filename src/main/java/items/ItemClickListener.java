package items;

import android.view.View;

import app.dialog.RepeatCustomDialog;

/**
 * The Thursday row of RepeatCustomDialog ({@code index} 5): toggles Thursday (repeatDays[4],
 * Sunday being 0) and redraws the ticks.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final RepeatCustomDialog dialog;
    public final int index;

    public ItemClickListener(RepeatCustomDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        Boolean[] repeatDays = dialog.repeatDays;
        repeatDays[4] = !repeatDays[4];
        dialog.refreshSelection();
    }
}
