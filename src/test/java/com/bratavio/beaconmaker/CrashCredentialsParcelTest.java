/*
 * Runs three independent checks. The crash handler that MainActivity installs appends each
 * uncaught exception to a file in external storage. A password saved through the beacon manager
 * lands in shared preferences, loads back after a restart and can be removed. Every FragmentNames
 * constant survives a parcel round trip as the same constant.
 */
package com.bratavio.beaconmaker;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;

import com.bratavio.beaconmaker.constants.FragmentNames;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashCredentialsParcelTest {

    /**
     * join waits until the thread has ended, and the uncaught handler runs on that thread before
     * it ends, so the log has been written when this returns.
     */
    static void crashOnAThread() throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The line break in the message and the cause let the test check that the break
                // becomes a space and that the cause is logged too.
                throw new IllegalStateException("crash\nat start", new IOException("disk full"));
            }
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionsAreAppendedToTheCrashLog() throws Exception {
        Scenario.start(true);
        try {
            crashOnAThread();
            crashOnAThread();
        } finally {
            // Removed even on failure, so later tests run without this handler.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        String log = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "rottentomato.xml").toPath()));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the markers
        // exactly. Two crashes give two events, the second appended after the first.
        assertEquals(2, log.split("<new_event>", -1).length - 1);
        assertTrue(log.contains("CrashCredentialsParcelTest$1.run"));
        assertTrue(log.contains("java.lang.IllegalStateException: crash at start"));
        assertTrue(log.contains("java.io.IOException: disk full"));
    }

    @Test
    public void savedPasswordIsLoadedBackAndDeleted() throws Exception {
        MainActivity activity = Scenario.start(true);
        BeaconManagerSingleton singleton = BeaconManagerSingleton.getSingleton(activity);
        // Nothing is saved yet, so loading reports false.
        assertFalse(singleton.loadCredentials());

        singleton.saveCredentials("s3cret");
        assertEquals("s3cret", activity.getSharedPreferences("BEEKS_PREFF", Context.MODE_PRIVATE)
                .getString("password", null));
        Scenario.start(true);
        singleton = BeaconManagerSingleton.getSingleton(activity);
        assertTrue(singleton.loadCredentials());
        assertEquals("s3cret", singleton.getBeaconConfiguration().getPassword());

        singleton.deleteCredentials();
        // Deleting leaves an empty password and nothing left to load.
        assertEquals("", singleton.getBeaconConfiguration().getPassword());
        assertFalse(singleton.loadCredentials());
    }

    @Test
    public void fragmentNamesTravelInAParcel() {
        for (FragmentNames name : FragmentNames.values()) {
            Parcel parcel = Parcel.obtain();
            name.writeToParcel(parcel, 0);
            // Rewinds the parcel so the read starts where the write began.
            parcel.setDataPosition(0);
            assertSame(name, FragmentNames.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }
}
