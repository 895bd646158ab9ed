/*
 * Keeps the device model list in a text file under the product directory, named after the current
 * share target. All three methods build the same file name, so it must stay identical in each.
 * readCachedModels returns the file's text or null, saveModelList overwrites the file, and
 * flushModelCache moves a value still held in preferences into the file. Write failures are logged
 * under TAG rather than thrown, though closing the writer can still throw IOException.
 */
package app.text;

import app.ui.adapter.UtilityHelper;
import com.lorrotor.homgar.api.Business;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.reflect.KProperty;

public final class DeviceModelCache {
    /**
     * Property reference handed to the preference delegate in flushModelCache; only slot 0 is
     * used.
     */
    public static final KProperty<Object>[] PROPERTIES = new KProperty[]{new MutablePropertyReference0Impl(DeviceModelCache.class, "modelData", "<v#0>", 0)};
    public static final DeviceModelCache INSTANCE = new DeviceModelCache();
    public static final String TAG = DeviceModelCache.class.getSimpleName();

    public static String readCachedModels() throws IOException {
        String fileName = Business.INSTANCE.getSHARE_TARGET() + "_all_device_model_2_1.txt";
        String productDir = FileUtils.getProductDir();
        File file = new File(UtilityHelper.concat2(productDir, fileName));
        // A missing file gives null, not an empty string.
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        // The buffer is sized from available() and filled by one read, then decoded as UTF-8.
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        in.close();
        Charset forName = Charset.forName("UTF-8");
        return new String(buffer, forName);
    }

    /**
     * Moves the model data kept in preferences into the cache file when the file does not exist yet,
     * then clears the preference value.
     */
    public static void flushModelCache() throws IOException {
        PreferenceDelegate modelData$delegate = new PreferenceDelegate<>(Business.INSTANCE.getSHARE_TARGET() + "_all_device_model_2_1", "");
        String fileName = Business.INSTANCE.getSHARE_TARGET() + "_all_device_model_2_1.txt";
        String productDir = FileUtils.getProductDir();
        File file = new File(UtilityHelper.concat2(productDir, fileName));
        // If the file already exists, only the preference copy is cleared, so this method never
        // overwrites an existing file.
        if (file.exists()) {
            modelData$delegate.setValue(PROPERTIES[0], "");
        } else {
            OutputStreamWriter osw = null;
            String cacheData = ((String) modelData$delegate.getValue(PROPERTIES[0])).length() > 0 ? (String) modelData$delegate.getValue(PROPERTIES[0]) : "";
            try {
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    osw = new OutputStreamWriter(fos);
                    osw.write(cacheData);
                    osw.flush();
                    // The preference is cleared only after the write and flush succeed; on an
                    // exception it keeps its value.
                    modelData$delegate.setValue(PROPERTIES[0], "");
                } catch (Exception e) {
                    String message = e.getMessage();
                    Logger.logError(TAG, message);
                }
            } finally {
                if (osw != null) {
                    osw.close();
                }
            }
        }
    }

    public static boolean saveModelList(String jsonData) throws IOException {
        String fileName = Business.INSTANCE.getSHARE_TARGET() + "_all_device_model_2_1.txt";
        String productDir = FileUtils.getProductDir();
        File file = new File(UtilityHelper.concat2(productDir, fileName));
        OutputStreamWriter osw = null;
        boolean isSuccess = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos);
            osw.write(jsonData);
            osw.flush();
            // isSuccess turns true only after write and flush return; an exception from opening or
            // writing is logged and leaves it false.
            isSuccess = true;
        } catch (Exception e) {
            String message = e.getMessage();
            Logger.logError(TAG, message);
        } finally {
            if (osw != null) {
                osw.close();
            }
        }
        return isSuccess;
    }
}
