/*
 * Lists mounted storage directories, starting with the primary external storage path.
 * getMountInfos parses /proc/self/mountinfo into MountInfo records. enumerateStoragePaths then
 * drops mounts that fail a stat or readability check, use a filesystem type other than vfat,
 * sdcardfs or fuse, or match a fixed set of system paths. Mounts sharing a filesystem type and
 * mount source are grouped under the first mount point seen, and any group containing the primary
 * path is left out so that storage appears once. Progress and each rejection reason are logged
 * under TAG.
 */
package nz.co.mivatra.android.Periscope;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Helper class to find mounted storage.
 */
public final class StorageEnumerator {

    /**
     * Returns the primary external storage path first, followed by the first-seen mount point of
     * each remaining group. Those extra paths come in HashMap iteration order, which is not
     * defined. If mountinfo yields nothing, the result is just the primary path.
     */
    public static ArrayList<String> enumerateStoragePaths() {

        // This is where we will store the enumerated mount point paths
        final ArrayList<String> mountPoints = new ArrayList<String>();

        // Get path to primary external storage
        final String mainMountPoint = Environment.getExternalStorageDirectory().getPath();
        Log.i(TAG, "Primary external storage path: " + mainMountPoint);

        // Read mount info
        Log.i(TAG, "Starting to read mount infos");
        final ArrayList<MountInfo> infos = getMountInfos();
        Log.i(TAG, "Finished reading mount infos");

        // Data structures for keeping track of unique storages
        final HashMap<String, HashMap<String, String>> uniqueMountSources
                = new HashMap<String, HashMap<String, String>>();
        // uniqueMountSources maps filesystem type to a map from mount source to the first mount
        // point seen for it. uniqueMountPoints maps each accepted mount point to every mount point
        // found to share its source, including itself. A mount point recorded in
        // uniqueMountSources is always added to uniqueMountPoints in the same iteration, so the
        // lookup on a later duplicate finds its set.
        final HashMap<String, HashSet<String>> uniqueMountPoints
                = new HashMap<String, HashSet<String>>();

        Log.i(TAG, "Starting to process mount infos");

        // Examine each mount point to determine if it is storage
        for (final MountInfo info : infos) {

            Log.i(TAG, "Processing mount info with path: " + info.mMountPoint);

            // Check we can get stat on it
            try {
                // Any exception from StatFs on the mount point skips the entry, as does a zero
                // block count.
                final StatFs stat = new StatFs(info.mMountPoint);
                if (stat.getBlockCount() == 0) {
                    Log.d(TAG, "    stat: zero total size - skipping for "
                            + info.mMountPoint);
                    continue;
                }
                
                // Block counts are cast to long before multiplying by the block size, so totals
                // above 2 GB don't overflow int arithmetic.
                Log.d(TAG, "    stat: Total space: " + renderSize(
                        (long) stat.getBlockCount() * stat.getBlockSize())
                        + " for " + info.mMountPoint);
                Log.d(TAG, "    stat: Free space: " + renderSize(
                        (long) stat.getAvailableBlocks() * stat.getBlockSize())
                        + " for " + info.mMountPoint);
                Log.d(TAG, "    stat: Thus used space: " + renderSize(
                        (long) (stat.getBlockCount() - stat.getAvailableBlocks())
                                * stat.getBlockSize())
                        + " for " + info.mMountPoint);
            } catch (final Exception e) {
                Log.d(TAG, "    stat: Threw exception :( - skipping for " + info.mMountPoint);
                continue;
            }

            // Check we can read it
            try {
                final File mountPoint = new File(info.mMountPoint);

                if (!mountPoint.canRead()) {
                    Log.d(TAG, "    file checks: can't read - skipping for " + info.mMountPoint);
                    continue;
                }

                if (!mountPoint.isDirectory()) {
                    Log.d(TAG, "    file checks: isn't directory - skipping for " + info.mMountPoint);
                    continue;
                }

                // listFiles returns null when the directory can't be listed. An empty listing is
                // also rejected, so a mount with nothing in it is never returned.
                final File[] files = mountPoint.listFiles();
                if (files == null) {
                    Log.d(TAG, "    file checks: can't list files - skipping for " + info.mMountPoint);
                    continue;
                }

                if (files.length == 0) {
                    Log.d(TAG, "    file checks: contains no files - skipping for " + info.mMountPoint);
                    continue;
                }
            }
            catch (Exception e) {
                Log.d(TAG, "    file checks: Threw exception :( - skipping for " + info.mMountPoint);
                continue;
            }

            // Check the file system against some whitelisted family types
            if (!(info.mFilesystemType.equals("vfat")
                    || info.mFilesystemType.equals("sdcardfs")
                    || info.mFilesystemType.equals("fuse"))) {
                Log.d(TAG, "    file system: " + info.mFilesystemType
                        + " not on whitelist - skipping for " + info.mMountPoint);
                continue;
            }

            // Check the mount point against some blacklisted mount points
            if (info.mMountPoint.equals("/firmware")
                    || info.mMountPoint.equals("/firmware-modem")
                    || info.mMountPoint.equals("/.android_secure")
                    || info.mMountPoint.equals("/proc")
                    || info.mMountPoint.equals("/sys")
                    || info.mMountPoint.equals("/acct")
                    || info.mMountPoint.startsWith("/mnt/asec")
                    || info.mMountPoint.startsWith("/mnt/secure")
                    || info.mMountPoint.startsWith("/mnt/obb")) {
                Log.d(TAG, "    mount point: on blacklist - skipping for " + info.mMountPoint);
                continue;
            }

            // Check for it already having been discovered based on mount source
            if (!info.mMountSource.equals("none")) {
                // Only sources other than "none" reach this check, and mounts whose source is
                // "none" are never merged. Sources are grouped per filesystem type, so the same
                // source string under two types counts as two storages.
                HashMap<String, String> filesystemUniqueMountSources
                        = uniqueMountSources.get(info.mFilesystemType);
                if (filesystemUniqueMountSources == null) {
                    filesystemUniqueMountSources = new HashMap<String, String>();
                    uniqueMountSources.put(info.mFilesystemType, filesystemUniqueMountSources);
                }
                if (filesystemUniqueMountSources.containsKey(info.mMountSource)) {
                    // Already seen entries under the same path, so don't add again
                    final String previousMountPoint = filesystemUniqueMountSources.get(info.mMountSource);
                    Log.d(TAG,
                            "    mount source: already seen this mount source for this filesystem type"
                            + " (at " + previousMountPoint + ") - skipping"
                            + " for " + info.mMountPoint);
                    // Records the duplicate path in the first mount's group; the final pass drops
                    // the whole group if any member equals the primary storage path.
                    uniqueMountPoints.get(previousMountPoint).add(info.mMountPoint);
                    continue;
                }
                filesystemUniqueMountSources.put(info.mMountSource, info.mMountPoint);
            }

            // Add this to our unique storages, and also the list of paths that look like they
            // would be part of this storage
            {
                // Every accepted mount starts a group containing only its own path; later
                // duplicates join it at the source check above.
                final HashSet<String> similarPaths = new HashSet<String>();
                similarPaths.add(info.mMountPoint);
                uniqueMountPoints.put(info.mMountPoint, similarPaths);
            }

            Log.i(TAG, "    looks like a unique storage for " + info.mMountPoint);
        }

        Log.i(TAG, "Finished processing mount infos");

        Log.i(TAG, "Final list of mount points:");

        // The primary path is always added first, even if no mountinfo entry passed the filters.
        // For example, if /data/media is accepted first and /storage/emulated/0 later shares its
        // type and source, the group keyed /data/media contains the primary path and is skipped.
        mountPoints.add(mainMountPoint);
        Log.i(TAG, "    " + mainMountPoint + " (external storage)");
        for (final Map.Entry<String, HashSet<String>> e : uniqueMountPoints.entrySet()) {
            final String mountPoint = e.getKey();
            final HashSet<String> similarPaths = e.getValue();

            if (similarPaths.contains(mainMountPoint)) {
                Log.d(TAG, "    NOT " + mountPoint + " (matches external storage)");
                continue;
            }

            if (mountPoints.contains(mountPoint)) {
                Log.d(TAG, "    NOT " + mountPoint + " (already listed)");
                continue;
            }

            Log.i(TAG, "    " + mountPoint);
            mountPoints.add(mountPoint);
        }

        Log.i(TAG, "Done");

        return mountPoints;
    }

