/*
 * Launches the activity with a defines string and checks four results: how the string is parsed
 * into CoreActivity.mParams, the full-screen window setup, file logging and the data folder. A
 * second test checks that without the log define and the storage permission nothing is written.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Springer launches with the defines the native side gives. */
public class StartTest extends AppTest {

    private static File dataDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenvira.springer");
    }

    @Test
    public void launchParsesDefinesLogsToFileAndMakesTheDataFolder() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Defines are split on commas: a bare key maps to "", "a=b=c" keeps only b, and "=" has an
        // empty key and is dropped.
        Window window = start("log,appStoreUrl=http://store/x,a=b=c,=").get().getWindow();

        assertEquals("", CoreActivity.mParams.get("log"));
        assertEquals("http://store/x", CoreActivity.mParams.get("appStoreUrl"));
        assertEquals("b", CoreActivity.mParams.get("a"));
        assertFalse(CoreActivity.mParams.containsKey(""));

        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, window.getDecorView().getSystemUiVisibility() & immersive);

        // With the log define, each line also goes to log.txt in the write path as the tag, a tab
        // and the message.
        CoreActivity.i("StartTest", "written to the file");
        File log = new File(CoreActivity.getWritePath(), "log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("StartTest\twritten to the file"));

        assertTrue(new File(dataDir(), ".nomedia").exists());
    }

    @Test
    public void withoutLogOrStoragePermissionNothingIsWritten() {
        // This run has no log define and no storage grant.
        start("gps");
        CoreActivity.i("StartTest", "only to logcat");

        assertFalse(new File(CoreActivity.getWritePath(), "log.txt").exists());
        assertFalse(dataDir().exists());
    }
}
