/*
 * Replays scripted UI interactions on the Periscope activity so that a screenshot can be taken
 * after each one. The constructor registers a receiver for "screenshot_pulse" broadcasts. The
 * first pulse builds every sequence in initialise(), and each pulse then cancels any pending step
 * and starts the next sequence at its first step. mStepRunnable walks the current sequence's Step
 * list, running zero-delay steps back to back and scheduling the rest on mHandler. After the last
 * sequence, the next pulse restores the original color scheme and finishes the activity; destroy()
 * undoes the registration and drops pending steps.
 */
package nz.co.mivatra.android.Periscope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper class which runs through the UI for taking screenshots.
 * Each "screenshot_pulse" broadcast advances to the next interaction sequence.
 */
public final class ScreenshotHelper {

    private final Periscope mActivity;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * helper, and delayed steps run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Holds one inner list per screenshot. The outer index is mSequenceIndex and the inner index
     * is mStepIndex. It is filled once by initialise() and never cleared.
     */
    private final ArrayList<ArrayList<Step>> mSequences
            = new ArrayList<ArrayList<Step>>();

    public ScreenshotHelper(final Periscope activity) {
        mActivity = activity;
        // The receiver stays registered for the helper's whole lifetime; destroy() is the matching
        // unregister.
        mActivity.registerReceiver(mPulseReceiver,
                new IntentFilter("screenshot_pulse"));
    }

    public void destroy() {
        mActivity.unregisterReceiver(mPulseReceiver);
        // Removing pending callbacks stops a delayed step from running against the activity after
        // teardown.
        mHandler.removeCallbacks(mStepRunnable);
    }

