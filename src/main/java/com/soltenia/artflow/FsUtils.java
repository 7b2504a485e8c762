/*
 * File-system helpers for an Android drawing app. Startup creates the storage directories and
 * records them in a shared map. Other helpers build paths to gallery, cache and export files,
 * copy, move and delete files with optional progress reports, and decide whether drawings still
 * need to move from the old shared-storage folder into the newer app-owned gallery folder. A
 * preferences flag records that migration is finished. The context-based getters resolve paths on
 * every call, while the no-argument getters only read the map filled at startup.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.startup.Initializer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Keep
public class FsUtils {

    /**
     * Keys resolved to concrete directories by getDir; each value is also an entry in DIRS after
     * startup.
     */
    public enum StorageDir {
        CACHE, FILES, GALLERY, LEGACY_GALLERY
    }

    /**
     * Receives the running total of bytes copied so far, not the size of the latest chunk.
     */
    public interface ProgressListener {
        void onProgress(long size);
    }

    private static final boolean TEST_MIGRATION = false;
    private static final String TAG = "ArtFlow::FsUtils";
    private static final String TAG_MIGRATION = "ArtFlow::Migration";
    /**
     * Default buffer length used by the copy methods when the caller passes a null buffer.
     */
    private static final int COPY_INTERNAL_BUFFER_SIZE = 77056;
    private static final String KEY_MIGRATION_DONE = "local.migration_done";
    /**
     * Progress is reported once the bytes since the last report exceed this value. With the
     * default buffer, sixteen full reads reach exactly this value, so the first report comes after
     * the seventeenth read, at 1309952 bytes.
     */
    private static final int COPY_CHECK_POINT = 1232896;

    /**
     * Filled only by Init.create. The no-argument getCachePath and getDataPath read it and throw
     * NullPointerException if startup has not run yet.
     */
    private static final Map<StorageDir, File> DIRS = new HashMap<>();

    /**
     * Runs through androidx.startup. It returns an empty dependency list, so no other initializer
     * has to run first.
     */
    public static class Init implements Initializer<Object> {

        @NonNull
        @Override
        public final List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }

        @NonNull
        @Override
        public final Object create(@NonNull Context context) {
            for(StorageDir dir: StorageDir.values()) {
                File dirObj = getDir(context, dir);
                dirObj.mkdirs();
                DIRS.put(dir, dirObj);
            }

            // shared supplemental dirs
            StorageDir supplemental = StorageDir.FILES;
            File brushes = new File(getDir(context, supplemental), ".brushes");
            File textures = new File(getDir(context, supplemental), ".textures");

            brushes.mkdirs();
            textures.mkdirs();

            try {
                new File(getDir(context, supplemental), ".nomedia").createNewFile();
            } catch (IOException ignored) {
            }

            File protect = getCaptureFile(context);
            File[] cacheFiles = context.getCacheDir().listFiles();
            if (cacheFiles != null) {
                for (File cacheFile : cacheFiles) {
                    if (!cacheFile.getName().startsWith(".") && !cacheFile.equals(protect)) {
                        cacheFile.delete();
                    }
                }
            }

            return DIRS;
        }
    }

    private FsUtils() {
        /* disabled */
    }

    /**
     * Null-tolerant close that swallows IOException, so it can be called twice on the same stream
     * in finally blocks.
     */
    public static void close(Closeable obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (IOException e) {
            /* ignore */
        }
    }

    public static boolean copy(File src, File dst, @Nullable byte[] buffer) {
        return copy(src, dst, buffer, null);
    }

    public static boolean copySafe(File src, File dst, @Nullable byte[] buffer) {
        return copySafe(src, dst, buffer, null);
    }

    @CheckResult
    public static boolean delete(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!delete(file))
                    return false;
            }
        }
        return path.delete();
    }

    public static String getCachePath(Context context) {
        return trimDirPath(getDir(context, StorageDir.CACHE).getAbsolutePath());
    }

    /**
     * Temporary capture file placed inside of the cache dir.
     *
     * @param context - to access data
     * @return temporary capture file
     */
    public static File getCaptureFile(Context context) {
        return new File(getCachePath(context), "capture.jpg");
    }

    public static String getDataPath(Context context) {
        return trimDirPath(getDir(context, StorageDir.FILES).getAbsolutePath());
    }

    @NonNull
    private static File getDir(Context context, @NonNull StorageDir dir) {
        switch (dir) {
            case CACHE:
                return context.getExternalCacheDir();
            case FILES:
                return context.getExternalFilesDir(null);

            case GALLERY:
                if (Build.VERSION.SDK_INT >= 30)
                    return new File(context.getExternalFilesDir(null), ".projects/");

            case LEGACY_GALLERY:
                return new File(Environment.getExternalStorageDirectory(), "ArtFlow/");

            default:
                throw new RuntimeException("Unable to query directory " + dir);
        }
    }

    public static File getExportFile(Context context, Format format) {
        // Uses the current time with index 0 and total 0, so the name never carries an index
        // suffix.
        return getExportFile(context, format, System.currentTimeMillis(), 0, 0);
    }

    public static String getExtension(File file) {
        // Splits at the first dot, so "a.tar.gz" gives "tar.gz". A name that starts with a dot,
        // such as ".nomedia", gives "" because the dot must come after position 0.
        final String name = file.getName();
        final int end = name.indexOf('.');
        if (end > 0) {
            return name.substring(end + 1);
        }
        return "";
    }

    public static Set<File> getGalleryContent(Context context) {
        return listContent(getDir(context, StorageDir.GALLERY));
    }

    public static String getGalleryPath(Context context) {
        return trimDirPath(getDir(context, StorageDir.GALLERY).getAbsolutePath());
    }

    public static String getLegacyGalleryPath(Context context) {
        return trimDirPath(getDir(context, StorageDir.LEGACY_GALLERY).getAbsolutePath());
    }

    /**
     * The name is the current time in hex millis, plus the attempt index. Up to five attempts are made, after which a
     * RuntimeException is thrown.
     */
    public static File getNewImageFile(Context context) {
        // Each name is only checked for existence and the file is not created, so two calls within
        // the same millisecond can return the same file.
        File dir = new File(getGalleryPath(context));
        for (int i = 0; i < 5; i++) {
            String name = Long.toHexString(System.currentTimeMillis() + i);
            File file = new File(dir, name);
            if (!file.exists()) {
                return file;
            }
        }

        throw new RuntimeException();
    }

    public static String getNewImageFileName(Context context) {
        return getNewImageFile(context).getName();
    }

    /**
     * Returns the legacy files whose path relative to the legacy folder has no matching file under
     * the gallery folder. For example, legacy ArtFlow/x/y is returned unless the gallery holds
     * x/y. Matching uses File equality on rebuilt paths. Any failure gives an empty set.
     */
    public static Set<File> getPendingMigration(Context context) {
        try {
            File prevDir = getDir(context, StorageDir.LEGACY_GALLERY);
            if (!prevDir.exists())
                return Collections.emptySet();

            File currentDir = getDir(context, StorageDir.GALLERY);
            if (prevDir.equals(currentDir))
                return Collections.emptySet();

            Set<File> prevDirContent = listContent(prevDir);
            Set<File> currentDirContent = listContent(currentDir);

            return prevDirContent.stream()
                    .map(file -> getRelativePath(prevDir, file))
                    .filter(relPath -> !currentDirContent.contains(new File(currentDir, relPath)))
                    .map(relPath -> new File(prevDir, relPath))
                    .collect(Collectors.toSet());
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    public static File getPrintFile(Context context) {
        return new File(getCachePath(context), "print.jpg");
    }

    public static String getRelativeGalleryPath(Context context, File file) {
        return getRelativePath(new File(getGalleryPath(context)), file);
    }

    /**
     * Splits both paths into name lists from the root down. The root's name is "", so /a/b becomes
     * ["", "a", "b"]. Then it counts the shared leading names, adds one ".." per remaining base
     * name, and appends the remaining path names. Example: base /a/b and path /a/c/d share two
     * names, which gives "../c/d". The final deleteCharAt removes the trailing separator.
     */
    public static String getRelativePath(File base, File path) {
        final List<String> baseComps = new LinkedList<>();
        {
            baseComps.add(0, base.getName());
            while ((base = base.getParentFile()) != null) {
                baseComps.add(0, base.getName());
            }
        }

        final List<String> pathComps = new LinkedList<>();
        {
            pathComps.add(0, path.getName());
            while ((path = path.getParentFile()) != null) {
                pathComps.add(0, path.getName());
            }
        }

        int common = 0;
        while (common < baseComps.size() && common < pathComps.size()) {
            if (!baseComps.get(common).equals(pathComps.get(common))) break;
            common++;
        }

        StringBuilder rel = new StringBuilder();
        for (int i = common; i < baseComps.size(); i++) {
            rel.append("..").append(File.separatorChar);
        }

        for (int i = common; i < pathComps.size(); i++) {
            rel.append(pathComps.get(i)).append(File.separatorChar);
        }

        rel.deleteCharAt(rel.length() - 1);
        return rel.toString();
    }

    public static File getTimelapseFile(Context context) {
        // The timestamp has minute resolution and there is no existence check, so two requests in
        // the same minute get the same file.
        String ts = DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()).toString();
        return new File(getCachePath(context), "timelapse_" + ts + ".mp4");
    }

    public static boolean isGalleryEmpty(Context context) {
        // A null listing, such as a missing directory, counts as empty. Hidden files count as
        // content.
        String[] files = getDir(context, StorageDir.GALLERY).list();
        return files == null || files.length == 0;
    }

    /**
     * Stops at the first reason to skip: the done flag is already set, the legacy folder is
     * missing, it is the same folder as the gallery, or it holds no files. Otherwise it uses the
     * same relative-path comparison as getPendingMigration but stops at the first legacy file with
     * no gallery counterpart. Any failure is logged and treated as nothing to migrate.
     */
    public static boolean isMigrationPending(Context context) {
        Log.d(TAG_MIGRATION, "Checking migration preconditions");

        SharedPreferences localPreferences = context.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);

        if (localPreferences.getBoolean(KEY_MIGRATION_DONE, false)) {
            Log.d(TAG_MIGRATION, "Migration already executed");
            return false;
        }

        try {
            File prevDir = getDir(context, StorageDir.LEGACY_GALLERY);
            if (!prevDir.exists()) {
                Log.d(TAG_MIGRATION, "Legacy dir doesn't exists, skip migration");
                return false;
            }

            File currentDir = getDir(context, StorageDir.GALLERY);
            if (prevDir.equals(currentDir)) {
                Log.d(TAG_MIGRATION, "Legacy dir and gallery dir is the same, skip migration");
                return false;
            }

            Set<File> prevDirContent = listContent(prevDir);
            if (prevDirContent.isEmpty()) {
                Log.d(TAG_MIGRATION, "Legacy doesn't contains data");
                return false;
            }

            Set<File> currentDirContent = listContent(currentDir);

            final boolean pending = prevDirContent.stream()
                    .map(file -> relativeBetween(prevDir, file))
                    .anyMatch(relPath -> !currentDirContent.contains(new File(currentDir, relPath)));

            if (pending) {
                Log.d(TAG_MIGRATION, "Legacy dir and new gallery dir content differs, do migration");
            } else {
                Log.d(TAG_MIGRATION, "Legacy dir and new gallery dir content matches or legacy dir is empty, skip");
            }

            return pending;
        } catch (Throwable th) {
            th.printStackTrace();
            Log.d(TAG_MIGRATION, "Error occur, skip migration");
            return false;
        }
    }

    @NonNull
    private static Set<File> listContent(File base) {
        File[] files = base.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptySet();
        } else {
            HashSet<File> collected = new HashSet<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    collected.addAll(listContent(file));
                } else {
                    collected.add(file);
                }
            }

            return collected;
        }
    }

    public static void markMigrationDone(Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isMigrationPending sees the flag right away in this process.
        SharedPreferences localPreferences = context.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        localPreferences.edit()
                .putBoolean(KEY_MIGRATION_DONE, true)
                .apply();
    }

    @CheckResult
    public static boolean move(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        } else if (copy(src, dst, null)) {
            src.delete();
            return true;
        } else {
            return false;
        }
    }

    @CheckResult
    public static boolean moveTo(File src, File dstDir) {
        if (src.isDirectory()) {
            File[] files = src.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!moveTo(file, dstDir))
                        return false;
                }
            }

            return true;
        }

        return src.renameTo(new File(dstDir, src.getName()));
    }

    public static boolean setupGallery(Context context) {
        // File.mkdirs returns false when the directory already exists, so false does not by itself
        // mean failure.
        return getDir(context, StorageDir.GALLERY).mkdirs();
    }

    /**
     * Reads in 16384-char chunks until end of stream. The stream is not closed here; the caller
     * still owns it.
     */
    public static String toString(InputStream is, String charset) throws IOException {
        final Reader reader = new InputStreamReader(is, charset);
        final StringBuilder sb = new StringBuilder();
        final char[] buffer = new char[16384];

        int counter;
        while (true) {
            counter = reader.read(buffer);
            if (-1 == counter)
                break;

            sb.append(buffer, 0, counter);
        }
        return sb.toString();
    }

    private static String trimDirPath(String path) {
        if (path.endsWith(File.pathSeparator)) {
            return path.substring(0, path.length() - 2);
        }

        return path;
    }

    @CheckResult
    public static boolean copy(File src, File dst, @Nullable byte[] buffer, @Nullable ProgressListener listener) {
        if (src.equals(dst)) {
            return true;
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);

            return copy(is, os, buffer, listener);
        } catch (Throwable ex) {
            return false;
        } finally {
            FsUtils.close(is);
            FsUtils.close(os);
        }
    }

    @CheckResult
    public static boolean copySafe(File src, File dst, @Nullable byte[] buffer, @Nullable ProgressListener listener) {
        if (src.equals(dst)) {
            return true;
        }

        final File tmpFile = new File(dst.getAbsolutePath() + ".tmp");
        final byte[] internalBuffer = buffer != null ? buffer : new byte[COPY_INTERNAL_BUFFER_SIZE];

        FileInputStream is = null;
        FileOutputStream os = null;

        try {
            is = new FileInputStream(src);
            try {
                os = new FileOutputStream(tmpFile);
                long totalSize = 0;
                long transferredChunk = 0L;
                long availableBytes;
                while (true) {
                    availableBytes = is.read(internalBuffer);
                    if (availableBytes <= 0) {
                        break;
                    }

                    os.write(internalBuffer, 0, (int) availableBytes);
                    transferredChunk += availableBytes;
                    totalSize += availableBytes;

                    if (transferredChunk > COPY_CHECK_POINT && listener != null) {
                        listener.onProgress(totalSize);
                        transferredChunk = 0L;
                    }
                }

                // Both streams are closed before the rename so all data is flushed to the
                // temporary file. The later closes in finally do nothing because close ignores
                // streams already closed.
                FsUtils.close(is);
                FsUtils.close(os);

                // The old destination is removed first because renameTo may not overwrite an
                // existing file on every platform.
                dst.delete();

                // Terminating move procedure as atomic as possible
                tmpFile.renameTo(dst);

                return true;
            } catch (Throwable th) {
                return false;
            }
        } catch (Throwable th) {
            return false;
        } finally {
            FsUtils.close(is);
            FsUtils.close(os);
        }
    }

    @CheckResult
    public static boolean copy(InputStream is, OutputStream os, @Nullable byte[] buffer, @Nullable ProgressListener listener) {
        final byte[] internalBuffer = buffer != null ? buffer : new byte[COPY_INTERNAL_BUFFER_SIZE];
        long totalSize = 0;
        int availableBytes = 0;
        long transferredChunk = 0;

        try {
            while (true) {
                availableBytes = is.read(internalBuffer);
                if (availableBytes <= 0) {
                    break;
                }

                os.write(internalBuffer, 0, availableBytes);
                totalSize += availableBytes;
                transferredChunk += availableBytes;

                if (transferredChunk > COPY_CHECK_POINT && listener != null) {
                    listener.onProgress(totalSize);
                    transferredChunk = 0;
                }
            }
        } catch (Throwable th) {
            return false;
        }

        return true;
    }

    public static boolean copy(InputStream is, OutputStream os, @Nullable byte[] buffer) {
        return copy(is, os, buffer, null);
    }

    /** Copies the stream of a content: Uri into dst; false when it can't be read or written. */
    public static boolean copy(Context context, Uri src, File dst) {
        // try-with-resources closes both streams. FileNotFoundException from opening either side
        // is an IOException, so it also gives false.
        try (InputStream is = context.getContentResolver().openInputStream(src);
             OutputStream os = new FileOutputStream(dst)) {
            return copy(is, os, null);
        } catch (IOException e) {
            return false;
        }
    }

    @Keep
    public static String getCachePath() {
        // Unlike getCachePath(Context), this reads the directory stored at startup and does not
        // trim the path.
        File dir = Objects.requireNonNull(DIRS.get(StorageDir.CACHE));
        return dir.getAbsolutePath();
    }

    @Keep
    public static String getDataPath() {
        File dir = Objects.requireNonNull(DIRS.get(StorageDir.FILES));
        return dir.getAbsolutePath();
    }

    public static File getExportFile(Context context, Format format, String prefix) {
        // Tries prefix.ext, then prefix1.ext, prefix2.ext and so on until a name is free in the
        // cache directory. Each name is only checked for existence, not reserved.
        int n = 0;
        while (true) {
            File file = new File(getCachePath(context), prefix + (n == 0 ? "" : n) + "." + format.ext);
            if(!file.exists()) {
                return file;
            }

            n++;
        }
    }

    /**
     * With total above 1, the index follows an underscore after the collision counter, for example
     * "artflow_<ts>1_2.<ext>". Otherwise the index is left out, for example "artflow_<ts>1.<ext>".
     * The counter n is added only when an earlier name already exists in the same minute.
     */
    public static File getExportFile(Context context, Format format, long timestamp, int index, int total) {
        String ts = DateFormat.format("yyyyMMddkkmm", timestamp).toString();
        int n = 0;
        while (true) {
            File file;
            if (total > 1) {
                file = new File(getCachePath(context), "artflow_" + ts + (n == 0 ? "" : n) + "_" + index + "." + format.ext);
            } else {
                file = new File(getCachePath(context), "artflow_" + ts + (n == 0 ? "" : n) + "." + format.ext);
            }
            if (!file.exists()) {
                return file;
            }

            n++;
        }
    }


    /**
     * Same result as getRelativePath; the migration check calls it under this name.
     */
    public static String relativeBetween(File base, File path) {
        return getRelativePath(base, path);
    }

}
