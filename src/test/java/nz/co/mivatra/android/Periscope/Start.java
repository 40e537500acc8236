/*
 * Registers real file system figures for the external storage directory and each mount point with
 * ShadowStatFs, then starts the activity. It plays the GL thread's part by creating the surface
 * and drawing three frames, then prints the menu. It then runs one command per line from standard
 * input until end of input, "quit" or the activity finishing. After each command it runs pending
 * media scans and prints every started intent and any new toast, and at the end it always takes
 * the activity down through destroy. main runs the single test method through JUnitCore so the
 * runner can set up its sandbox.
 */
package nz.co.mivatra.android.Periscope;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaProvider;

/**
 * The README's start: runs Periscope under Robolectric, its host here, doing the host's and the
 * GL thread's part, then reads commands from standard input. Not a test; it asserts nothing.
 * A non-empty system property "chur" starts it from a nodescope: URI with that argument string.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String COMMANDS =
            "commands: menu N (1 Refresh, 2 Next colour scheme, 3 Storage settings, 4 About), tap X Y, "
            + "back, pause, resume, pulse, frame, quit";

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Exits with 1 if the run failed, after printing each failure's trace to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<Periscope> mController;
    private Periscope mActivity;
    private DemoRenderer mRenderer;

    @Test
    public void run() throws IOException {
        // Log lines, the engine's included, go to standard output as they happen.
        ShadowLog.stream = System.out;
        for (String path : storagePaths()) {
            final File file = new File(path);
            // ShadowStatFs takes block counts, so each byte figure from the host is converted by
            // blocks.
            ShadowStatFs.registerStats(file, blocks(file.getTotalSpace()), blocks(file.getFreeSpace()),
                    blocks(file.getUsableSpace()));
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        // An empty property, the default, means a launcher start.
        final String chur = System.getProperty("chur", "");
        final Intent intent = chur.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("nodescope:" + chur));
        mController = Robolectric.buildActivity(Periscope.class, intent).setup();
        mActivity = mController.get();
        mRenderer = TouchRenderTest.renderer(mActivity);
        // No GL thread runs, so the surface callbacks are called by hand with the view's own size,
        // and three frames are drawn before any input is read.
        surfaceCreated();
        for (int i = 0; i != 3; ++i)
            mRenderer.onDrawFrame(null);

        final Menu menu = new MenuBuilder(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        for (int i = 0; i != menu.size(); ++i)
            System.out.println("menu " + menu.getItem(i).getItemId() + ": " + menu.getItem(i).getTitle());
        System.out.println(COMMANDS);

        // Count of toasts already reported; only a rise prints the latest text, so one toast is
        // not printed again after each later command.
        int toasts = 0;
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Words are split on runs of whitespace after trimming; an empty line gives a single empty
        // word, which falls to the default case and prints the command list.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!command(line.trim().split("\\s+"), menu))
                System.out.println(COMMANDS);
            PeriscopeTest.finishMediaScan();
            // Drains the queue so each started intent is printed exactly once.
            for (Intent started; (started = shadowOf(mActivity).getNextStartedActivity()) != null; )
                System.out.println("started: " + started);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (mActivity.isFinishing()) {
                System.out.println("finished");
                break;
            }
        }
        mController.pause().stop().destroy();
    }

    private boolean command(String[] words, Menu menu) {
        try {
            switch (words[0]) {
                case "menu":
                    final MenuItem item = menu.findItem(Integer.parseInt(words[1]));
                    // An id with no menu item returns false, which prints the command list.
                    return item != null && mActivity.onOptionsItemSelected(item);
                case "tap":
                    TouchRenderTest.tap(mActivity.getGLView(), Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    return true;
                case "back":
                    mActivity.onBackPressed();
                    return true;
                case "pause":
                    mController.pause();
                    return true;
                case "resume":
                    mController.resume();
                    // A resumed surface is created and sized again, as a GL thread would do after
                    // a pause.
                    surfaceCreated();
                    return true;
                case "pulse":
                    mActivity.sendBroadcast(new Intent("screenshot_pulse"));
                    // One second of main-looper time per pulse, the same step the screenshot test
                    // uses.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    return true;
                case "frame":
                    mRenderer.onDrawFrame(null);
                    return true;
                default:
                    return false;
            }
        } catch (RuntimeException e) { // a missing or unreadable number
            return false;
        }
    }

    private void surfaceCreated() {
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mActivity.getGLView().getWidth(), mActivity.getGLView().getHeight());
    }

    /** The mount points that StorageEnumerator will look at, and the external storage directory. */
    private static ArrayList<String> storagePaths() throws IOException {
        final ArrayList<String> paths = new ArrayList<String>();
        paths.add(Environment.getExternalStorageDirectory().getPath());
        // In /proc/self/mountinfo the fifth space-separated field is the mount point; shorter
        // lines are skipped, and if the file cannot be opened the IOException ends the run.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/mountinfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                final String[] columns = line.split(" ");
                if (columns.length > 4)
                    paths.add(columns[4]);
            }
        }
        return paths;
    }

    private static int blocks(long bytes) {
        // Rounds down to whole blocks and caps at Integer.MAX_VALUE so the int cast cannot wrap on
        // a very large disk.
        return (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
    }
}
