/*
 * Click handler for a RepeatDialog option: it writes a new value into the dialog's selected field
 * and calls updateSelection to redraw, leaving the dialog open and onSelected uncalled.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// 重复类型为2时选中值设为3，否则设为2
public final class OptionSwitchListener extends Lambda implements Function1 {
    public final RepeatDialog owner;

    public OptionSwitchListener(RepeatDialog repeatDialog){
        super(1);
        this.owner = repeatDialog;
    }

    @Override
    public Object invoke(Object view) {
        this.invoke((View)view);
        return Unit.INSTANCE;
    }

    public final void invoke(@org.jetbrains.annotations.NotNull View it) {
        // e.g. repeatType 2 gives selected 3, while repeatType 1 gives 2.
        owner.selected = owner.repeatType == 2 ? 3 : 2;
        owner.updateSelection();
    }
}
