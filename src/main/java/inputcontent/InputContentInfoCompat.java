/*
 * Gives one interface over rich-content details (content URI, description and link URI) across SDK
 * levels. On API 25 and later the data sits in a platform InputContentInfo, and each call forwards
 * to it. Below that, a plain holder keeps the three values, returns null from getInfo and ignores
 * requestPermission. The three-argument constructor picks the implementation by SDK level, while
 * the other constructor adopts an existing API 25 wrapper as is.
 */
package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

/**
 * Helper for accessing features in {@link android.view.inputmethod.InputContentInfo} in a
 * backwards compatible fashion.
 *
 */
public final class InputContentInfoCompat {
  public interface InputContentInfoImpl {

    Object getInfo();

    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    void requestPermission();
  }

  public static final class InputContentInfoApi25 implements InputContentInfoCompat.InputContentInfoImpl {

    @Override
    public final Object getInfo() {
      return this.info;
    }

    @Override
    public final Uri getContentUri() {
      return this.info.getContentUri();
    }

    @Override
    public final void requestPermission() {
      this.info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
      return this.info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
      return this.info.getDescription();
    }

    /**
     * Adopts an existing platform object; anything other than an InputContentInfo fails the cast
     * with ClassCastException.
     */
    public InputContentInfoApi25(Object info) {
      this.info = (InputContentInfo) info;
    }

    public InputContentInfoApi25(Uri contentUri, ClipDescription description, Uri linkUri) {

      this.info = new InputContentInfo(contentUri, description, linkUri);

    }

    public final InputContentInfo info;
  }

  public static final class InputContentInfoBase implements InputContentInfoCompat.InputContentInfoImpl {

    @Override
    public final Object getInfo() {
      // No platform object exists on this path, so callers get null here.
      return null;
    }

    @Override
    public final Uri getContentUri() {
      return this.contentUri;
    }

    /**
     * There is nothing to request on this path; the call returns without effect.
     */
    @Override
    public final void requestPermission() {
    }

    @Override
    public final Uri getLinkUri() {
      return this.linkUri;
    }

    @Override
    public final ClipDescription getDescription() {
      return this.description;
    }

    public InputContentInfoBase(Uri contentUri, ClipDescription description, Uri linkUri) {
      this.contentUri = contentUri;
      this.description = description;
      this.linkUri = linkUri;
    }

    public final Uri contentUri;
    public final ClipDescription description;
    public final Uri linkUri;
  }

  public final InputContentInfoImpl impl;

  public InputContentInfoCompat(Uri contentUri, ClipDescription description, Uri linkUri) {

    // The SDK check keeps InputContentInfo from being constructed on releases before API 25.
    if (Build.VERSION.SDK_INT >= 25) {
      this.impl = new InputContentInfoApi25(contentUri, description, linkUri);
    } else {
      this.impl = new InputContentInfoBase(contentUri, description, linkUri);
    }

  }

  public InputContentInfoCompat(InputContentInfoApi25 impl) {
    this.impl = impl;
  }
}
