/*
 * Click handler that closes the BluetoothPermissionDialog it was built with, shaped as a Kotlin
 * one-argument function so it can be passed wherever a view-click lambda is expected.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.BluetoothPermissionDialog;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 *  蓝牙权限视图 关闭监听
 */
public final class BluetoothPermissionDismissListener extends Lambda implements Function1 {
    public final BluetoothPermissionDialog dialog;

    public BluetoothPermissionDismissListener(BluetoothPermissionDialog bluetoothPermissionDialog) {
        super(1);
        dialog = bluetoothPermissionDialog;
    }

    /**
     * The untyped entry point casts its argument to View, so any other argument type throws
     * ClassCastException, and it returns Unit.INSTANCE as a Kotlin Unit function must.
     */
    @Override
    public Object invoke(Object view) {
        this.invoke((View)view);
        return Unit.INSTANCE;
    }

    public final void invoke(@org.jetbrains.annotations.NotNull View it) {
        dialog.dismiss();
    }
}
