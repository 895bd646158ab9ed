/*
 * Wraps an InputConnection so that content commits reach the stored callback before they reach the
 * wrapped target.
 */
package inputcontent;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.dispatch2.RequestResultCallback;

public final class CommitContentConnection extends InputConnectionWrapper {

  public final CommitContentListener callback;

  public CommitContentConnection(InputConnection target, RequestResultCallback callback) {
    // The false flag makes the wrapper immutable, so setTarget cannot swap the target later.
    super(target, false);
    this.callback = callback;
  }

  @Override
  public final boolean commitContent(InputContentInfo inputContentInfo, int flags,
      Bundle opts) {
    CommitContentListener callback = this.callback;
    // The || short-circuit means the target sees the commit only if the callback returns false.
    // Below API 25, or when the info is null, the callback receives null instead of a wrapper.
    return ((RequestResultCallback) callback).commitContent(
        inputContentInfo == null || Build.VERSION.SDK_INT < 25 ? null
            : new InputContentInfoCompat(
                new InputContentInfoCompat.InputContentInfoApi25(inputContentInfo)), flags,
        opts) || super.commitContent(inputContentInfo, flags, opts);
  }
}
