/*
 * Click handler on RepeatDialog that resets selected to 0 and redraws it. For repeatType 1 or 2 it
 * then reports that 0 through onSelected and dismisses the dialog.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// 重复循环  -- 清除选中值，并在重复类型为1或2时回调后关闭
public final class SelectionConfirmListener extends Lambda implements Function1{
    public final RepeatDialog owner;

    public SelectionConfirmListener(RepeatDialog repeatDialog){
        super(1);
        this.owner = repeatDialog;
    }

    @Override
    public Object invoke(Object view) {
        this.invoke((View)view);
        return Unit.INSTANCE;
    }

    public final void invoke(@org.jetbrains.annotations.NotNull View it) {
        owner.selected = 0;
        // updateSelection runs before the callback, so the dialog shows the cleared choice. Any
        // repeatType other than 1 or 2, e.g. 3, leaves the dialog open and onSelected uncalled.
        owner.updateSelection();
        int repeatType = owner.repeatType;
        if (repeatType == 1) {
            owner.onSelected.invoke(owner.selected);
            owner.dismiss();
        } else if (repeatType == 2) {
            owner.onSelected.invoke(owner.selected);
            owner.dismiss();
        }

    }
}
