/*
 * Makes sure the prebuilt country database is on disk before anything opens it. When the file is
 * absent, ensureDatabase copies the bundled Country.db asset into the database directory in
 * 1024-byte chunks and then calls itself, so the existing-file branch builds a CountryOpenHelper
 * on the application context. The constructor stores itself in the static instance before helper
 * is set, and helper stays null when the copy fails.
 */
package app.data.store;

import android.content.Context;

import app.text.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class CountryDbManager {
    public static CountryDbManager instance;
    public final String tag;
    public final Context context;
    public CountryOpenHelper helper;
    public final String dbDirectory;

    public CountryDbManager(Context context) {
        this.context = context;
        this.tag = CountryDbManager.class.getSimpleName();
        // The directory CountryOpenHelper opens Country.db in (on a device, for its first user,
        // /data/data/com.lorrotor.homgar/databases/).
        this.dbDirectory = context.getDatabasePath("Country.db").getParent() + "/";
        instance = this;
        // Runs last because ensureDatabase reads both tag and dbDirectory.
        helper = ensureDatabase();
    }


    public final synchronized CountryOpenHelper ensureDatabase() {
        CountryOpenHelper result;
        String dbPath = dbDirectory + "Country.db";
        File file = new File(dbPath);
        if (file.exists()) {
            Logger.logError(tag, "数据库已存在");
            CountryOpenHelper openHelper;
            synchronized (CountryOpenHelper.companion) {
                Context applicationContext = context.getApplicationContext();
                openHelper = new CountryOpenHelper(applicationContext);
            }
            result = openHelper;
        } else {
            // Creates one directory level and ignores the result; if the path still cannot be
            // written, FileOutputStream throws an IOException handled below.
            new File(dbDirectory).mkdir();
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = context.getAssets().open("Country.db");
                Intrinsics.checkNotNullExpressionValue(in, "mContext.assets.open(\"Country.db\")");
                out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    // read returns -1 at end of stream; each chunk is written with its actual
                    // count, so a short final chunk is not padded.
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
                Logger.logError(tag, "数据库已复制");
                // Java monitors are reentrant, so this nested synchronized call proceeds, now
                // finds the copied file and returns a helper on it.
                return ensureDatabase();
            } catch (IOException e) {
                closeQuietly(out);
                closeQuietly(in);
                // Removes a partial copy so the next call copies again instead of opening a
                // truncated file.
                file.delete();
                String logTag = tag;
                String message = e.getMessage();
                Logger.logError(logTag, message);
                return null;
            }
        }
        return result;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
