/*
 * Shows a GL ES 2 surface whose renderer and touch handler both act on the same native game
 * instance handle. Pausing tells the renderer the GL context is gone. After onDestroyActivity
 * drops the touch handler, touches return false. setTimeFactor is forwarded to the renderer.
 */
package nz.co.mivatra.android.Periscope;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

// a GLSurfaceView tailored for Nodescope, invoking native functions
public final class DemoGLSurfaceView extends GLSurfaceView {

	public DemoGLSurfaceView(long gameInstance, Context context, DemoRenderer.DoneListener doneListener) {
		super(context);

		mTouchEventHandler = new TouchEventHandler(gameInstance);

		// false requests a config without a depth buffer.
		setEGLConfigChooser(false);
		// Must come before setRenderer, which GLSurfaceView requires.
		setEGLContextClientVersion(2);
		mRenderer = new DemoRenderer(gameInstance, doneListener);
		setRenderer(mRenderer);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing may drop the EGL context, so the native side is told it was lost.
		mRenderer.onSurfaceDestroyed();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTouchEventHandler != null ? mTouchEventHandler.onTouchEvent(event) : false;
	}

	public void onDestroyActivity() {
		mTouchEventHandler = null;
	}

	public void setTimeFactor(float timeFactor) {
		mRenderer.setTimeFactor(timeFactor);
	}

	// touches
	public static native int nativeAddPointer(long gameInstance, float x, float y, boolean active);
	public static native void nativeRemovePointer(long gameInstance, int pointerID);
	public static native void nativeSetPointerPosition(long gameInstance, int pointerID, float x, float y);
	public static native void nativeSetPointerDown(long gameInstance, int pointerID, boolean down);

	// touch event handler
	private TouchEventHandler mTouchEventHandler;
	
	private final DemoRenderer mRenderer;
}
