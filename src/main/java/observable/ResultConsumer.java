package observable;

import io.reactivex.functions.Consumer;

/**
 * The Rx consumer that the kind-dispatch callbacks (ErrorHandler, DispatchingCallback(2),
 * PresenterConsumer, ApPairingConsumer) implement: accept(obj) runs the body their kind selects.
 */
public interface ResultConsumer extends Consumer {
}
