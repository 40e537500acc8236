/*
 * Hosts a native engine instance for the activity's lifetime and feeds it a command-line string,
 * taken from a "nodescope:" launch URI or built from the enumerated storage paths. Keys written
 * into that built string, such as "free:0" or "group_used:1", are turned into byte counts or
 * localized labels by the public lookup methods, which read storage statistics cached in mStats
 * for the paths in mPaths. Lifecycle, back, menu and refresh events are forwarded to native code
 * through the handle in mGameInstance. The colour scheme is kept in shared preferences and pushed
 * to native code by a preference listener. A lock lets a "screenshot_wait" lookup block while
 * another thread holds it.
 */
package nz.co.mivatra.android.Periscope;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public final class Periscope extends AppCompatActivity
{
    /**
     * Handle returned by nativeInit and passed to every native call; onDestroy zeroes it after
     * nativeDone.
     */
    private long mGameInstance;

    /**
     * Held from waitAtLoadingScreen until continueFromLoadingScreen; a "screenshot_wait" lookup on
     * another thread blocks until then, while the holding thread itself passes straight through
     * because the lock is reentrant.
     */
    private final ReentrantLock mScreenshotWaitLock = new ReentrantLock();

    /**
     * Starts at -1 so the first updateColorScheme call reaches native code unless the stored
     * preference is also -1.
     */
    private int mCurrentColorScheme = -1;

    private SharedPreferences mSharedPreferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener
        mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(
                        final SharedPreferences sharedPreferences,
                        final String key) {
                    // Only the "colorscheme" key matters; setDesiredColorScheme writes that key,
                    // so menu changes and write-backs reach native code through this listener.
                    if (key.equals("colorscheme"))
                        updateColorScheme();
                }
            };

    private ScreenshotHelper mScreenshotHelper;

    /** Load JNI library. */ 
    static { 
        // Runs once when the class loads, so the library is present before any native method below
        // is called.
        System.loadLibrary("chur_app"); 
    }

    /** Called when the activity is first created. */ 
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Nodescope", "onCreate()");
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // A launch URI such as "nodescope:-f directory" supplies "-f directory" directly;
        // otherwise the string is built from the storage paths below.
        String chur = null;
        {
            Intent intent = getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    if (scheme != null) {
                        if (scheme.equals("nodescope")) {
                            String ssp = data.getSchemeSpecificPart();
                            if (ssp != null)
                                chur = ssp;
                        }
                    }
                }
            }
        }

        if (chur == null) {
            // mPaths is assigned only here, so after a URI launch it stays null and path-based
            // lookups log and return 0 or "".
            mPaths = StorageEnumerator.enumerateStoragePaths();

            String args = "-f directory ";

            // With several paths an extra outer "root_allstorage" node is opened here and closed
            // by the trailing "-z" added after the loop.
            if (mPaths.size() > 1) {
                args += "-ne \"root_allstorage\" ";
                args += "-s ";
                args += "-b ";
            }

            // With one path the loop appends -ne "root_devicestorage" -s -b -ne "group_free:0" -ie
            // "free:0" -l 0 -ne "group_used:0" -s -me "group_systemandapps" -ie "used:0" -u
            // "<path>" -z; each block ends in its own "-z".
            for (int i = 0; i != mPaths.size(); ++i) {
                final String rootname;
                // A single path is "root_devicestorage"; otherwise index 0 is "root_device" and
                // every later index shares "root_sdcard".
                if (mPaths.size() == 1)
                    rootname = "root_devicestorage";
                else if (i == 0)
                    rootname = "root_device";
                else
                    rootname = "root_sdcard";

                final String usedGroupName;
                if (i == 0)
                    usedGroupName = "group_systemandapps";
                else
                    usedGroupName = "group_other";

                args += "-ne \"" + rootname + "\" ";
                args += "-s ";
                args += "-b ";

                args += "-ne \"group_free:" + i + "\" ";
                args += "-ie \"free:" + i + "\" ";
                args += "-l 0 ";
                args += "-ne \"group_used:" + i + "\" ";
                args += "-s ";
                args += "-me \"" + usedGroupName + "\" ";
                args += "-ie \"used:" + i + "\" ";
                args += "-u \"" + mPaths.get(i) + "\" ";
                args += "-z ";
            }

            if (mPaths.size() > 1)
                args += "-z ";

            chur = args;
        }

        Log.d("Nodescope", "args length: " + chur.length());
        Log.d("Nodescope", "args: \"" + chur + "\"");

        // Passes null for the audio manager; the returned handle must be set before
        // updateColorScheme runs, since that call passes it to native code.
        mGameInstance = nativeInit(
            this,
            getAssets(),
            chur,
            null,
            dm.density);

        mSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(
                this);
        mSharedPreferences.registerOnSharedPreferenceChangeListener(
            mOnSharedPreferenceChangeListener);

        // Applies the stored scheme now because the listener only fires on later changes.
        updateColorScheme();

        // The view gets the handle plus mDoneListener, which finishes this activity when rendering
        // reports it is done.
        mGLView = new DemoGLSurfaceView(mGameInstance, this, mDoneListener);
        setContentView(mGLView);

        mScreenshotHelper = new ScreenshotHelper(this);
    }

    /**
     * Lazily allocated to mPaths.size() entries; refresh and reinit null it so the next lookup
     * re-reads every path.
     */
    private StatFs[] mStats;

    /**
     * Returns the cached storage statistics for the given path, creating and logging them on
     * first use.
     */
    private final StatFs getStat(final int pathIndex) {
        // Requires mPaths to be non-null and pathIndex in range; both lookup callers check this
        // before calling.
        if (mStats == null)
            mStats = new StatFs[mPaths.size()];

        StatFs stat = mStats[pathIndex];
        if (stat == null) {
            final String path = mPaths.get(pathIndex);
            stat = new StatFs(path);
            mStats[pathIndex] = stat;
            Log.d("Nodescope", "Path index: " + pathIndex);
            Log.d("Nodescope", "Path: " + path);
            // Casting to long before multiplying keeps the product exact: 1,000,000 blocks of 4096
            // bytes is 4,096,000,000, beyond int range.
            Log.d("Nodescope", "Total space: " + renderSize((long)stat.getBlockCount()*stat.getBlockSize()));
            Log.d("Nodescope", "Free space: " + renderSize((long)stat.getAvailableBlocks()*stat.getBlockSize()));
            Log.d("Nodescope", "Thus used space: " + renderSize((long)(stat.getBlockCount() - stat.getAvailableBlocks())*stat.getBlockSize()));
        }

        return stat;
    }

    /**
     * Resolves "free:i" or "used:i" to a byte count for path i and returns 0 for any malformed
     * key. For example "used:1" with 1000 blocks, 250 available and 4096-byte blocks gives 750 ×
     * 4096 = 3,072,000.
     */
    public long resolveExternalCommandLineArgumentLongLong(String key) {
        try {
            long result = 0;

            if (key == null)
                Log.e("Nodescope", "resolveExternalCommandLineArgumentLongLong failed - key is null");
            else if (mPaths == null)
                Log.e("Nodescope", "resolveExternalCommandLineArgumentLongLong failed - mPaths is null");
            else {
                // split drops trailing empty strings, so "free:" yields one part and "free:0:x"
                // three; both fail the length check.
                String[] keyArray = key.split(":");
                if (keyArray.length != 2)
                    Log.e("Nodescope", "resolveExternalCommandLineArgumentLongLong failed - bad colon placement in \""+key+"\"");
                else {
                    final String type = keyArray[0];
                    final int pathIndex;
                    try {
                        pathIndex = Integer.parseInt(keyArray[1]);
                    } catch (NumberFormatException e) {
                        Log.e("Nodescope", "resolveExternalCommandLineArgumentLongLong failed - can't parse \""+keyArray[1]+"\" as an integer");
                        return result;
                    }
                    if (pathIndex < 0 || pathIndex >= mPaths.size())
                        Log.e("Nodescope", "resolveExternalCommandLineArgumentLongLong failed - path index "+pathIndex+" out of range");
                    else {
                        final StatFs stat = getStat(pathIndex);
                        if (type.equals("free"))
                            result = (long)stat.getAvailableBlocks()*stat.getBlockSize();
                        else if (type.equals("used"))
                            result = (long)(stat.getBlockCount() - stat.getAvailableBlocks())*stat.getBlockSize();
                        else
                            Log.e("Nodescope", "resolveExternalCommandLineArgumentLongLong failed - unrecognised type \""+type+"\"");
                    }
                }
            }

            return result;
        } catch (RuntimeException e) {
            Log.e("Nodescope", "Exception", e);
            throw e;
        }
    }

    /**
     * For example 2048 renders as "2048 B == 2.0 KB == 0.001953125 MB == 1.9073486328125E-6 GB".
     */
    private static String renderSize(final long size) {
        return "" + size
            + " B == "
            + (size/1024.0)
            + " KB == "
            + (size/1024.0/1024.0)
            + " MB == "
            + (size/1024.0/1024.0/1024.0)
            + " GB";
    }

    private ArrayList<String> mPaths;
    /**
     * Turns a key into display text: fixed "root_" and "group_" keys map to string resources,
     * "group_used:i" and "group_free:i" format a percentage, and "screenshot_wait" blocks before
     * returning "". Every failure logs and returns "".
     */
    public String resolveExternalCommandLineArgumentString(final String key) {
        final String result;

        if (key == null) {
            Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - key is null");
            result = "";
        } else if (key.contains(":")) {
            String[] keyArray = key.split(":");
            if (keyArray.length != 2) {
                Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - bad colon placement in \""+key+"\"");
                result = "";
            } else {
                final String type = keyArray[0];
                final int pathIndex;
                try {
                    pathIndex = Integer.parseInt(keyArray[1]);
                } catch (NumberFormatException e) {
                    Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - can't parse \""+keyArray[1]+"\" as an integer");
                    return "";
                }
                // A negative index gives the percentage directly without touching mPaths, so
                // "group_used:-40" means 40 %. For a path with 1000 blocks and 333 available, used
                // is 667 and (66700 + 500) / 1000 gives 67.
                final int percentUsed;
                if (pathIndex < 0)
                    percentUsed = -pathIndex;
                else if (mPaths == null) {
                    Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - mPaths is null");
                    return "";
                } else if (pathIndex >= mPaths.size()) {
                    Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - path index "+pathIndex+" out of range");
                    return "";
                } else {
                    final StatFs stat = getStat(pathIndex);
                    // Rounded percentage, computed in long to avoid overflow on large volumes
                    percentUsed = (int)(((long)(stat.getBlockCount() - stat.getAvailableBlocks())*100 + stat.getBlockCount()/2)/stat.getBlockCount());
                }

                // The free label gets 100 minus the used value, so the pair always sums to 100;
                // "group_free:-40" shows 60.
                if (type.equals("group_used"))
                    result = getString(R.string.box_group_used, percentUsed);
                else if (type.equals("group_free"))
                    result = getString(R.string.box_group_free, 100 - percentUsed);
                else {
                    Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - unrecognised type \""+type+"\"");
                    result = "";
                }
            }
        } else if (key.equals("root_devicestorage"))
            result = getString(R.string.box_root_devicestorage);
        else if (key.equals("root_allstorage"))
            result = getString(R.string.box_root_allstorage);
        else if (key.equals("root_device"))
            result = getString(R.string.box_root_device);
        else if (key.equals("root_sdcard"))
            result = getString(R.string.box_root_sdcard);
        else if (key.equals("group_systemandapps"))
            result = getString(R.string.box_group_systemandapps);
        else if (key.equals("group_other"))
            result = getString(R.string.box_group_other);
        else if (key.equals("screenshot_wait")) {
            // Locking then at once unlocking only waits for any other holder to release; it keeps
            // nothing held.
            mScreenshotWaitLock.lock();
            mScreenshotWaitLock.unlock();
            result = "";
        } else {
            Log.e("Nodescope", "resolveExternalCommandLineArgumentString failed - unrecognised key \""+key+"\"");
            result = "";
        }

        return result;
    }

    /**
     * Holds the lock so that a "screenshot_wait" lookup blocks until continueFromLoadingScreen()
     * is called.
     */
    public void waitAtLoadingScreen() {
        mScreenshotWaitLock.lock();
    }

    public void continueFromLoadingScreen() {
        // ReentrantLock requires the unlocking thread to be the one that called
        // waitAtLoadingScreen; any other thread gets IllegalMonitorStateException.
        mScreenshotWaitLock.unlock();
    }

    private Locale mFixedLocale;
    /**
     * The locale is only stored; onConfigurationChanged applies it.
     */
    public void fixLocale(Locale locale) {
        mFixedLocale = locale;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // When a fixed locale is set and the new configuration differs, the resources are switched
        // back to it before the superclass handles the change.
        if (mFixedLocale != null && !newConfig.locale.equals(mFixedLocale)) {
            Resources res = getResources();
            Configuration config = res.getConfiguration();
            config.locale = mFixedLocale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }
    
    @Override 
    protected void onDestroy() { 
        Log.d("Nodescope", "onDestroy()");
        // The preference listener is unregistered before nativeDone so no later colour change can
        // reach native code with a released handle; the handle is then zeroed.
        mScreenshotHelper.destroy();
        mScreenshotHelper = null;
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(
            mOnSharedPreferenceChangeListener);
        mSharedPreferences = null;
        nativeDone(mGameInstance);
        mGameInstance = 0;
        mGLView.onDestroyActivity();
        mGLView = null;
        super.onDestroy(); 
    } 

    @Override
    protected void onResume() {
        Log.d("Nodescope", "onResume()");
        super.onResume();
        // Native code is reactivated before the GL view resumes; onPause runs the same steps in
        // reverse order.
        nativeGameReactivated(mGameInstance);
        Log.d("Nodescope", "GLSurfaceView::onResume() about to be called");
        mGLView.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("Nodescope", "onPause()");
        mGLView.onPause();
        Log.d("Nodescope", "GLSurfaceView::onPause() returned");
        nativeGameDeactivated(mGameInstance);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A true result means native code consumed the back press; only false falls through to the
        // default behaviour.
        if (!nativeOnBackPressed(mGameInstance))
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem i;

        // Item ids 1 to 4 must match the cases in onOptionsItemSelected.
        i = menu.add(Menu.NONE, 1, 1, R.string.label_refresh);
        i.setIcon(R.drawable.ic_refresh);
        MenuItemCompat.setShowAsAction(i, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        i = menu.add(Menu.NONE, 2, 2, R.string.label_nextcolorscheme);
        i.setIcon(R.drawable.ic_nextcolorscheme);
        MenuItemCompat.setShowAsAction(i, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        i = menu.add(Menu.NONE, 3, 3, R.string.label_storagesettings);
        MenuItemCompat.setShowAsAction(i, MenuItemCompat.SHOW_AS_ACTION_NEVER);

        i = menu.add(Menu.NONE, 4, 4, R.string.label_about);
        MenuItemCompat.setShowAsAction(i, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                refresh();
                return true;
            case 2:
                // The value is incremented without wrapping; native code returns the scheme it
                // accepts, and updateColorScheme stores that back if it differs.
                int colorScheme = getDesiredColorScheme();
                ++colorScheme;
                setDesiredColorScheme(colorScheme);
                return true;
            case 3:
                startStorageSettingsActivity();
                return true;
            case 4:
                startActivity(new Intent(this, About.class));
                return true;
            default:
                Log.e("Nodescope", "bad menu item picked: " + item.getItemId());
                return super.onOptionsItemSelected(item);
        }
    }

    public void refresh() {
        // Dropping the cache makes later free/used lookups read fresh statistics.
        mStats = null;
        nativeRefresh(mGameInstance);
    }

    public void reinit(final String chur) {
        mStats = null;
        nativeReinit(mGameInstance, chur);
    }

    private void startStorageSettingsActivity() {
        boolean success;
        try {
            // Internal storage settings are tried first, then memory card settings; a toast
            // appears only if neither activity exists.
            startActivity(
                new Intent(
                    android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            success = true;
        } catch (ActivityNotFoundException e) {
            success = false;
        }

        if (!success) {
            try {
                startActivity(
                    new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.toast_cantlaunchstoragesettings, Toast.LENGTH_SHORT)
                     .show();
            }
        }
    }

    /**
     * Starts a media scan of the file and returns true at once, before the scan or the view intent
     * runs; the scan result yields a content URI whose MIME type is used for an ACTION_VIEW
     * intent.
     */
    public boolean launchViewIntent(final String filename)
    {
        Log.d("Nodescope", "starting intent for \"" + filename + "\"");
        // The holder lets the client, created first, reach the connection assigned after it.
        final class MediaScannerConnectionHolder {
            MediaScannerConnection mMediaScannerConnection;
        }
        final MediaScannerConnectionHolder holder = new MediaScannerConnectionHolder();
        final MediaScannerConnection.MediaScannerConnectionClient client =
            new MediaScannerConnection.MediaScannerConnectionClient() {
                public void onMediaScannerConnected() {
                    holder.mMediaScannerConnection.scanFile(filename, null);
                }
                public void onScanCompleted(final String path, final Uri uri) {
                    // Callbacks for other paths are ignored, and the connection stays open until
                    // the matching path completes.
                    if (path.equals(filename)) {
                        // Toasts and startActivity are posted to the UI thread because this
                        // callback comes from the scanner connection.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (uri == null) {
                                    Log.e("Nodescope", "media scanner didn't work");
                                    Toast.makeText(Periscope.this,
                                                   R.string.toast_cantfindapp,
                                                   Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.d("Nodescope", "content uri is \"" + uri.toString() + "\"");
                                    final String type = getContentResolver().getType(uri);
                                    Log.d("Nodescope", "type is \"" + type + "\"");
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, type);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(Periscope.this,
                                                       R.string.toast_cantfindapp,
                                                       Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        // Disconnects on the callback thread right after posting, without waiting
                        // for the posted work to run.
                        holder.mMediaScannerConnection.disconnect();
                    }
                }
            };
        holder.mMediaScannerConnection =
            new MediaScannerConnection(this, client);
        holder.mMediaScannerConnection.connect();
        return true;
    }

    public void setKeepScreenOn(final boolean shouldKeep) {
        Log.i("Nodescope", "setKeepScreenOn(" + shouldKeep + ")");
        // Window flags are changed on the UI thread, so this method may be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (shouldKeep)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public int getDesiredColorScheme() {
        // Returns 0 when no scheme has been stored yet.
        return mSharedPreferences.getInt("colorscheme", 0);
    }

    public void setDesiredColorScheme(int desiredColorScheme) {
        mSharedPreferences.edit()
            .putInt("colorscheme", desiredColorScheme)
            .apply();
    }

    /**
     * Native code is called only when the wanted scheme differs from the applied one. If native
     * code returns another value, it is stored; the resulting preference change calls this again,
     * finds it equal to mCurrentColorScheme and stops.
     */
    private void updateColorScheme() { 
        final int desiredColorScheme = getDesiredColorScheme();
        if (mCurrentColorScheme != desiredColorScheme) {
            int res =
                nativeSetColorScheme(
                    mGameInstance,
                    desiredColorScheme);
            mCurrentColorScheme = res;
            if (desiredColorScheme != res) {
                setDesiredColorScheme(res);
            }
        }
    }

    private DemoGLSurfaceView mGLView;
    public DemoGLSurfaceView getGLView() {
        return mGLView;
    }

    private final DemoRenderer.DoneListener mDoneListener =
        new DemoRenderer.DoneListener() {
            // Finishing is posted to the UI thread because the renderer may call this from its own
            // thread.
            public void done() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        };

    /**
     * Returns the handle later passed to every other native method and finally released by
     * nativeDone.
     */
    private static native long nativeInit( 
        Periscope activity,
        AssetManager assetManager,
        String chur,
        AndroidAudioManager audioManager,
        float displayDensity);

    private static native int nativeSetColorScheme(
        long gameInstance,
        int desiredColorScheme);

    private static native void nativeReadTheFile(
        long gameInstance,
        FileDescriptor fd,
        long offset, 
        long length);

    private static native void nativeGameReactivated(
        long gameInstance);
    private static native void nativeGameDeactivated(
        long gameInstance);

    private static native boolean nativeOnBackPressed(
        long gameInstance);

    private static native void nativeRefresh(
        long gameInstance);

    private static native void nativeReinit(
        long gameInstance,
        String chur);

    private static native void nativeDone(
        long gameInstance);
}
