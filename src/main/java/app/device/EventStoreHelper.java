package app.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.text.FileUtils;
import app.text.TextManager;
import emitters.SourceCreator;
import io.reactivex.functions.Consumer;
import observable.OnSubscribe;
import persistence.EventStore;
import priority.PriorityMapping;
import transport.AutoTransportContext;
import transport.TransportContext;

/**
 * Implements several callback interfaces in one class. kind selects the behaviour only in accept
 * and apply; the other callbacks ignore it.
 */
public final class EventStoreHelper implements Consumer, ActivityResultCallback, OnSubscribe, EventStore.EventStoreListener, LibraryVersionComponent.VersionExtractor {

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
    public final Object apply(Object obj) {
        // Kind 4 expects a database, while kind 5 and any other kind expect a cursor.
        switch (this.kind) {
            case 4: {
                // transport contexts that still have stored events
                SQLiteDatabase database = (SQLiteDatabase) obj;
                // distinct collapses the join, which yields one row per stored event, to one row
                // per context. Kind 5 reads columns by position, so the select order must stay as
                // written.
                return (List) EventStore.readCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), new EventStoreHelper(5));
            }
            case 5: {
                Cursor cursor = (Cursor) obj;
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    AutoTransportContext.Builder builder = TransportContext.builder();
                    builder.setBackendName(cursor.getString(1));
                    builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
                    String string = cursor.getString(3);
                    // Extras are stored as Base64 text, and a null column stays null.
                    builder.extras = string == null ? null : Base64.decode(string, 0);
                    arrayList.add(builder.build());
                }
                return arrayList;
            }
            default: {
                // Advances the cursor and reports whether a row was there.
                return Boolean.valueOf(((Cursor) obj).moveToNext());
            }
        }
    }

    /**
     * Emits the English text file parsed as JSON. A missing file emits nothing at all, neither a
     * value nor an error, while read and parse failures go to onError.
     */
    @Override
    public final void subscribe(SourceCreator.Emitter emitter) {
        TextManager.Companion textManager = TextManager.Companion;
        try {
            String languageDir = FileUtils.getLanguageDir();
            // languageDir is joined without a separator, so it must end with one.
            File file = new File(languageDir + "text_en.json");
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] bArr = new byte[fileInputStream.available()];
                fileInputStream.read(bArr);
                fileInputStream.close();
                Charset forName = Charset.forName("UTF-8");
                emitter.onNext(new JSONObject(new String(bArr, forName)));
            }
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    @Override
    public final String extract(Object obj) {
        return FirebaseCommonRegistrar.d((Context) obj);
    }
}
