/*
 * Gives the media tests a way to run command-line tools. It also keeps Robolectric's external
 * storage and FileProvider pointed at the single storage root that StoragePaths fixes per process.
 * useOneStorageRoot sets external storage to the parent of StoragePaths.cameraDir, then clears
 * FileProvider's cached roots so they are read again from that dir.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;

import app.camera.StoragePaths;

/** Test helper for the media screens: runs ffmpeg or ffprobe, and keeps one storage root. */
final class MediaFiles {

    private MediaFiles() {
    }

    /** Runs the command, checks that it succeeded and returns the first line it printed. */
    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged into the output, and only the first line is read. A command that prints
        // nothing yields null.
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // A non-zero exit code fails the calling test.
        assertEquals(0, p.waitFor());
        return out;
    }

    /** FileProvider keeps the roots it read in a static map; each test has other storage dirs. */
    static void forgetFileProviderRoots() throws Exception {
        // Reads a private static field by reflection. Clearing the map makes FileProvider build
        // its roots again on its next use.
        Field strategies = FileProvider.class.getDeclaredField("sCache");
        strategies.setAccessible(true);
        ((Map<?, ?>) strategies.get(null)).clear();
    }

    /**
     * StoragePaths and FileProvider read the storage dir once per process, while each test gets a
     * new one: keep the one StoragePaths read and let FileProvider read it again.
     */
    static void useOneStorageRoot() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.cameraDir).getParentFile().toPath());
        forgetFileProviderRoots();
    }
}