    private final BroadcastReceiver mPulseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // An index of -1 means no pulse has arrived yet, so the sequences are built lazily on
            // the first pulse rather than in the constructor.
            if (mSequenceIndex == -1) {
                initialise();
            }
            // Cancels any delayed step still queued from the previous sequence, so it cannot run
            // after mStepIndex is reset for the new one.
            mHandler.removeCallbacks(mStepRunnable);
            mSequenceIndex++;
            // With 4 locales and 8 sequences each there are 32 sequences. Pulses 1 to 32 run
            // indices 0 to 31, and pulse 33 pushes the index to 32, which restores the scheme and
            // ends the activity.
            if (mSequenceIndex >= mSequences.size()) {
                mActivity.setDesiredColorScheme(mOriginalColorSchemeIndex);
                mActivity.finish();
            } else {
                mStepIndex = 0;
                // Runs the first step synchronously inside onReceive; later steps chain themselves
                // through mStepRunnable.
                mStepRunnable.run();
            }
        }
    };

    private int mSequenceIndex = -1;
    /**
     * Saved on the first pulse, so the scheme in use before the run is put back once all sequences
     * are done.
     */
    private int mOriginalColorSchemeIndex;

    private void initialise() {
        mOriginalColorSchemeIndex = mActivity.getDesiredColorScheme();
        // Speed up time by a factor of 100
        mActivity.getGLView().setTimeFactor(100);

        // Decide whether device is a large tablet
        final DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts the shorter screen side from pixels to dp. For example, 1600x2560 px at density
        // 2 gives 800 dp, which counts as a large tablet, while 1080x1920 at density 3 gives 360
        // dp. The flag picks each locale's starting orientation, and its negation gives the
        // alternate one.
        final boolean isLargeTablet = Math.min(metrics.widthPixels, metrics.heightPixels)/metrics.density >= 640;

        // Work out all the UI interaction sequences we want to perform, and the screenshots to take
        for (final Locale locale : new Locale[] {
                new Locale("en", "US"),
                new Locale("es", "ES"),
                new Locale("it"),
                new Locale("pt", "BR"),
        }) {
            addSequence()
                    .reinit("-f directory -t /sdcard/screenshot_tree_sdcard.txt")
                    .setLanguage(locale)
                    .setOrientation(isLargeTablet)
                    .setColorScheme(0);
            addSequence()
                    .setColorScheme(2);
            addSequence()
                    .tapChildBox(0.1f)
                    .tapChildBox(0.1f);
            addSequence()
                    .setOrientation(!isLargeTablet)
                    .setColorScheme(0)
                    .tapChildBox(0.7f)
                    .pinchBox(0f, 0.5f, 0.6f);
            // The loading screen is left up when this sequence ends and is dismissed only by the
            // first step of the following sequence.
            addSequence()
                    .setOrientation(isLargeTablet)
                    .showLoadingScreen();
            addSequence()
                    .hideLoadingScreen()
                    .reinit("-f directory -t /sdcard/screenshot_tree.txt")
                    .setColorScheme(7)
                    .showActionOverflowMenu();
            addSequence()
                    .setOrientation(!isLargeTablet)
                    .setColorScheme(3);
            addSequence()
                    .setOrientation(isLargeTablet)
                    .setColorScheme(4)
                    .tapChildBox(0.10f)
                    .tapChildBox(0.70f);
        }
    }

    /**
     * Appends the empty list to mSequences before any step is added, so the builder fills it in
     * place and a sequence's position equals its creation order.
     */
    private SequenceBuilder addSequence() {
        final ArrayList<Step> sequence = new ArrayList<Step>();
        mSequences.add(sequence);
        return new SequenceBuilder(sequence);
    }

    /**
     * A fluent builder: each method appends one or more Step objects to the wrapped list and
     * returns itself, so chained calls run in the order they are written.
     */
    private final class SequenceBuilder {
        private final ArrayList<Step> mSequence;

        public SequenceBuilder(final ArrayList<Step> sequence) {
            mSequence = sequence;
        }

        public SequenceBuilder setLanguage(final Locale locale) {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    final Resources resources = mActivity.getResources();
                    final Configuration configuration = resources.getConfiguration();
                    // Mutates the Configuration returned by getResources and pushes it back with
                    // updateConfiguration. The activity is then asked to refresh, rebuild its
                    // options menu and apply fixLocale for the same locale.
                    configuration.locale = locale;
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());

                    mActivity.refresh();
                    mActivity.supportInvalidateOptionsMenu();
                    mActivity.fixLocale(locale);
                }
            }, 0));
            return this;
        }

        public SequenceBuilder setOrientation(final boolean landscape) {
            // The 40 ms delay after requesting an orientation leaves a gap before the next step;
            // steps with delay 0 run immediately within the same call.
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    // Change orientation
                    mActivity.setRequestedOrientation(landscape
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }, 40));
            return this;
        }

        public SequenceBuilder setColorScheme(final int colorSchemeIndex) {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    // Set color scheme
                    mActivity.setDesiredColorScheme(colorSchemeIndex);
                }
            }, 0));
            return this;
        }

        public SequenceBuilder showActionOverflowMenu() {
            // A step with a null runnable is a pure pause, so the 50 ms wait happens before the
            // overflow tap.
            mSequence.add(new Step(null, 50));

            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    // Tap the overflow action item
                    final View appView = mActivity.getWindow().getDecorView();
                    // Taps one pixel in from the right edge, at 8% of the shorter side from the
                    // top; on a 1080x1920 decor view that is (1079, 86.4).
                    tap(appView, appView.getWidth() - 1,
                            Math.min(appView.getWidth(), appView.getHeight())*0.08f);
                }
            }, 0));
            return this;
        }

        public SequenceBuilder showLoadingScreen() {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    // Both calls happen in one step, so the refresh follows immediately after
                    // waitAtLoadingScreen.
                    mActivity.waitAtLoadingScreen();
                    mActivity.refresh();
                }
            }, 0));
            return this;
        }

        public SequenceBuilder hideLoadingScreen() {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    mActivity.continueFromLoadingScreen();
                }
            }, 0));
            return this;
        }

        public SequenceBuilder reinit(final String args) {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    mActivity.reinit(args);
                }
            }, 0));
            return this;
        }

        /**
         * The three tap helpers differ only in vertical position as a fraction of the GL view
         * height: 0.01 here, 0.17 for tapSiblingBox and 0.38 for tapChildBox. The x argument is a
         * fraction of the width.
         */
        public SequenceBuilder tapParentBox() {
            tapBox(0.01f, 0.5f);
            return this;
        }

        public SequenceBuilder tapSiblingBox(final float x) {
            tapBox(0.17f, x);
            return this;
        }

        public SequenceBuilder tapChildBox(final float x) {
            tapBox(0.38f, x);
            return this;
        }

        /**
         * Splits one pinch into three steps 40 ms apart (pointers down, move, pointers up), so
         * each phase is dispatched in a separate handler run. The x and y arguments are fractions
         * of the GL view size, and factor scales the final finger spread, so 0.6 ends the fingers
         * at 60% of their starting distance from the centre point.
         */
        public SequenceBuilder pinchBox(final float x, final float y, final float factor) {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    final View glView = mActivity.getGLView();
                    pinch(glView, glView.getWidth()*x, glView.getHeight()*y, factor, 0);
                }
            }, 40));
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    final View glView = mActivity.getGLView();
                    pinch(glView, glView.getWidth()*x, glView.getHeight()*y, factor, 1);
                }
            }, 40));
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    final View glView = mActivity.getGLView();
                    pinch(glView, glView.getWidth()*x, glView.getHeight()*y, factor, 2);
                }
            }, 40));
            return this;
        }

        /**
         * The y argument comes first here, unlike tap(). Coordinates are resolved from the GL view
         * size when the step runs, not when it is built, so an earlier orientation step in the
         * same sequence is taken into account.
         */
        private void tapBox(final float y, final float x) {
            mSequence.add(new Step(new Runnable() {
                @Override
                public void run() {
                    // Tap in the GL view
                    final View glView = mActivity.getGLView();
                    tap(glView, glView.getWidth()*x, glView.getHeight()*y);
                }
            }, 40));
        }
    }

    /**
     * Index of the next step to run in the current sequence; each pulse resets it to 0.
     */
    private int mStepIndex;

    private final Runnable mStepRunnable = new Runnable() {
        @Override
        public void run() {
            final ArrayList<Step> sequence = mSequences.get(mSequenceIndex);
            // Once the index passes the last step nothing more is scheduled, and the helper idles
            // until the next pulse.
            if (mStepIndex < sequence.size()) {
                final Step step = sequence.get(mStepIndex);
                // The index is incremented before the step runs, so the recursive call or delayed
                // post below picks up the following step.
                mStepIndex++;
                if (step.mRunnable != null) {
                    step.mRunnable.run();
                }
                if (step.mDelayAfter == 0) {
                    // Zero-delay steps chain by direct recursion, so a run of them completes
                    // within one call before anything else on the handler's thread runs.
                    mStepRunnable.run();
                } else {
                    mHandler.postDelayed(mStepRunnable, step.mDelayAfter);
                }
            }
        }
    };

    private static void tap(final View view, final float x, final float y) {
        // The down event is stamped 100 ms in the past and the up event at now, so the view sees a
        // 100 ms press at a single point. Each event is recycled right after dispatch.
        final long time = SystemClock.uptimeMillis();
        MotionEvent event;

        event = MotionEvent.obtain(time - 100, time - 100, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();

        event = MotionEvent.obtain(time - 100, time, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pinch(final View view, final float x, final float y, final float factor,
                              final int state) {
        // The fingers start 0.4 of the view width either side of (x, y) and end at range*factor.
        // For example, with width 1000, x 0 and factor 0.6 they start at -400 and 400 and end at
        // -240 and 240. Each event carries a single pointer, id 0 on the left and id 1 on the
        // right.
        final float range = view.getWidth()*0.4f;
        final float scaledRange = range*factor;
        final int[] pointerIds = new int[1];
        final MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        final MotionEvent.PointerCoords[] pointerCoordsArgs = { pointerCoords };
        MotionEvent event;
        final long time = SystemClock.uptimeMillis();
        // State 0 presses pointer 0 and then pointer 1; state 1 moves both to the scaled
        // positions; any other state lifts pointer 1 and then pointer 0 at those positions.
        if (state == 0) {
            pointerIds[0] = 0; pointerCoords.x = x - range; pointerCoords.y = y;
            event = MotionEvent.obtain(time - 100, time - 100, MotionEvent.ACTION_DOWN, 1,
                    pointerIds, pointerCoordsArgs, 0, 0, 0, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();

            pointerIds[0] = 1; pointerCoords.x = x + range; pointerCoords.y = y;
            event = MotionEvent.obtain(time - 100, time - 100, MotionEvent.ACTION_POINTER_DOWN, 1,
                    pointerIds, pointerCoordsArgs, 0, 0, 0, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        } else if (state == 1) {
            pointerIds[0] = 1; pointerCoords.x = x + scaledRange; pointerCoords.y = y;
            event = MotionEvent.obtain(time - 100, time, MotionEvent.ACTION_MOVE, 1,
                    pointerIds, pointerCoordsArgs, 0, 0, 0, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();

            pointerIds[0] = 0; pointerCoords.x = x - scaledRange; pointerCoords.y = y;
            event = MotionEvent.obtain(time - 100, time, MotionEvent.ACTION_MOVE, 1,
                    pointerIds, pointerCoordsArgs, 0, 0, 0, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        } else {
            pointerIds[0] = 1; pointerCoords.x = x + scaledRange; pointerCoords.y = y;
            event = MotionEvent.obtain(time - 100, time, MotionEvent.ACTION_POINTER_UP, 1,
                    pointerIds, pointerCoordsArgs, 0, 0, 0, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();

            pointerIds[0] = 0; pointerCoords.x = x - scaledRange; pointerCoords.y = y;
            event = MotionEvent.obtain(time - 100, time, MotionEvent.ACTION_UP, 1,
                    pointerIds, pointerCoordsArgs, 0, 0, 0, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * One scripted action and the pause after it. mRunnable may be null for a pure wait, and
     * mDelayAfter is in milliseconds, with 0 meaning the next step runs at once without going
     * through the handler.
     */
    private static final class Step {
        public final Runnable mRunnable;
        public final long mDelayAfter;

        public Step(final Runnable runnable,
                    final long delayAfter) {
            mRunnable = runnable;
            mDelayAfter = delayAfter;
        }
    }

}
