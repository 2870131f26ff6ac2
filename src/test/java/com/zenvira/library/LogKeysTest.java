/*
 * These tests launch the app with the log key and check that v, d, i, w and e each reach logcat
 * and log.txt in the write path. Once log.txt is past a megabyte, the next write moves it to
 * log2.txt and starts a new file. The volume keys must move the music stream by one step per press
 * and be consumed.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Logging to logcat and log.txt, and the volume keys. */
public class LogKeysTest extends AppTest {

    @Test
    public void everyLevelReachesLogcatAndTheLogFile() throws Exception {
        start("log");
        CoreActivity.v("LogKeysTest", "verbose");
        CoreActivity.d("LogKeysTest", "debug");
        CoreActivity.i("LogKeysTest", "info");
        CoreActivity.w("LogKeysTest", "warn");
        CoreActivity.e("LogKeysTest", "error");

        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("LogKeysTest");
        // Five calls give five entries, in the order they were made.
        assertEquals(5, logcat.size());
        assertEquals("error", logcat.get(4).msg);

        String file = read(new File(CoreActivity.getWritePath(), "log.txt"));
        String[] levels = {"V", "D", "I", "W", "E"};
        String[] messages = {"verbose", "debug", "info", "warn", "error"};
        for (int i = 0; i < levels.length; i++) {
            // Each line must start with the level letter, then a MM-DD HH:MM:SS.mmm time, two
            // numbers, the package, the tag, a tab and the message. (?s) lets .* run across
            // newlines, and (^|\n) pins the letter to the start of a line.
            assertTrue(file, file.matches("(?s).*(^|\\n)" + levels[i]
                    + "  \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  \\d+  \\d+  com\\.zenvira\\.springer  LogKeysTest\\t"
                    + messages[i] + "\\n.*"));
        }
    }

    @Test
    public void pastOneMegabyteTheLogRotatesToLog2() throws Exception {
        start("log");
        File log = new File(CoreActivity.getWritePath(), "log.txt");
        File log2 = new File(CoreActivity.getWritePath(), "log2.txt");
        // log2.txt is filled first so the test can show that rotation replaces it.
        Files.write(log2.toPath(), "older".getBytes("UTF-8"));
        // 1100 × 1024 is 1126400 bytes, above the 1048576 in a megabyte.
        Files.write(log.toPath(), new byte[1100 * 1024]);

        CoreActivity.i("LogKeysTest", "after rotation");

        // log2.txt now holds exactly the old log.txt, and the earlier log2.txt content is gone.
        assertEquals(1100 * 1024, log2.length());
        String fresh = read(log);
        assertTrue(fresh, fresh.endsWith("LogKeysTest\tafter rotation\n"));
        // The new log.txt holds only the one line just written.
        assertTrue(log.length() < 200);

        CoreActivity.i("LogKeysTest", "appended");
        // Once under the limit, a write appends and does not rotate again.
        assertTrue(read(log).startsWith(fresh));
        assertEquals(1100 * 1024, log2.length());
    }

    @Test
    public void volumeKeysRaiseAndLowerTheMusicStreamAndAreConsumed() {
        Activity activity = start("").get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 set the volume without showing any volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.KEYCODE_VOLUME_UP)));
        // One press up takes 5 to 6, and two presses down then take 6 to 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // other keys go to the activity's default handling, which leaves them unconsumed
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static KeyEvent key(int code) {
        // A key-down event for the given code, as onKeyDown receives it.
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
