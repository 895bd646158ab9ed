package com.lorrotor.homgar.ui.fragment.device;

import app.ui.adapter.TransferSubDeviceAdapter;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Queues every selectable sub-device, then starts the next connection.
 */
public final class TransferSelectAllAction extends Lambda implements Function1 {
    public final TransferSubDeviceFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        TransferSubDeviceFragment transferSubDeviceFragment = this.fragment;
        // size holds the last index. An empty list gives -1 and skips the loop, but
        // connectNext still runs.
        int size = transferSubDeviceFragment.getSubDeviceList().size() - 1;
        if (size >= 0) {
            int i = 0;
            while (true) {
                int i2 = i + 1;
                Object obj2 = transferSubDeviceFragment.getSubDeviceList().get(i);
                Intrinsics.checkNotNullExpressionValue(obj2, "subDeviceList[index]");
                TransferSubDeviceFragment.SubDeviceBean subDeviceBean = (TransferSubDeviceFragment.SubDeviceBean) obj2;
                // Only status 1 entries that are not yet selected change, and they become status
                // 2. This keeps duplicates out of waitAddList and leaves other statuses alone.
                if (subDeviceBean.status == 1 && !transferSubDeviceFragment.getWaitAddList().contains(Integer.valueOf(i))) {
                    subDeviceBean.status = 2;
                    transferSubDeviceFragment.getWaitAddList().add(Integer.valueOf(i));
                    TransferSubDeviceAdapter transferSubDeviceAdapter = transferSubDeviceFragment.deviceAdapter;
                    if (transferSubDeviceAdapter != null) {
                        // The adapter row at the same index is replaced and redrawn once per
                        // changed entry.
                        transferSubDeviceAdapter.beanList.set(i, subDeviceBean);
                        transferSubDeviceAdapter.notifyDataSetChanged();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                        throw null;
                    }
                }
                if (i2 > size) {
                    break;
                }
                i = i2;
            }
        }
        transferSubDeviceFragment.connectNext();
        return Unit.INSTANCE;
    }

    public TransferSelectAllAction(TransferSubDeviceFragment transferSubDeviceFragment) {
        super(1);
        this.fragment = transferSubDeviceFragment;
    }
}
