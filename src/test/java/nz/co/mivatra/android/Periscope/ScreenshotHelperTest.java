/*
 * Sends the screenshot pulse broadcast 32 times, each followed by one second of main-looper time,
 * and checks that the activity stays open throughout. The engine log must show a tree read from a
 * file, colour scheme 7 and a pinch. The next pulse then ends the run.
 */
package nz.co.mivatra.android.Periscope;

import static nz.co.mivatra.android.Periscope.PeriscopeTest.engineLog;
import static nz.co.mivatra.android.Periscope.PeriscopeTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotHelperTest {
    @Test
    public void pulsesRunTheSequencesAndThePulseAfterTheLastFinishes() {
        final Periscope activity = start(null).get();
        // Scheme 5 is set before the pulses, the sequence leaves 4 showing, and the last pulse
        // brings back 5 as it finishes the activity.
        activity.setDesiredColorScheme(5);
        for (int pulse = 1; pulse <= 32; ++pulse) {
            activity.sendBroadcast(new Intent("screenshot_pulse"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse("pulse " + pulse, activity.isFinishing());
        }
        final String log = engineLog();
        assertTrue(log, log.contains("reading \"-f directory -t /sdcard/screenshot_tree.txt\""));
        assertTrue(log, log.contains("colour scheme 7"));
        assertTrue(log, log.contains("pinch: factor 0.60"));
        assertEquals(4, activity.getDesiredColorScheme());

        activity.sendBroadcast(new Intent("screenshot_pulse"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, activity.getDesiredColorScheme());
        assertTrue(activity.isFinishing());
    }
}
