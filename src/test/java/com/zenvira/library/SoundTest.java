package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The native game plays the app's sounds and files from the SoundEffects folder through CoreActivity. */
public class SoundTest extends AppTest {
    private static final File DIR = new File(Environment.getExternalStorageDirectory(), "SoundEffects");

    @Before
    public void setUp() {
        start("");
        // Every sound call in these tests needs initApp("soundmixer") to have succeeded.
        assertTrue(CoreActivity.initApp("soundmixer"));
        // SoundMixer opens a path and hands MediaPlayer its FileDescriptor; the JVM's descriptors
        // have no stable name, so a descriptor is known by its offset: every file lasts 2.5 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Each FileDescriptor source at offset 0 maps to "fd@0", so this single entry covers every
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                new MediaInfo(2500, 0));
    }

    private static String file(String name) throws Exception {
        DIR.mkdirs();
        File f = new File(DIR, name);
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f.getPath();
    }

    @Test
    public void aSoundPlaysPausesAndStops() throws Exception {
        // A bare name is a sound the app ships in its assets' sounds folder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(250, 0));
        CoreActivity.setupSound("tone.wav");
        // Durations are in seconds: 250 ms reads as 0.25.
        assertEquals(0.25f, CoreActivity.getSoundDuration("tone.wav"), 0);
        CoreActivity.playSound("tone.wav");
        // Status codes as used here: 0 stopped, 1 playing, 2 paused, 3 failed.
        assertEquals(1, CoreActivity.getSoundStatus("tone.wav"));

        String boing = file("boing.mp3");
        CoreActivity.setupSound(boing);
        assertEquals(0, CoreActivity.getSoundStatus(boing));
        assertEquals(2.5f, CoreActivity.getSoundDuration(boing), 0);

        CoreActivity.playSound(boing);
        assertEquals(1, CoreActivity.getSoundStatus(boing));
        // Playing a sound that is already playing pauses it.
        CoreActivity.playSound(boing);
        assertEquals(2, CoreActivity.getSoundStatus(boing));
        CoreActivity.setSoundPos(boing, 1.5f);
        assertEquals(1.5f, CoreActivity.getSoundPos(boing), 0);

        CoreActivity.stopSound(boing);
        assertEquals(0, CoreActivity.getSoundStatus(boing));
        // A stopped sound also reads a duration of 0.
        assertEquals(0, CoreActivity.getSoundDuration(boing), 0);
    }

    @Test
    public void missingFilesFailFinishedSoundsEndAndOnlySoundFilesAreListed() throws Exception {
        // This file is never written; playing it yields status 3 instead of throwing.
        String gone = DIR.getPath() + "/gone.mp3";
        CoreActivity.playSound(gone);
        assertEquals(3, CoreActivity.getSoundStatus(gone));

        // A sound played to its end goes back to 0 (sought there: SoundMixer times by the wall clock).
        String tick = file("tick.ogg");
        CoreActivity.playSound(tick);
        // Seek to the end (2.5 s), then let 100 ms of looper time pass so the end is noticed.
        CoreActivity.setSoundPos(tick, 2.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, CoreActivity.getSoundStatus(tick));

        String boing = file("boing.mp3");
        CoreActivity.playSound(tick);
        CoreActivity.playSound(boing);
        CoreActivity.stopSounds();
        // Statuses are never negative here, so a sum of 0 means both sounds are at 0.
        assertEquals(0, CoreActivity.getSoundStatus(tick) + CoreActivity.getSoundStatus(boing));

        // The .txt file is left out of the list, and so is the never-written gone.mp3. The list
        // order is not fixed, hence the set comparison.
        file("readme.txt");
        assertEquals(new HashSet<>(Arrays.asList(tick, boing)),
                new HashSet<>(Arrays.asList(CoreActivity.getSounds().split(","))));
    }
}
