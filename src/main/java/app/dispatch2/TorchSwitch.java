/*
 * Completion callback that runs a CompleterTask with the attached completer and the torch flag on
 * the controller's executor, then returns a label such as "enableTorch: true".
 */
package app.dispatch2;

import futures.CompleterSource;

public final class TorchSwitch implements CompleterSource.CompletionCallback {
    public final CameraController controller;
    public final boolean torchOn;

    public TorchSwitch(CameraController cameraController, boolean torchOn) {
        this.controller = cameraController;
        this.torchOn = torchOn;
    }

    @Override
    public final String onAttach(CompleterSource.ResultCompleter completer) {
        // The completer is handed on to the task and is not completed here.
        this.controller.executor.execute(new CompleterTask(this.controller, completer, this.torchOn, 0));
        return "enableTorch: " + this.torchOn;
    }
}
