package app.capture;

import app.camera.ResultCallbackHolder;

/** Forwards image-available callbacks with the wrapping {@link ProcessingImageProxy} as the source. */
public final class ForwardingCallback implements ResultCallbackHolder.Callback {
  public final ProcessingImageProxy owner;
  public final ResultCallbackHolder.Callback callback;

  public ForwardingCallback(ProcessingImageProxy owner, ResultCallbackHolder.Callback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onResult(ResultCallbackHolder resultProxy) {
    // Reports the owner instead of the delegate, so listeners acquire tagged images through it.
    callback.onResult(owner);
  }
}
