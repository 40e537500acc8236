/*
 * Drives the Periscope activity under Robolectric and checks what it hands its engine, read back
 * from the lines logged under the engine's tag. These include storage labels, percentages and byte
 * sizes worked out from ShadowStatFs figures, the argument string from a view URI, menu actions,
 * taps, back navigation and lifecycle events. They also cover opening a file through a media scan,
 * the keep-screen-on flag and a pinned locale. The helpers engineLog, start and finishMediaScan
 * are shared with the other test classes through static imports. Each test starts its own
 * activity, and the default locale is restored after each.
 */
package nz.co.mivatra.android.Periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.WindowManager;

import com.android.internal.os.BackgroundThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class PeriscopeTest {
    /**
     * Bytes in one ShadowStatFs block, so an expected size is a block count times this; 750 used
     * blocks should read as 750 * BLOCK bytes.
     */
    static final int BLOCK = ShadowStatFs.BLOCK_SIZE;

    private Locale mDefaultLocale;

    @Before
    public void setUp() {
        // Saved before every test because some tests change the default locale; tearDown restores
        // it.
        mDefaultLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mDefaultLocale);
    }

    /** What the engine stand-in logged, one line each. */
    static String engineLog() {
        // ShadowLog keeps entries until cleared, so this covers every activity started in the test
        // so far, joined with newlines so contains and endsWith can span lines.
        final StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("chur_app"))
            log.append(item.msg).append('\n');
        return log.toString();
    }

    /** Starts Periscope with 1000 blocks of storage, 250 of them free. */
    static ActivityController<Periscope> start(String chur) {
        // Total 1000, free 250, available 250 blocks: 750 are used, which is 25% free and 75%
        // used, the figures the lookup tests expect.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        // With no argument the activity starts as from the launcher; otherwise the string follows
        // the scheme prefix and arrives as an ACTION_VIEW link would.
        final Intent intent = chur == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("nodescope:" + chur));
        // setup runs create, start and resume and makes the window visible, which is why the GL
        // view counts as shown.
        return Robolectric.buildActivity(Periscope.class, intent).setup();
    }

    @Test
    public void launcherStartHandsTheStorageFoundToTheEngine() {
        final Periscope activity = start(null).get();
        final String path = Environment.getExternalStorageDirectory().getPath();
        final String log = engineLog();
        // A launcher start gives the engine named labels, a free percentage, a byte size for used
        // space, then the storage path to read one level deep and colour scheme 0.
        assertTrue(log, log.contains("-ne \"root_devicestorage\" is \"Device storage\""));
        assertTrue(log, log.contains("-ne \"group_free:0\" is \"25% free\""));
        assertTrue(log, log.contains("-me \"group_systemandapps\" is \"System and apps\""));
        assertTrue(log, log.contains("-ie \"used:0\" is " + 750L * BLOCK));
        assertTrue(log, log.contains("-u \"" + path + "\"\nread 1 levels\ncolour scheme 0"));
        assertTrue(activity.getGLView().isShown());
        // The pulse receiver is registered at startup; the lifecycle test checks that it is gone
        // after destroy.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("screenshot_pulse")));
    }

    @Test
    public void uriStartReadsItsArgumentStringAndABadOneEndsTheApp() {
        final Periscope activity = start("-f directory -ne \"root_sdcard\" -b -ne \"group_used:0\" -u \"/x y\"").get();
        // Names in the URI string are resolved by the same lookup, and here group_used:0 is logged
        // as an empty string.
        assertTrue(engineLog(), engineLog().contains("-ne \"root_sdcard\" is \"SD card\"\n-ne \"group_used:0\" is \"\"\n-u \"/x y\"\nread 1 levels"));
        // Robolectric runs no GL thread, so a frame is drawn by hand to let the engine act on the
        // parsed arguments.
        TouchRenderTest.renderer(activity).onDrawFrame(null);
        assertFalse(activity.isFinishing());

        // The engine rejects -q; the finish shows only after the main looper has run its queued
        // work, hence the idle before the check.
        final Periscope failed = start("-f directory -q").get();
        TouchRenderTest.renderer(failed).onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void lookupsGiveLabelsPercentagesAndSizes() {
        final Periscope activity = start(null).get();
        // A zero index uses storage 0, giving 75% used; a negative index carries the percentage
        // itself, so -40 gives 40% used and 100 - 40 = 60% free.
        assertEquals("75% used", activity.resolveExternalCommandLineArgumentString("group_used:0"));
        assertEquals("40% used", activity.resolveExternalCommandLineArgumentString("group_used:-40"));
        assertEquals("60% free", activity.resolveExternalCommandLineArgumentString("group_free:-40"));
        assertEquals("All storage", activity.resolveExternalCommandLineArgumentString("root_allstorage"));
        assertEquals("Other", activity.resolveExternalCommandLineArgumentString("group_other"));
        assertEquals("", activity.resolveExternalCommandLineArgumentString("screenshot_wait"));
        // Null, an index with no storage behind it, a non-number, an extra colon, an unknown name
        // with an index and a bare unknown name each give the empty string rather than throwing.
        for (String bad : new String[] { null, "group_used:1", "group_used:x", "a:0:1", "size:0", "nothing" })
            assertEquals(bad, "", activity.resolveExternalCommandLineArgumentString(bad));

        // The long lookup gives bytes: free is 250 * BLOCK and used is (1000 - 250) * BLOCK.
        assertEquals(250L * BLOCK, activity.resolveExternalCommandLineArgumentLongLong("free:0"));
        assertEquals(750L * BLOCK, activity.resolveExternalCommandLineArgumentLongLong("used:0"));
        // Unlike the percentage lookups, a negative index here gives 0, as do a missing index, an
        // index with no storage and an unknown kind.
        for (String bad : new String[] { null, "free:1", "free:-1", "free:x", "free", "size:0" })
            assertEquals(bad, 0, activity.resolveExternalCommandLineArgumentLongLong(bad));
    }

    @Test
    public void refreshReadsTheSizesAgain() {
        final Periscope activity = start(null).get();
        // After startup, 900 of 1000 blocks are registered as free, so the 10% used after refresh
        // shows that the sizes are read again; clearing the log lets startsWith see the refresh
        // first.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 900, 900);
        ShadowLog.clear();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(1)));
        assertTrue(engineLog(), engineLog().startsWith("refresh\n"));
        assertTrue(engineLog(), engineLog().contains("-ne \"group_used:0\" is \"10% used\""));
    }

    @Test
    public void nextColourSchemeAdvancesAndWrapsPastTheLast() {
        final Periscope activity = start(null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(1, activity.getDesiredColorScheme());
        assertTrue(engineLog(), engineLog().endsWith("colour scheme 1\n"));

        // From scheme 7 the next one is 0, so 7 is where the cycle wraps.
        activity.setDesiredColorScheme(7);
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(0, activity.getDesiredColorScheme());
        assertTrue(engineLog(), engineLog().endsWith("colour scheme 0\n"));
    }

    @Test
    public void storageSettingsFallBackToTheMemoryCardAndThenAToast() {
        final Periscope activity = start(null).get();
        // checkActivities(true) makes startActivity fail when no activity matches, so with no
        // settings screen registered the item ends in a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals("Can't open the storage settings", ShadowToast.getTextOfLatestToast());

        // Once only the memory card screen resolves, it is started; once the internal storage
        // screen also resolves, that one wins, so internal storage is tried first.
        handle(activity, Settings.ACTION_MEMORY_CARD_SETTINGS);
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        handle(activity, Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static void handle(Periscope activity, String action) {
        // Implicit startActivity intents only match filters with the DEFAULT category, so the fake
        // settings activity gets one for the action.
        final ComponentName settings = new ComponentName("com.android.settings", action);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
    }

    @Test
    public void menuHoldsFourItemsAndAboutOpensTheAboutScreen() {
        final Periscope activity = start(null).get();
        final Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(4, menu.size());
        final String[] titles = { "Refresh", "Next colour scheme", "Storage settings", "About" };
        for (int i = 0; i != 4; ++i)
            assertEquals(titles[i], menu.findItem(i + 1).getTitle().toString());
        // Refresh and Next colour scheme carry icons and Storage settings has none; the About
        // item's icon is not checked.
        assertNotNull(menu.findItem(1).getIcon());
        assertNotNull(menu.findItem(2).getIcon());
        assertNull(menu.findItem(3).getIcon());

        activity.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backZoomsOutUntilTheTopThenFinishes() {
        final Periscope activity = start(null).get();
        // A tap at 10,10 zooms in one level, so the first back zooms out and only the second, at
        // the top, finishes the activity.
        TouchRenderTest.tap(activity.getGLView(), 10, 10);
        assertTrue(engineLog(), engineLog().contains("tap: zoomed in to level 1"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumeAndDestroyReachTheEngine() {
        final ActivityController<Periscope> controller = start(null);
        // The surface is created first so that pausing has a context to report as lost before the
        // engine is deactivated.
        TouchRenderTest.renderer(controller.get()).onSurfaceCreated(null, null);
        ShadowLog.clear();
        controller.pause();
        assertEquals("context lost\ndeactivated\n", engineLog());
        controller.resume();
        assertEquals("context lost\ndeactivated\nreactivated\n", engineLog());

        controller.pause().stop().destroy();
        assertTrue(engineLog(), engineLog().endsWith("done\n"));
        assertFalse(shadowOf(controller.get().getApplication()).hasReceiverForIntent(new Intent("screenshot_pulse")));
        // Once destroyed, a later change to the stored colorscheme preference must no longer reach
        // the engine.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putInt("colorscheme", 3).commit();
        assertFalse(engineLog(), engineLog().contains("colour scheme 3"));
    }

    @Test
    public void tapAtTheDeepestLevelOpensTheFileOrToasts() throws IOException {
        // Opening a file goes through a media scan, which needs a provider registered under the
        // "media" authority.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        final File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("boxes");
        }
        // The tree is rooted at one file, so the tap is already at the deepest level and opens it
        // rather than zooming.
        final Periscope activity = start("-f directory -u \"" + file.getPath() + "\"").get();
        TouchRenderTest.tap(activity.getGLView(), 10, 10);
        // The open waits for the scan; the intent then has ACTION_VIEW, a MIME type taken from the
        // extension and a content URI whose path ends with the file's path.
        finishMediaScan();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
        assertTrue(opened.getData().toString(), opened.getData().getPath().endsWith(file.getPath()));

        // With activity checking on, nothing handles text/plain, so the same tap gives a toast and
        // no intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        TouchRenderTest.tap(activity.getGLView(), 10, 10);
        finishMediaScan();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Can't find an app to open this file", ShadowToast.getTextOfLatestToast());

        // Reset first so the check cannot be met by the earlier toast; a path that is not a file
        // gets no URI from the scan and gives the same toast.
        ShadowToast.reset();
        activity.launchViewIntent(file.getPath() + ".missing");
        finishMediaScan();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Can't find an app to open this file", ShadowToast.getTextOfLatestToast());
    }

    /** The media scan runs on a background thread and answers on the main one. */
    static void finishMediaScan() {
        // The background looper runs first so the scan posts its answer, which the main looper
        // then delivers.
        shadowOf(BackgroundThread.get().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        final Periscope activity = start(null).get();
        assertFalse(keepsScreenOn(activity));
        activity.setKeepScreenOn(true);
        assertTrue(keepsScreenOn(activity));
        activity.setKeepScreenOn(false);
        assertFalse(keepsScreenOn(activity));
    }

    private static boolean keepsScreenOn(Periscope activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void fixedLocaleOutlastsAConfigurationChange() {
        final ActivityController<Periscope> controller = start(null);
        // The pinned Italian locale must survive a change asking for US and landscape, and the
        // activity must not finish over it.
        controller.get().fixLocale(Locale.ITALY);
        final Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.locale = Locale.US;
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(Locale.ITALY, controller.get().getResources().getConfiguration().locale);
        assertFalse(controller.get().isFinishing());
    }
}
