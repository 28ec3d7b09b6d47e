/*
 * Returns the shared public Movies directory after asking mkdirs to create it and any missing
 * parents.
 */
package com.android.vhs.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
    public static File getOutputDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        return dir;
    }
}
