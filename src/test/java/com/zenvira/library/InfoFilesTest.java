/*
 * These tests check CoreActivity's static info getters against the running activity's own
 * resources, folders and Environment paths. They also check copying a file to public storage. The
 * copy tests write a 3000-byte file into the cache with shot. They then call copyFileToPublic with
 * and without the storage write permission, and performCopy with a source that does not exist.
 */
package com.zenvira.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** App and device info, and copying files to public storage. */
public class InfoFilesTest extends AppTest {

    /**
     * Every folder path the getters return ends in a separator, so each expected value adds one.
     */
    private static final String SEP = File.separator;

    @Test
    public void appAndDeviceInfoAnswerFromTheRunningApp() {
        Activity activity = start("").get();

        assertEquals("Springer", CoreActivity.getAppName());
        assertEquals("1.0", CoreActivity.getAppVersion());
        assertNotNull(CoreActivity.getDeviceVersion());
        assertNotNull(CoreActivity.getDeviceModel());

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertTrue(CoreActivity.getWidthInPixels() > 0 && CoreActivity.getHeightInPixels() > 0);
        assertEquals(metrics.widthPixels, CoreActivity.getWidthInPixels());
        assertEquals(metrics.heightPixels, CoreActivity.getHeightInPixels());
        assertEquals(metrics.density, CoreActivity.getScale(), 0f);

        // The write path is the app's private files folder, and the cache path is its cache
        // folder.
        assertEquals(activity.getFilesDir().getAbsolutePath() + SEP, CoreActivity.getWritePath());
        assertEquals(activity.getCacheDir().getAbsolutePath() + SEP, CoreActivity.getCachePath());

        String pictures = CoreActivity.getPublicSavePath();
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + SEP, pictures);
        // Reading the public save path also leaves the Pictures folder existing.
        assertTrue(new File(pictures).isDirectory());

        String id = CoreActivity.getDeviceID();
        // The ID must be exactly 32 lowercase hex digits, and a second call must return the same
        // value.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, CoreActivity.getDeviceID());

        // fileExists is true for a folder as well as for a file.
        assertTrue(CoreActivity.fileExists(CoreActivity.getWritePath()));
        assertFalse(CoreActivity.fileExists(CoreActivity.getWritePath() + "missing.png"));
    }

    @Test
    public void copyFileToPublicCopiesIntoTheAppDataFolder() throws Exception {
        // The permission is granted before launch, and the copy depends on it.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("");
        File shot = shot();

        String copied = CoreActivity.copyFileToPublic(shot.getAbsolutePath());

        // The copy keeps the file name and goes under Android/data/ plus the package folder.
        File expected = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zenvira.springer/shot.png");
        assertEquals(expected.getAbsolutePath(), copied);
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void withoutPermissionOrSourceThePathComesBackUnchanged() throws Exception {
        start("");
        String path = shot().getAbsolutePath();

        // Without the permission, the source path comes back as given and no Android/data folder
        // is created.
        assertEquals(path, CoreActivity.copyFileToPublic(path));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data").exists());

        String missing = CoreActivity.getCachePath() + "missing.png";
        String target = CoreActivity.getCachePath() + "target.png";
        // When the source is missing, performCopy returns the source path and writes no target.
        assertEquals(missing, CoreActivity.performCopy(missing, target));
        assertFalse(new File(target).exists());
    }

    /** A 3 KB file (more than one copy buffer) in the app's cache folder. */
    private static File shot() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256 bytes, so 128 is stored as -128 and the pattern repeats
            // across the file.
            data[i] = (byte) i;
        }
        File shot = new File(CoreActivity.getCachePath(), "shot.png");
        Files.write(shot.toPath(), data);
        return shot;
    }
}
