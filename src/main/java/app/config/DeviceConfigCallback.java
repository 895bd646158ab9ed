package app.config;

import io.reactivex.functions.Consumer;

/**
 * A consumer of the values of a device configuration request.
 */
public interface DeviceConfigCallback extends Consumer<Object> {
}
