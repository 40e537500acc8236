package nz.co.mivatra.android.Periscope;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//a GLSurfaceView.Renderer for Nodescope's GL ES 2 native backend

public final class DemoRenderer implements GLSurfaceView.Renderer {
	/**
	 * Called at most once, from onDrawFrame, when nativeRender returns false.
	 */
	public interface DoneListener {
		public void done();
	}

	public DemoRenderer(long gameInstance, DoneListener doneListener) {
		mGameInstance = gameInstance;
		mDoneListener = doneListener;
	}

	/**
	 * Scales each frame's delta after the 0.05 s clamp, so a factor of 2 passes at most 0.1 s.
	 */
	public void setTimeFactor(float timeFactor) {
		mTimeFactor = timeFactor;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A create without a preceding destroy. The old context is reported lost first, so created
		// and lost calls stay paired.
		if (mHasContext) {
			Log.e("Nodescope", "what's going on here? onSurfaceCreated() called wrong");
			nativeContextLost(mGameInstance);
			mHasContext = false;
		}
		setupContext();
	}

	/**
	 * Not a Renderer callback. DemoGLSurfaceView.onPause calls it.
	 */
	public void onSurfaceDestroyed() {
		if (mHasContext) {
			nativeContextLost(mGameInstance);
			mHasContext = false;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Recovers when a resize arrives before any context exists.
		if (!mHasContext) {
			Log.e("Nodescope", "what's going on here? onSurfaceChanged() called when there wasn't a context");
			setupContext();
		}
		nativeResize(mGameInstance, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// don't draw if the native side has told us we're done
		if (mIsDone)
			return;

		if (!mHasContext) {
			Log.e("Nodescope", "what's going on here? onDrawFrame() called when there wasn't a context");
			setupContext();
		}

		// get the time delta
		long timeNow = System.nanoTime();
		// The first frame gets 0. Nanoseconds become seconds, e.g. 16,000,000 ns gives 0.016.
		float timeDelta = mFirstFrame ? 0 : (timeNow - mLastTime) / 1000000000.0f;
		mLastTime = timeNow;
		mFirstFrame = false;

		// don't let it get excessively large
		if (timeDelta > 0.05f)
			timeDelta = 0.05f;

		// render
		boolean running = nativeRender(mGameInstance, mTimeFactor * timeDelta);

		// were we told the app is done?
		if (!running) {
			if (mDoneListener != null)
				mDoneListener.done();
			// From here on, onDrawFrame returns at once, so nativeRender is never called again and
			// done fires only once.
			mIsDone = true;
		}
	}

	// tells the native side that a GL context is available
	private void setupContext() {
		nativeContextCreated(mGameInstance);
		mHasContext = true;
	}
	
	// native methods
	private static native void nativeContextCreated(long gameInstance);
	private static native void nativeContextLost(long gameInstance);
	private static native void nativeResize(long gameInstance, int width, int height);
	private static native boolean nativeRender(long gameInstance, float timeDelta);

	// instance variables
	private final long mGameInstance;
	private final DoneListener mDoneListener;

	private boolean mIsDone;
	
	// rendering state
	private float mTimeFactor = 1;
	/**
	 * True only between nativeContextCreated and nativeContextLost.
	 */
	private boolean mHasContext = false;
	private boolean mFirstFrame = true;
	/**
	 * Only read once mFirstFrame is false.
	 */
	private long mLastTime = 0;

}
