/*
 * Declares createPendingTransaction, which takes six values including a sub-device and returns a
 * Disposable. The nested helper calls it with a null last value.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.SubDevice;

import io.reactivex.disposables.Disposable;

public interface LanguageAnimationHost {
    Disposable createPendingTransaction(String transactionId, String title, String originalUrl, SubDevice subDevice, String deviceModelId, String extra);

    final class CreateTransactionHelper {
        // Calls createPendingTransaction with no value for the last argument
        public static void createPendingTransaction(LanguageAnimationHost languageAnimationHost, String str, String str2, String str3, SubDevice subDevice, String str4) {
            // The returned Disposable is dropped, since the helper returns void.
            languageAnimationHost.createPendingTransaction(str, str2, str3, subDevice, str4, null);
        }
    }
}
