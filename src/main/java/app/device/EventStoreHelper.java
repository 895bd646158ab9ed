/*
 * Bundles three unrelated callbacks in one class. accept casts its value to Integer.
 * onActivityResult casts its result to ActivityResult. subscribe reads the English text file from
 * the language directory and emits its content as one JSONObject. Only accept reads the kind
 * field.
 */
package app.device;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

import app.text.FileUtils;
import app.text.TextManager;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * Implements several callback interfaces in one class. kind selects the behaviour only in accept;
 * the other callbacks ignore it.
 */
public final class EventStoreHelper implements Consumer, ActivityResultCallback, ObservableOnSubscribe<JSONObject> {

    public final int kind;

    public EventStoreHelper(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Object obj) {
        // the value is only type-checked, not used
        switch (this.kind) {
            case 0: {
                Integer value = (Integer) obj;
                break;
            }
            default: {
                Integer value = (Integer) obj;
                break;
            }
        }
    }

    @Override
    public final void onActivityResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        AddMainDeviceWifiFragment.Companion companion = AddMainDeviceWifiFragment.Companion;
    }

    @Override
    public final void subscribe(ObservableEmitter<JSONObject> emitter) {
        TextManager.Companion textManager = TextManager.Companion;
        // Any exception from opening, reading or JSON parsing is handed to emitter.onError rather
        // than thrown to the subscriber's thread.
        try {
            String languageDir = FileUtils.getLanguageDir();
            // The path is plain string concatenation, so languageDir must end with a separator:
            // "/data/lang/" gives "/data/lang/text_en.json".
            File file = new File(languageDir + "text_en.json");
            // When the file does not exist, this method neither emits a value nor signals an
            // error.
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] bArr = new byte[fileInputStream.available()];
                fileInputStream.read(bArr);
                fileInputStream.close();
                Charset forName = Charset.forName("UTF-8");
                // The bytes are decoded as UTF-8 and parsed as a whole; a file that is not one
                // JSON object raises JSONException, which reaches onError.
                emitter.onNext(new JSONObject(new String(bArr, forName)));
            }
        } catch (Exception e) {
            emitter.onError(e);
        }
    }
}
