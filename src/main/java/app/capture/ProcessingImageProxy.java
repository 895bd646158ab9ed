package app.capture;

import android.util.ArrayMap;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.ImageProxy;

import java.util.concurrent.Executor;

import app.camera.ResultCallbackHolder;
import app.camera.TagBundle;
import app.handler.SettableImageProxy;
import app.image.ImageInfoImpl;
import app.metadata.TagInfo;
import navigation.DeviceNavigator;

/**
 * Wraps a {@link ResultCallbackHolder} and returns acquired images as SettableImageProxy carrying
 * the tag of the pending request.
 */
public final class ProcessingImageProxy implements ResultCallbackHolder {
  /** The delegate result callback holder to acquire image from. */
  public final ResultCallbackHolder delegate;

  /**
   * The request for the next acquiring image.
   *
   * <p>This will be used to create the extra image metadata for SettableImageProxy.
   */
  public ImageCaptureController pendingRequest;

  public ProcessingImageProxy(ResultCallbackHolder delegate) {
    this.delegate = delegate;
  }

  /**
   * A null image is returned as null. Otherwise a pending request must be set, and each wrapped
   * image consumes it.
   */
  public SettableImageProxy wrapImage(ImageProxy image) {
    if (image == null) {
      return null;
    }

    // Propagate the pending request's tag to the image.
    DeviceNavigator.checkState(pendingRequest != null, "Pending request should not be null");
    // Only the first tag value is used, so tagValues must not be empty.
    Pair pair = new Pair<>(pendingRequest.tagKey,
            pendingRequest.tagValues.get(0));
    TagBundle tagBundle = TagBundle.EMPTY;
    ArrayMap<String, Object> tagMap = new ArrayMap<>();
    tagMap.put((String) pair.first, pair.second);
    TagBundle newTagBundle = new TagBundle(tagMap);


    // Cleared so that a second image without a new request fails the state check.
    pendingRequest = null;
    return new SettableImageProxy(image, new Size(image.getWidth(), image.getHeight()),
            new ImageInfoImpl(
                    new TagInfo(null, newTagBundle, image.getImageInfo().a())));
  }

  @Override
  public void flush() {
    this.delegate.flush();
  }

  @Override
  public void setOnImageAvailableListener(ResultCallbackHolder.Callback listener, Executor executor) {
      // The listener is wrapped so its callbacks name this proxy rather than the delegate.
      delegate.setOnImageAvailableListener(
              new ForwardingCallback(this, listener), executor);
  }

  @Override
  public int getWidth() {
    return this.delegate.getWidth();
  }

  @Override
  public int getHeight() {
    return this.delegate.getHeight();
  }

  @Override
  public int getImageFormat() {
    return this.delegate.getImageFormat();
  }

  @Override
  public int getMaxImages() {
    return this.delegate.getMaxImages();
  }

  @Override
  public Surface getSurface() {
    return this.delegate.getSurface();
  }

  @Override
  public ImageProxy acquireNextImage() {
    return wrapImage(this.delegate.acquireNextImage());
  }


  @Override
  public ImageProxy acquireLatestImage() {
    return wrapImage(this.delegate.acquireLatestImage());
  }

  @Override
  public void close() {
    this.delegate.close();
  }
}
