/*
 * Resolves and creates the app's storage directories and turns content and file URIs into file
 * system paths. Internal folders sit under the app's files directory. External folders use
 * app-specific external storage or the storage root, depending on the Android version. Each
 * directory getter creates its folder through ensureDir before returning it. getPathFromUri picks
 * a branch by document authority or URI scheme, reads provider paths through getDataColumn, and
 * returns "" whenever no path is found.
 */
package app.text;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.dialog.MiscUtils;
import com.lorrotor.homgar.HomgarApp;
import events.RootPath;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

public final class FileUtils {
   public static final String TAG = Reflection.getOrCreateKotlinClass(FileUtils.class).getSimpleName();
   /**
    * mkdirs creates every missing parent; its result is ignored, so callers still return a path
    * that could not be created.
    */
   public static void ensureDir(String path) {
      File targetFile = new File(path);
      if (!targetFile.exists()) {
         targetFile.mkdirs();
      }

   }
   /**
    * The returned path ends with a slash, so a file name can be appended directly; the product and
    * upgrade getters below follow the same pattern.
    */
   public static String getLanguageDir() {
      String path = getFilesDirPath() + "/language/";
      ensureDir(path);
      return path;
   }
   /**
    * Queries only the "_data" column and returns its value from the first row. Any exception is
    * logged and yields "", including the NullPointerException raised when that value is null; an
    * empty or null cursor also yields "". The cursor is closed in every case.
    */
   public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
      String column = "_data";
      String[] projection = new String[]{column};
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, (String)null);
         if (cursor != null && cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
            String columnValue = cursor.getString(columnIndex);
            Intrinsics.checkNotNullExpressionValue(columnValue, "cursor.getString(columnIndex)");
            return columnValue;
         }
      } catch (Exception e) {
         MiscUtils.logThrowable(e, Logger.instance, TAG);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return "";
   }
   public static String getFilesDirPath() {
      String path = HomgarApp.Companion.getContext().getFilesDir().getPath();
      Intrinsics.checkNotNullExpressionValue(path, "HomgarApp.getContext().filesDir.path");
      return path;
   }

   /**
    * When storage is not mounted, targetPath stays "" and the result is a relative path. No
    * separator is inserted between the parts, so targetFileName must start with one: on Android 10
    * or later, Pictures folder P and name "/img" give P/img.
    */
   public static String getExternalDir(String targetFileName) {
      String targetPath = "";
      if (Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted")) {
         if (Build.VERSION.SDK_INT < 29) {
            targetPath = Environment.getExternalStorageDirectory().toString();
            Intrinsics.checkNotNullExpressionValue(targetPath, "getExternalStorageDirectory().toString()");
         } else {
            File filesDir = HomgarApp.Companion.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String filesPath = filesDir != null ? filesDir.getPath() : null;
            if (filesPath == null) {
               targetPath = Environment.getExternalStorageDirectory().toString();
               Intrinsics.checkNotNullExpressionValue(targetPath, "getExternalStorageDirectory().toString()");
            } else {
               targetPath = filesPath;
            }
         }
      }

      StringBuilder pathBuilder = (new StringBuilder()).append(targetPath);
      String subPath;
      // Below Android 10 the files live under the app's own root folder
      if (Build.VERSION.SDK_INT < 29) {
         StringBuilder rootBuilder = new StringBuilder();
         rootBuilder.append(RootPath.path);
         rootBuilder.append(targetFileName);
         subPath = rootBuilder.toString();
      } else {
         subPath = targetFileName;
      }

      String dirPath = pathBuilder.append(subPath).toString();
      ensureDir(dirPath);
      return dirPath;
   }
   /**
    * Uses the root of the app's external files folder and falls back to the storage root; with
    * storage unmounted the result is just "/logfile/".
    */
   public static String getLogDir() {
      String path = "";
      if (Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted")) {
         File filesDir = HomgarApp.Companion.getContext().getExternalFilesDir("");
         String filesPath = filesDir != null ? filesDir.getPath() : null;
         if (filesPath == null) {
            path = Environment.getExternalStorageDirectory().toString();
            Intrinsics.checkNotNullExpressionValue(path, "getExternalStorageDirectory().toString()");
         } else {
            path = filesPath;
         }
      }

      String logDir = path + "/logfile/";
      ensureDir(logDir);
      return logDir;
   }
   public static String getPathFromUri(Context context, Uri uri) {
      if (DocumentsContract.isDocumentUri(context, uri)) {
         String documentId = DocumentsContract.getDocumentId(uri);
         if (Intrinsics.areEqual("com.android.providers.media.documents", uri.getAuthority())) {
            Intrinsics.checkNotNullExpressionValue(documentId, "documentId");
            // The second colon-separated part of the document id is the row id. "image:42" selects
            // row 42 of the external images table, whatever the prefix. An id without a colon
            // makes get(1) throw.
            String mediaId = (String) StringsKt.split(documentId, new String[]{":"}, false, 0).get(1);
            String[] selectionArgs = new String[]{mediaId};
            Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Intrinsics.checkNotNullExpressionValue(mediaUri, "EXTERNAL_CONTENT_URI");
            return getDataColumn(context, mediaUri, "_id=?", selectionArgs);
         }

         if (Intrinsics.areEqual("com.android.providers.downloads.documents", uri.getAuthority())) {
            // Download documents are looked up by appending the numeric id to the public downloads
            // content URI.
            Uri contentUri = Uri.parse("content://downloads/public_downloads");
            Intrinsics.checkNotNullExpressionValue(documentId, "documentId");
            // Download document ids must be numeric; an id that Long.parseLong rejects yields "".
            long downloadId;
            try {
               downloadId = Long.parseLong(documentId);
            } catch (NumberFormatException e) {
               return "";
            }
            contentUri = ContentUris.withAppendedId(contentUri, downloadId);
            Intrinsics.checkNotNullExpressionValue(contentUri, "withAppendedId(\n        \u2026oLong()\n                )");
            return getDataColumn(context, contentUri, (String)null, (String[])null);
         }
      } else {
         String path;
         // The scheme comparisons ignore case; plain content URIs are queried directly.
         if (StringsKt.equals("content", uri.getScheme(), true)) {
            return getDataColumn(context, uri, (String)null, (String[])null);
         }

         // File URIs already carry the path; a null path falls through to "".
         if (StringsKt.equals("file", uri.getScheme(), true) && (path = uri.getPath()) != null) {
            return path;
         }
      }

      // Document URIs from any other authority and URIs with any other scheme end here.
      return "";
   }
   public static String getProductDir() {
      String path = getFilesDirPath() + "/product/";
      ensureDir(path);
      return path;
   }
   public static String getSubUpgradeDir() {
      String path = getFilesDirPath() + "/sub_upgrade_file/";
      ensureDir(path);
      return path;
   }
}
