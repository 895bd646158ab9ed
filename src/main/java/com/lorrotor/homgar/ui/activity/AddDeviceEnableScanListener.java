/*
 * On a HintDialog click, switches image analysis back on in the activity's camera scanner so
 * scanned frames are processed again. The dialog itself is not dismissed here.
 */
package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.king.camera.scan.BaseCameraScan;

public final class AddDeviceEnableScanListener extends Lambda implements Function1 {

    public final AddDeviceScanCodeActivity activity;

    public AddDeviceEnableScanListener(AddDeviceScanCodeActivity addDeviceScanCodeActivity) {
        super(1);
        this.activity = addDeviceScanCodeActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        BaseCameraScan cameraScan = this.activity.cameraScan;
        // cameraScan is a late-initialised property; reading it before it is set throws
        // UninitializedPropertyAccessException naming mCameraScan.
        if (cameraScan == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraScan");
            // Never reached, because the helper always throws; the throw lets the compiler treat
            // cameraScan as non-null afterwards.
            throw null;
        }
        cameraScan.setAnalyzeImage(true);
        return Unit.INSTANCE;
    }
}