    private static String renderSize(final long size) {
        // Each larger unit divides by 1024 again in double arithmetic, so 1073741824 renders as
        // 1073741824 B == 1048576.0 KB == 1024.0 MB == 1.0 GB.
        return size + " B"
                + " == " + (size / 1024d) + " KB"
                + " == " + (size / 1024d / 1024d) + " MB"
                + " == " + (size / 1024d / 1024d / 1024d) +  " GB";
    }

    /**
     * Reads each of the mount points
     */
    private static ArrayList<MountInfo> getMountInfos() {

        final ArrayList<MountInfo> infos = new ArrayList<MountInfo>();

        // If the file is missing, an error is logged and an empty list is returned.
        final File mountInfo = new File("/proc/self/mountinfo");
        if (!mountInfo.exists()) {
            Log.e(TAG, "File /proc/self/mountinfo doesn't exist");
        } else {
            try {
                final BufferedReader reader = new BufferedReader(new FileReader(mountInfo));
                try {
                    for (;;) {
                        final String line = reader.readLine();
                        if (line == null) { break; }

                        Log.d(TAG, "/proc/self/mountinfo: " + line);
                        // Splits on single spaces. Each line needs six fixed columns, a "-"
                        // separator and three trailing columns, hence the minimum of 10. For
                        // example, "36 35 98:0 /mnt1 /mnt2 rw,noatime master:1 - ext3 /dev/root
                        // rw,errors=continue" has 11 columns.
                        final String[] columns = line.split(" ");
                        if (columns.length < 10) {
                            Log.e(TAG, "/proc/self/mountinfo: not enough columns in line \"" + line + "\"");
                            for (final String column : columns) {
                                Log.e(TAG, "  " + column);
                            }
                            continue;
                        }

                        final MountInfo info = new MountInfo();
                        info.mMountID = columns[0];
                        info.mParentID = columns[1];
                        info.mBlocks = columns[2];
                        info.mRoot = columns[3];
                        info.mMountPoint = columns[4];
                        info.mOptions = columns[5];

                        // Scans from column 6 for the "-" separator and copies everything in
                        // between into mOptionalFields, which is empty when "-" is column 6. In
                        // the example line the separator is at index 7, giving one optional field
                        // and requiring exactly 7 + 4 = 11 columns.
                        int columnsPtr = 6;
                        while (columnsPtr < columns.length && !columns[columnsPtr].equals("-")) {
                            columnsPtr++;
                        }
                        if (columnsPtr >= columns.length) {
                            Log.e(TAG, "/proc/self/mountinfo: no - column in line \"" + line + "\"");
                            for (final String column : columns) {
                                Log.e(TAG, "  " + column);
                            }
                            continue;
                        }
                        
                        info.mOptionalFields = new String[columnsPtr - 6];
                        for (int i = 6; i != columnsPtr; ++i) {
                            info.mOptionalFields[i - 6] = columns[i];
                        }

                        info.mFilesystemType = columns[columnsPtr + 1];
                        info.mMountSource = columns[columnsPtr + 2];
                        info.mSuperOptions = columns[columnsPtr + 3];

                        // Rejects lines with anything after the super options column, and the
                        // record parsed so far is discarded.
                        if (columns.length != columnsPtr + 4) {
                            Log.e(TAG, "/proc/self/mountinfo: too many columns in line \"" + line + "\"");
                            for (final String column : columns) {
                                Log.e(TAG, "  " + column);
                            }
                            continue;
                        }

                        infos.add(info);
                    }
                } finally {
                    // Closing in finally releases the file even when a read fails partway. The
                    // IOException is then logged, and records parsed before it are still returned.
                    reader.close();
                }
            } catch (final IOException e) {
                Log.e(TAG, "Exception while reading file /proc/self/mountinfo", e);
            }
        }

        return infos;
    }

    /**
     * One parsed mountinfo line, with fields kept as raw strings in column order. Only the mount
     * point, filesystem type and mount source are read by enumerateStoragePaths.
     */
    private static class MountInfo {
        public String mMountID;
        public String mParentID;
        public String mBlocks;
        public String mRoot;
        public String mMountPoint;
        public String mOptions;
        public String[] mOptionalFields;
        public String mFilesystemType;
        public String mMountSource;
        public String mSuperOptions;
    }

    /**
     * The log tag shared by both methods is the class's simple name.
     */
    private static final String TAG = StorageEnumerator.class.getSimpleName();
}
