package nz.co.mivatra.android.Periscope;

import android.util.Log;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Translates Android touch events into native pointer calls for one game instance, keeping each
 * Android pointer id paired with the id the native side returned for it.
 */
public final class TouchEventHandler {
	public TouchEventHandler(long gameInstance) {
		this.mGameInstance = gameInstance;
	}
	
	public boolean onTouchEvent(MotionEvent pMotionEvent)
	{
		// in order to handle multi-touch, we need more complicated logic than we used to
		// to interpret the Android touch event.
		// each PointerID needs to turn into a second return value from the native
		// finger touch functions and be tracked in the same way
		// when the point is down, the users of the pointer should be kept up to date
		// with regard to its position
		
		int action = pMotionEvent.getAction();
		// Strips the pointer-index bits, so a second finger's down arrives as ACTION_POINTER_DOWN
		// whatever its index.
		int maskedAction = action & MotionEvent.ACTION_MASK;
		int pointerIndex;
		int pointerID;
		
        switch(maskedAction)
        {
        	case MotionEvent.ACTION_DOWN:
        	case MotionEvent.ACTION_POINTER_DOWN:
        	{
        		if (!mMap.isEmpty())
        		{
        			if (maskedAction == MotionEvent.ACTION_DOWN)
        			{
        				// shouldn't receive an initial down with fingers already down
        				Log.e("Nodescope","shouldn't be any down");
        				// Stale entries are dropped without calling nativeRemovePointer for them.
        				mMap.clear();
        			}
        		}
        		
        		// The index sits in the high bits: action 0x0105 gives masked action 5 and index
        		// (0x0105 & 0xff00) >> 8 = 1. A plain ACTION_DOWN is always index 0.
        		pointerIndex = (maskedAction == MotionEvent.ACTION_POINTER_DOWN) ? ((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT) : 0;
        		
        		pointerID = DemoGLSurfaceView.nativeAddPointer(mGameInstance, pMotionEvent.getX(pointerIndex), pMotionEvent.getY(pointerIndex), true);
        		// Zero signals failure, so no mapping is stored and the finger gets no native
        		// updates.
        		if (pointerID == 0)
        		{
        			Log.e("Nodescope","nativeAddPointer failed");
        		}
        		else
        		{
        			mMap.put(pMotionEvent.getPointerId(pointerIndex), pointerID);
        		}
        		break;
        	}
        	case MotionEvent.ACTION_MOVE:
        	case MotionEvent.ACTION_OUTSIDE:
        	{
        		int count = pMotionEvent.getPointerCount();
        		
        		for (int i = 0; i < count; ++i)
        		{
        			pointerID = mMap.containsKey(pMotionEvent.getPointerId(i)) ? mMap.get(pMotionEvent.getPointerId(i)) : 0;
        			if (pointerID == 0)
        			{
        				Log.e("Nodescope","pointerID is zero? in a different place");
        			}
        			else
        			{
        				DemoGLSurfaceView.nativeSetPointerPosition(mGameInstance, pointerID, pMotionEvent.getX(i), pMotionEvent.getY(i));
        			}
        		}
        		break;
        	}
        	
        	case MotionEvent.ACTION_CANCEL: {
        		// was actually a single ACTION_CANCEL passed?
        		Log.d("Nodescope", "ACTION_CANCEL received");
        		// Cancel ends the whole gesture, so every native pointer is released before the
        		// map is emptied.
                Iterator<Entry<Integer,Integer>> it = mMap.entrySet().iterator();
                while (it.hasNext())
                {
                	pointerID = it.next().getValue();
        			if (pointerID == 0)
        			{
        				Log.e("Nodescope","pointerID is zero? in yet another place");
        			}
        			else
        			{
        				DemoGLSurfaceView.nativeRemovePointer(mGameInstance, pointerID);
        			}
                }
                
                mMap.clear();
        		break;
        	}
        	case MotionEvent.ACTION_UP:
        	case MotionEvent.ACTION_POINTER_UP:
        	{
        		pointerIndex = (maskedAction == MotionEvent.ACTION_POINTER_UP) ? ((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT) : 0;
        		// Read the native id before the entry is removed.
        		pointerID = mMap.containsKey(pMotionEvent.getPointerId(pointerIndex)) ? mMap.get(pMotionEvent.getPointerId(pointerIndex)) : 0;
        		mMap.remove(pMotionEvent.getPointerId(pointerIndex));
        		if (pointerID == 0)
        		{
        			Log.e("Nodescope","pointerID is zero?");
        		}
        		else
        		{
        			DemoGLSurfaceView.nativeRemovePointer(mGameInstance, pointerID);
        		}
        		if (maskedAction == MotionEvent.ACTION_UP)
        		{
        			// ACTION_UP is the last finger, so any remaining entries are dropped without
        			// native removal.
        			if (!mMap.isEmpty())
        			{
        				// all fingers should now be up
        				Log.e("Nodescope","should have all come up");
        				mMap.clear();
        			}
        		}
        		
        		break;
        	}
        }
        // Always consuming the event keeps the rest of the gesture coming to this handler.
        return true;
	}
	
	
	private final long mGameInstance;
	
	// maps Android pointer ids to the ids returned by the native pointer functions
	private final Map< Integer,Integer > mMap = new TreeMap<Integer,Integer>();
}
