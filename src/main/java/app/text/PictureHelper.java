/*
 * Helps fragments obtain a picture: picking one from the gallery, taking one with the camera into
 * a timestamped file, or cropping an image with UCrop to a size set by a picture type. Type 0
 * stores files under /profilePicture/ and any other type under /panelPicture/, each named with the
 * current millisecond time. Pick and capture results reach the given launcher, while the crop
 * result returns to the fragment passed to startCrop.
 */
package app.text;

import text.StringKey;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Reflection;

/** Utility for selecting or capturing pictures for profile/panel image use cases. */
public final class PictureHelper {

    /**
     * Picture type that selects the profile directory and file prefix; every other value uses the
     * panel ones.
     */
    public static final int PROFILE_TYPE = 0;

    static {
        Reflection.getOrCreateKotlinClass(PictureHelper.class).getSimpleName();
    }

    /**
     * Crops sourceUri into a new JPEG at quality 85 in the directory chosen by pictureType, using
     * the type for aspect ratio and maximum output size.
     */
    public static final void startCrop(@NotNull final BaseMvpFragment fragment, @NotNull final Uri sourceUri, int pictureType) {
        UCrop.Options customOptions = new UCrop.Options();
        customOptions.setStatusBarColor(fragment.getResources().getColor(R.color.bg_app));
        customOptions.setToolbarColor(fragment.getResources().getColor(R.color.bg_app));
        customOptions.setToolbarWidgetColor(fragment.getResources().getColor(R.color.app_color_title));
        customOptions.setHideBottomControls(true);
        customOptions.setShowCropGrid(true);

        String title = TextManager.Companion.getText(StringKey.ACCOUNT_PIC_CROP);
        customOptions.setToolbarTitle(title);
        customOptions.setCompressionQuality(85);
        customOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);

        // Destination for the cropped output.
        Uri dstUri;
        if (pictureType == PROFILE_TYPE) {
            String dirPath = FileUtils.getExternalDir("/profilePicture/");
            String fileName = "profile_" + System.currentTimeMillis() + ".jpg";
            dstUri = Uri.fromFile(new File(dirPath + fileName));
        } else {
            String dirPath = FileUtils.getExternalDir("/panelPicture/");
            String fileName = "panel_" + System.currentTimeMillis() + ".jpg";
            dstUri = Uri.fromFile(new File(dirPath + fileName));
        }

        final float aspectX;
        final float aspectY;
        final int maxWidth;
        int maxHeight;
        // PROFILE_TYPE 0 is not a case here, so profile pictures fall to the 500 by 500 square
        // default.
        switch(pictureType) {
            case 1:
                // Portrait 9:16.
                aspectX = 9.0F;
                aspectY = 16.0F;
                maxWidth = 720;
                maxHeight = 1280;
                break;
            case 2:
                // Banner-ish 2.5:1.
                aspectX = 2.5F;
                aspectY = 1.0F;
                maxWidth = 1080;
                maxHeight = 432;
                break;
            case 3:
                // Square, larger size.
                maxHeight = maxWidth = 700;
                aspectX = aspectY = 1.0F;
                break;
            default:
                // Square fallback.
                maxHeight = maxWidth = 500;
                aspectX = aspectY = 1.0F;
        }

        // Starting with the fragment sends the crop result back to that fragment rather than to
        // its activity.
        UCrop.of(sourceUri, dstUri)
                .withAspectRatio(aspectX, aspectY)
                .withMaxResultSize(maxWidth, maxHeight)
                .withOptions(customOptions)
                .start(fragment.requireContext(), fragment);
    }

    /**
     * Opens the gallery picker through the caller's launcher; the chosen image arrives in that
     * launcher's result.
     */
    public static final void pickImage(@NotNull ActivityResultLauncher launcher) {
        launcher.launch(pickImageFromGallery());
    }

    /** The intent that lets the user pick one image from the gallery. */
    @NotNull
    public static final Intent pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.PICK");
        intent.setType("image/*");
        return intent;
    }

    @NotNull
    public static final Uri captureImage(@NotNull final Fragment fragment, int pictureType, @NotNull ActivityResultLauncher launcher) {
        String tag = FileUtils.TAG;
        String dirPath;
        if (pictureType == PROFILE_TYPE) {
            dirPath = FileUtils.getExternalDir("/profilePicture/");
        } else {
            dirPath = FileUtils.getExternalDir("/panelPicture/");
        }

        File capturedPicFile = new File(dirPath);
        String capturedPicName;
        if (pictureType == PROFILE_TYPE) {
            // The name becomes "profile_" or "panel_" plus the current milliseconds and ".jpg",
            // the same pattern startCrop uses.
            capturedPicName = 'p' + "rofile_".substring(0) + System.currentTimeMillis() + ".jpg";
        } else {
            capturedPicName = 'p' + "anel_".substring(0) + System.currentTimeMillis() + ".jpg";
        }

        File capturedPicFileReal = new File(capturedPicFile, capturedPicName);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(fragment.requireContext(), "com.lorrotor.homgar.fileprovider", capturedPicFileReal);
        } else {
            uri = Uri.fromFile(capturedPicFileReal);
        }

        // "output" is the MediaStore.EXTRA_OUTPUT key, telling the camera app to write the full
        // image to this URI.
        intent.putExtra("output", uri);
        launcher.launch(intent);

        // The caller keeps this URI to locate the photo once the launcher reports the capture
        // result.
        return uri;
    }

    @NotNull
    public static final Uri captureProfilePicture(@NotNull final Fragment fragment, @NotNull ActivityResultLauncher launcher) {
        // Shortcut for captureImage with PROFILE_TYPE, so the photo lands in the profile
        // directory.
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        return captureImage(fragment, PROFILE_TYPE, launcher);
    }
}
