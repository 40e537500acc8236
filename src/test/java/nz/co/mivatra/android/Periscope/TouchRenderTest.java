/*
 * Feeds hand-built MotionEvents to the activity's GL view and calls its renderer directly. Through
 * the engine log it checks that each Android pointer id stays paired with the engine's own pointer
 * number, and that a finger the engine has no room for is ignored from then on. It also checks
 * that the renderer reports contexts, resizes and frame times, and that a failed start ends only
 * once. The renderer and tap helpers are used by the other test classes.
 */
package nz.co.mivatra.android.Periscope;

import static nz.co.mivatra.android.Periscope.PeriscopeTest.engineLog;
import static nz.co.mivatra.android.Periscope.PeriscopeTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchRenderTest {
    /** The renderer that the GL thread would call; Robolectric runs no GL thread. */
    static DemoRenderer renderer(Periscope activity) {
        try {
            // Reads the private mRenderer field by reflection, so renaming that field makes every
            // caller fail with an AssertionError.
            final Field field = DemoGLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (DemoRenderer) field.get(activity.getGLView());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void tap(View view, float x, float y) {
        // A down then up at one point with no move between.
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(view, MotionEvent.ACTION_UP, 0, x, y);
    }

    private static void touch(View view, int action, int pointerId, float x, float y) {
        final MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = pointerId;
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        final long time = SystemClock.uptimeMillis();
        // Each event lists only one pointer, and the action carries no pointer index, so that
        // pointer is the one going down or up even for POINTER_DOWN and POINTER_UP.
        final MotionEvent event = MotionEvent.obtain(time, time, action, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pointersStayPairedWithTheEnginesIds() {
        final View view = start(null).get().getGLView();
        ShadowLog.clear();
        touch(view, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 300, 100);
        touch(view, MotionEvent.ACTION_MOVE, 1, 200, 100);
        touch(view, MotionEvent.ACTION_POINTER_UP, 1, 200, 100);
        touch(view, MotionEvent.ACTION_UP, 0, 100, 100);
        // Engine numbers start at 1 in the order fingers arrive, so Android id 0 becomes 1 and id
        // 1 becomes 2; moving the second from 300 to 200, with the first at 100, halves their
        // distance from 200 to 100, giving factor 0.50.
        assertEquals("pointer 1 added at 100,100\npointer 2 added at 300,100\n"
                + "pinch: factor 0.50\npointer 2 removed\npointer 1 removed\n", engineLog());

        ShadowLog.clear();
        // Engine numbers keep counting across gestures, so these become 3 and 4, and Android id 5
        // maps fine although ids 1 to 4 are unused; the cancel removes both in the order they
        // came.
        touch(view, MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 5, 20, 20);
        touch(view, MotionEvent.ACTION_CANCEL, 0, 10, 10);
        assertEquals("pointer 3 added at 10,10\npointer 4 added at 20,20\npinch: factor 1.00\n"
                + "pointer 3 removed\npointer 4 removed\n",
                engineLog());
    }

    @Test
    public void aFingerTheEngineRefusesGetsNoUpdates() {
        final View view = start(null).get().getGLView();
        touch(view, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // Id 0 plus ids 1 to 10 makes eleven fingers; ids 0 to 9 become engine pointers 1 to 10,
        // and id 10 is refused.
        for (int id = 1; id != 11; ++id)
            touch(view, MotionEvent.ACTION_POINTER_DOWN, id, id, id);
        assertTrue(engineLog(), engineLog().contains("no room for another pointer"));
        ShadowLog.clear();
        // Moves and lifts of the refused id 10 log nothing, while lifting id 9 removes engine
        // pointer 10.
        touch(view, MotionEvent.ACTION_MOVE, 10, 50, 50);
        touch(view, MotionEvent.ACTION_POINTER_UP, 10, 50, 50);
        assertEquals("", engineLog());
        touch(view, MotionEvent.ACTION_POINTER_UP, 9, 9, 9);
        assertEquals("pointer 10 removed\n", engineLog());
    }

    @Test
    public void rendererPairsContextsClampsDeltasAndEndsOnce() throws InterruptedException {
        final Periscope activity = start(null).get();
        final DemoRenderer renderer = renderer(activity);
        ShadowLog.clear();
        // Resizing before onSurfaceCreated still logs a created context first, and the later
        // onSurfaceCreated reports that context lost before creating a new one.
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        // More than 120 ms pass before the second frame, and even with a time factor of 2 it
        // reports 0.100, so the frame time is capped there; the first frame reports 0.000.
        Thread.sleep(120);
        activity.getGLView().setTimeFactor(2);
        renderer.onDrawFrame(null);
        assertEquals("context created\nresize 480x800\ncontext lost\ncontext created\nrender 0.000\nrender 0.100\n",
                engineLog());

        // A bare -u fails: the first frame renders, the second logs nothing, the finish comes once
        // the main looper runs, and the other activity stays open.
        final Periscope failed = start("-u").get();
        ShadowLog.clear();
        renderer(failed).onDrawFrame(null);
        renderer(failed).onDrawFrame(null);
        assertEquals("context created\nrender 0.000\n", engineLog());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
        assertFalse(activity.isFinishing());
    }
}
