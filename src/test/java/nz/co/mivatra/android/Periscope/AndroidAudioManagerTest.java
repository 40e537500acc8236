/*
 * Builds an AndroidAudioManager on the Robolectric application with paths that have no raw
 * resource behind them. Each create call then returns handle 0, and destroying or playing handle 0
 * must not throw. The enabled flag reads back whatever was last set, and destroy ends the run.
 */
package nz.co.mivatra.android.Periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioManagerTest {
    @Test
    public void missingRawResourcesGiveZeroAndSoundCanBeSwitchedAndDestroyed() {
        final AndroidAudioManager audio = new AndroidAudioManager(RuntimeEnvironment.getApplication(), true);
        assertEquals(0, audio.CreateMusic("music/theme.ogg", true));
        assertEquals(0, audio.CreateSound("sfx/pop.wav"));
        audio.DestroyMusic(0);
        audio.DestroySound(0);
        audio.PlaySound(0, 1, 1);

        audio.setEnabled(false);
        assertFalse(audio.isEnabled());
        audio.setEnabled(true);
        assertTrue(audio.isEnabled());
        audio.destroy();
    }
}
