/*
 * Holds static path strings: the absolute camera folder under external storage, its relative form,
 * and a prefix.
 */
package app.camera;

import android.os.Environment;

public class StoragePaths {
    public static final String cameraDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CameraH/";
    public static String cameraSubDir = "/CameraH/";
    public static String filePrefix = "CameraH_";
}
