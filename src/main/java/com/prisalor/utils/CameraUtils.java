/*
 * Creates a .jpg file in the app's picture directory, or its cache directory when that is
 * unavailable, and starts the camera capture intent with that file as its output. The file is
 * returned so the caller can read it when the result arrives; null means no file could be made and
 * no intent was started.
 */
package com.prisalor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;

public class CameraUtils {

    public static File doTakePhoto(Activity activity, String fileName, int requestCode) {
        File file = createPhotoFile(activity, fileName);
        if (file != null) {
            activity.startActivityForResult(getCaptureIntent(file), requestCode);
        }
        return file;
    }

    public static File doTakePhoto(Fragment fragment, String fileName, int requestCode) {
        File file = createPhotoFile(fragment.getActivity(), fileName);
        if (file != null) {
            fragment.startActivityForResult(getCaptureIntent(file), requestCode);
        }
        return file;
    }

    private static Intent getCaptureIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app is asked to write the full-size photo to this file URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    private static File createPhotoFile(Context context, String fileName) {
        // Null when external storage is not available, which switches to the internal cache
        // directory.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // A missing directory that cannot be created ends with null.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The extension is appended, so "avatar" becomes "avatar.jpg".
        File file = new File(dir, fileName + ".jpg");
        try {
            // An existing file with that name is returned as is and is not recreated.
            return file.exists() || file.createNewFile() ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
