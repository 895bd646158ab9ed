/*
 * Wraps the five collaborators for the connect-failed flow into a zero-argument function, so
 * callers can trigger the failure dialog without holding a UI-thread context themselves.
 */
package app.text;

import com.lorrotor.homgar.utils.BleConnectingUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.anko.AsyncKt;

/**
 * Takes no arguments and passes all five dependencies unchanged to a ConnectFailedHandler. That
 * handler goes to AsyncKt.runOnUiThread with bleUtils.context.
 */
public final class ConnectFailedAction extends Lambda implements Function0 {

    @NotNull
    public final BleConnectingUtils bleUtils;

    @NotNull
    public final Function0<Boolean> shouldShowDialog;

    @NotNull
    public final Function0<Unit> onShown;

    @NotNull
    public final Function0<Unit> onHelpClick;

    @NotNull
    public final Function0<Unit> onRetry;

    @Override
    @NotNull
    public final Object invoke() {
        BleConnectingUtils utils = this.bleUtils;
        // The handler receives utils.context as its receiver; when invoked off the main thread it
        // may run after this method has already returned Unit.
        AsyncKt.runOnUiThread(utils.context, new ConnectFailedHandler(utils, this.shouldShowDialog, this.onShown, this.onHelpClick, this.onRetry));
        return Unit.INSTANCE;
    }

    public ConnectFailedAction(BleConnectingUtils bleUtils, Function0<Boolean> shouldShowDialog, Function0<Unit> onShown, Function0<Unit> onHelpClick, Function0<Unit> onRetry) {
        // Arity 0 matches the Function0 contract.
        super(0);
        this.bleUtils = bleUtils;
        this.shouldShowDialog = shouldShowDialog;
        this.onShown = onShown;
        this.onHelpClick = onHelpClick;
        this.onRetry = onRetry;
    }
}
