/*
 * Click handler for a RepeatDialog option that stores a selected value chosen by repeatType and
 * calls updateSelection; it neither dismisses the dialog nor calls onSelected.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// 重复类型为2时选中值设为2，否则设为1
public final class OptionToggleListener extends Lambda implements Function1 {
    public final RepeatDialog owner;

    public OptionToggleListener(RepeatDialog repeatDialog){
        super(1);
        this.owner = repeatDialog;
    }

    @Override
    public Object invoke(Object view) {
        this.invoke((View)view);
        return Unit.INSTANCE;
    }

    public final void invoke(@org.jetbrains.annotations.NotNull View it) {
        // e.g. repeatType 2 gives selected 2, and any other type, such as 1, gives 1.
        owner.selected = owner.repeatType != 2 ? 1 : 2;
        owner.updateSelection();
    }
}
