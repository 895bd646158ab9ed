/*
 * Receives a charge value, logs it at error level under the fragment's tag, writes it into the
 * fragment's editItem and refreshes the view.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.bean.TariffItemBean;

import app.text.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class TariffItemSettingsTariffAction extends Lambda implements Function1 {
    public final TariffItemSettingsFragment this$0;

    public TariffItemSettingsTariffAction(TariffItemSettingsFragment tariffItemSettingsFragment) {
        super(1);
        this.this$0 = tariffItemSettingsFragment;
    }

    @Override
    public final Object invoke(Object chargeArg) {
        // The argument must be a Number, and any boxed numeric type is widened or narrowed to
        // float here.
        float charge = ((Number) chargeArg).floatValue();
        Logger.instance.logError(this.this$0.tag, "charge:" + charge);
        TariffItemBean editItem = this.this$0.editItem;
        // With no editItem, the charge is only logged and dropped, but refreshView still runs.
        if (editItem != null) {
            editItem.setTariff(charge);
        }
        this.this$0.refreshView();
        return Unit.INSTANCE;
    }
}
