/*
 * A retained, headless fragment that holds the gallery's ordered list of entries (images,
 * subfolders and one separator) for the folder on show, and keeps that list in step with the files
 * on disk. Folder scans, thumbnail loads, deletions and moves run as tasks on a keyed executor.
 * Their results come back as Messages to MessageHandler, which applies them to entries and
 * forwards each change to a ModelListener held weakly from the attached activity. removeItems,
 * moveToFolder and openFolder change entries and notify the listener at once, then submit the file
 * work. Thumbnails come from an LRU cache of Futures: a cache miss submits a load keyed by the
 * entry, and dropping an entry cancels its load.
 */
package com.soltenia.artflow.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.Metadata;
import com.soltenia.artflow.R;
import com.soltenia.artflow.Size;
import com.soltenia.artflow.gallery.GalleryModel.GalleryEntry.EntryKind;
import com.soltenia.artflow.util.ToastSnack;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import concurrency.KeyedExecutor;

public class GalleryModel extends Fragment {
    private static final String TAG = "ArtFlow::GalleryModel";

    /**
     * Prefix for the argument keys read by reload and by ImageItem(Activity, File, Bundle):
     * current_file_name, current_size and current_layers_count.
     */
    private static final String ARG_PREFIX = "arg_gallery_model_";

    /**
     * Key under which onSaveInstanceState stores currentFolder and onCreate reads it back.
     */
    private static final String STATE_CURRENT_FOLDER = "current_gallery_folder";

    public static final DateFormat TITLE_DATE_FORMAT =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    public static final DateFormat MODIFIED_DATE_FORMAT =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Message.what codes; each one is handled by a case in MessageHandler.handleMessage.
     */
    static final int RESULT_LOADED = -1;
    static final int RESULT_FILE_METADATA_SET = -2;
    static final int RESULT_FS_MODIFICATION_FAILED = -3;
    static final int RESULT_METADATA_GET = 1;
    static final int RESULT_THUMBNAIL_LOADED = 2;
    public static final int RESULT_ITEM_INSERTED = 3;
    static final int RESULT_ITEM_REMOVED = 4;
    static final int RESULT_RANGE_INSERTED = 5;

    /**
     * Builds the complete entry list on the calling thread and posts it as RESULT_LOADED, so the
     * handler swaps the whole list in one step. When the scan finds nothing, no message is sent
     * and entries keeps whatever it held.
     */
    public static void reload(GalleryModel model) {
        // Scan set folder and create initial bitmap collection
        final File folder = model.getFolder();

        // The current document comes from the fragment arguments. With current_file_name set, its
        // file is that name under the gallery root. Without it the file is null, and the
        // constructor sets parentFolder to the gallery root.
        ImageItem currentItem = null;
        try {
            final Bundle args = model.getArguments();
            String currentName = null;
            if (args != null) {
                final String currentFile = args.getString(ARG_PREFIX + "current_file_name");
                if (!TextUtils.isEmpty(currentFile)) {
                    currentItem = model.new ImageItem(model.getActivity(),
                            new File(FsUtils.getGalleryPath(model.getActivity()), currentFile),
                            args);
                }
                else {
                    currentItem = model.new ImageItem(model.getActivity(), null, args);
                }
                currentName = currentItem.file == null ? null : currentItem.file.getName();
            }
            // listFiles returns null if the folder is not a directory or cannot be read; that case
            // is checked below. The current file's name is handed to TempFileFilter with the
            // listing.
            final File[] chunks = folder.listFiles(new TempFileFilter(currentName));

            final ArrayList<GalleryEntry> files = new ArrayList<>();
            // The current document is listed only while the folder that holds it is being scanned;
            // File.equals compares the paths.
            if (currentItem != null && folder.equals(currentItem.parentFolder)) {
                model.lock.readLock().lock();
                try {
                    files.add(currentItem);
                }
                finally {
                    model.lock.readLock().unlock();
                }
            }

            boolean hasFolderEntries = false;
            if (chunks != null) {
                for (File file : chunks) {
                    // Each entry is built under the read lock, so building cannot overlap any code
                    // that holds the write lock, while other readers may still run.
                    model.lock.readLock().lock();
                    try {
                        // Catching Throwable per file means one bad file is logged and skipped
                        // instead of ending the scan. For example, a name that is not hex makes
                        // Long.parseLong in ImageItem throw. The continue below still passes
                        // through the finally block, which unlocks.
                        try {
                            if (file.isFile()) {
                                final GalleryUtils.ArtfHeader info = GalleryUtils.parseARTF(file);
                                // A null header means the file is not a readable document, so no
                                // entry is made for it.
                                if (info == null)
                                    continue;
                                files.add(model.new ImageItem(model.getActivity(), file, false,
                                        info.version, info.size, info.flags));
                            }
                            else {
                                // Only non-empty subfolders are listed. A subfolder is marked
                                // current when it is the current document's parent folder.
                                final File[] children = file.listFiles();
                                if (children != null && children.length > 0) {
                                    hasFolderEntries = true;
                                    final boolean current = currentItem != null &&
                                            currentItem.parentFolder.equals(file);
                                    files.add(model.new FolderItem(file, current));
                                }
                            }
                        }
                        catch (Throwable ex) {
                            Log.e(TAG, "Cannot create file entry " + file, ex);
                        }
                    }
                    finally {
                        model.lock.readLock().unlock();
                    }
                }
            }

            if (!files.isEmpty()) {
                // The separator is added unsorted and the sort places it, because kinds order
                // FOLDER, SEPARATOR, IMAGE. For example, [image, folder, separator] sorts to
                // [folder, separator, image].
                if (hasFolderEntries)
                    files.add(new SeparatorItem());
                Collections.sort(files);
                model.sendMessage(RESULT_LOADED, files);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            // The error is rethrown after printing, so the task running the scan still sees it.
            throw t;
        }
    }

    /**
     * Caches thumbnail loads by entry. Keys match by entry id, through BaseItem.equals and
     * hashCode. LruCache's default size of one per entry caps the cache at 41 entries.
     */
    public final class FutureCache extends LruCache<GalleryEntry, Future<Bitmap>> {
        FutureCache() {
            super(Math.max(41, 1));
        }

        /**
         * LruCache.get calls this on a miss, so the first lookup of an entry starts its load on
         * the executor under that entry's key. If another thread stores a value first, LruCache
         * drops the created one through entryRemoved, which cancels it.
         */
        @Override public final Future<Bitmap> create(GalleryEntry item) {
            return executor.submitKeyed(item, new LoadThumbTask(GalleryModel.this,
                            item), new ThumbnailLoadedListener(GalleryModel.this));
        }

        /**
         * Runs on eviction, on remove and on replacement. cancel(true) interrupts a load that is
         * still running.
         */
        @Override public final void entryRemoved(boolean evicted, GalleryEntry key, Future<Bitmap> oldValue, Future<Bitmap> newValue) {
            oldValue.cancel(true);
        }
    }

    /**
     * Never blocks: get is called only after isDone. It returns null while the entry's load is
     * queued or unfinished, or when the load failed. An entry that is not yet cached gets its load
     * started by this call.
     */
    public static Bitmap getThumbnail(GalleryModel model, GalleryEntry item) {
        if (!model.executor.isQueued(item)) {
            final Future<Bitmap> future = model.thumbnailCache.get(item);
            if (future.isDone()) {
                try {
                    return future.get();
                }
                catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "Retrieving bitmap from future failed with exception", e);
                }
            }
        }

        return null;
    }

    /**
     * The id is the file name read as hexadecimal, so a file named 1a gets id 26. With no file the
     * id is 0.
     */
    public final class ImageItem extends BaseItem {
        public final boolean current;

        public final int version;

        public final Size size;

        public final int layersCount;

        public final Metadata metadata;

        public File parentFolder;

        /**
         * Metadata fallbacks: a missing title is taken from GalleryIndex.foldersByName, keyed by
         * the file name or by "*" when there is no file. A timestamp of zero or less becomes the
         * file's lastModified, or the current time when there is no file.
         */
        public ImageItem(Activity activity, File file, boolean current, int version, Size size, int layersCount) {
            super(EntryKind.IMAGE, file == null ? 0 : Long.parseLong(
                    file.getName(), 0x10), file);
            this.current = current;
            this.version = version;
            this.size = size;
            this.layersCount = layersCount;
            metadata = GalleryUtils.loadMetadata(activity, file);

            if (metadata.title == null) {
                final GalleryIndex titles = GalleryIndex.getInstance();
                final GalleryIndex.FolderRecord entry;
                if (file == null)
                    entry = titles.foldersByName.get("*");
                else
                    entry = titles.foldersByName.get(file.getName());
                metadata.title = entry != null ? entry.parentName : null;
            }
            if (metadata.timestamp <= 0) {
                metadata.timestamp = file != null ? file.lastModified() : System.currentTimeMillis();
            }

            if (file != null)
                parentFolder = file.getParentFile();
        }

        public ImageItem(Activity activity, File file, Bundle args) {
            this(activity, file, true, 0,
                    (Size)args.getParcelable(ARG_PREFIX + "current_size"),
                    args.getInt(ARG_PREFIX + "current_layers_count"));
            // No file means the document has not been saved. Its parent becomes the gallery root,
            // joined with current_file_name only when that name is non-empty.
            if (file == null) {
                parentFolder = new File(FsUtils.getGalleryPath(getActivity()));
                final String currentFile = args.getString(ARG_PREFIX + "current_file_name");
                if (!TextUtils.isEmpty(currentFile))
                    parentFolder = new File(parentFolder, currentFile);
            }
        }

        /**
         * Images order with the current one first, then newest first; the arguments to
         * Long.compare are swapped for that. For example, timestamps 200 and 100 put the 200 item
         * ahead. The cast holds because kinds are equal by now, and only ImageItem takes the IMAGE
         * kind here.
         */
        @Override public final int compareTo(@NonNull GalleryEntry galleryItem) {
            final int result = super.compareTo(galleryItem);
            if (result != 0)
                return result;
            if (current)
                return -1;
            ImageItem item = (ImageItem)galleryItem;
            if (item.current)
                return 1;
            return Long.compare(item.metadata.timestamp, this.metadata.timestamp);
        }
    }

    /**
     * Folder ids come from the shared counter, counting down from -1001, so each FolderItem gets a
     * distinct id. A rescanned folder gets a new id and so is not equal to its older entry.
     */
    public final class FolderItem extends BaseItem {
        public final boolean current;

        public FolderItem(File file, boolean current) {
            super(EntryKind.FOLDER, idSource.decrementAndGet(), file);
            this.current = current;
        }

        /**
         * Within folders the order is by the path's File.compareTo, which is lexicographic on the
         * pathname.
         */
        @Override public final int compareTo(@NonNull GalleryEntry galleryItem) {
            final int result = super.compareTo(galleryItem);
            if (result != 0)
                return result;
            return file.compareTo(galleryItem.getFile());
        }

        @Override public final boolean equals(Object obj) {
            return obj instanceof GalleryEntry &&
                    itemId == ((GalleryEntry)obj).getId();
        }

        @Override public final int hashCode() {
            return Long.valueOf(itemId).hashCode();
        }
    }

    /**
     * Every separator has id -1, so all separators equal one another for indexOf and the cache.
     */
    public static final class SeparatorItem extends BaseItem {
        public SeparatorItem() {
            super(EntryKind.SEPARATOR, -1, null);
        }
    }

    /**
     * Equality and hashing use only the id, so entries.indexOf, remove and the thumbnail cache
     * match any entry with the same id, including one newly built for the same file name.
     */
    public static abstract class BaseItem implements GalleryEntry {
        public static final AtomicLong idSource = new AtomicLong(-1000);

        public final EntryKind type;

        public final long itemId;

        public File file;

        public BaseItem(EntryKind type, long itemId, File file) {
            this.type = type;
            this.itemId = itemId;
            this.file = file;
        }

        @Override public final long getId() {
            return itemId;
        }

        @NonNull @Override public final EntryKind getKind() {
            return type;
        }

        @Nullable @Override public final File getFile() {
            return file;
        }

        /**
         * Kinds order by enum position: FOLDER, SEPARATOR, IMAGE, CURRENT. Subclasses break ties
         * within a kind.
         */
        @Override public int compareTo(@NonNull GalleryEntry o) {
            return type.compareTo(o.getKind());
        }

        @Override public boolean equals(Object obj) {
            return obj instanceof GalleryEntry &&
                    itemId == ((GalleryEntry)obj).getId();
        }

        @Override public int hashCode() {
            return Long.valueOf(itemId).hashCode();
        }
    }

    public interface GalleryEntry extends Comparable<GalleryEntry> {
        enum EntryKind {
            /**
             * In this file CURRENT is never an entry's kind; getKinds adds it only as a flag.
             */
            FOLDER, SEPARATOR, IMAGE, CURRENT
        }

        long getId();

        @NonNull EntryKind getKind();

        @Nullable File getFile();
    }

    public interface ModelListener {
        /**
         * Called when all elements were inserted into list of items due to
         * initial folder scanning
         */
        void onModelChanged();

        /**
         * Called after file metadata was loaded
         *
         * @param position  Position of an item loaded
         * @param metadata  Item metadata
         */
        void onItemMetadataChanged(int position, Object metadata);

        /**
         * Called once bitmap thumbnail for corresponding item was loaded
         *
         * @param position  Position of updated item
         */
        void onItemUpdated(int position);

        /**
         * Called when item is inserted into list at given position
         *
         * @param position  Item insertion index
         */
        void onItemInserted(int position);

        /**
         * Called by openFolder after it empties the list and before the rescan starts.
         */
        void onItemsCleared();

        /**
         * Called when multiple elements were inserted sequentially.
         *
         * @param start     Position of first inserted item
         * @param count     Total number of inserted items
         */
        void onItemRangeInserted(int start, int count);

        /**
         * Called when single item is removed at given position
         *
         * @param position  Item removal index
         */
        void onItemRemoved(int position);

        /**
         * Called when all items are removed
         */
        void onModelCleared();
    }

    /**
     * Uses the Looper of the thread that constructs the fragment. Applying task results here keeps
     * every asynchronous change to entries on that one thread.
     */
    public final class MessageHandler extends Handler {
        @Override public final void handleMessage(Message msg) {
            final ModelListener listener = GalleryModel.this.listener.get();
            switch (msg.what) {
            case RESULT_THUMBNAIL_LOADED:
                if (listener != null) {
                    final int index = entries.indexOf(msg.obj);
                    if (index >= 0)
                        listener.onItemUpdated(index);
                }
                break;

            // Finds the first entry that does not sort below the new item; if there is none, the
            // item is appended. A found entry that compares equal is treated as the same item
            // already listed, so only its thumbnail is reloaded. For images that means neither is
            // current and the timestamps match; for folders, the same path.
            case RESULT_ITEM_INSERTED:
                final GalleryEntry item = (GalleryEntry)msg.obj;
                int idx = -1;
                for (int i = 0, size = entries.size(); i < size; ++i) {
                    if (entries.get(i).compareTo(item) >= 0) {
                        idx = i;
                        break;
                    }
                }
                if (idx < 0) {
                    entries.add(item);
                    if (listener != null)
                        listener.onItemInserted(entries.size() - 1);
                }
                else {
                    final GalleryEntry mirror = entries.get(idx);
                    if (mirror.compareTo(item) != 0) {
                        int count = 1;
                        // a folder placed right before images gets a separator after it
                        if (EntryKind.FOLDER == item.getKind() &&
                                EntryKind.IMAGE == mirror.getKind()) {
                            entries.add(idx, new SeparatorItem());
                            ++count;
                        }
                        entries.add(idx, item);
                        if (listener != null)
                            listener.onItemRangeInserted(idx, count);
                    }
                    else {
                        // Removing the cached future cancels the old load, and getThumbnail then
                        // submits a new one.
                        thumbnailCache.remove(mirror);
                        getThumbnail(GalleryModel.this, mirror);
                    }
                }
                break;

            case RESULT_METADATA_GET:
                // The payload pairs an entry with its metadata value, and the entry is found by
                // id.
                final Pair<?,?> locator = (Pair<?,?>)msg.obj;
                idx = entries.indexOf(locator.first);
                if (listener != null && idx >= 0)
                    listener.onItemMetadataChanged(idx, locator.second);
                break;

            case RESULT_ITEM_REMOVED:
                idx = entries.indexOf(msg.obj);
                if (idx < 0)
                    break;
                entries.remove(idx);
                if (listener != null)
                    listener.onItemRemoved(idx);
                break;

            // Start index in arg1 and count in arg2. sendMessage leaves both at zero, so this
            // message has to be built with its args filled in.
            case RESULT_RANGE_INSERTED:
                @SuppressWarnings("unchecked")
                final List<GalleryEntry> range = (List<GalleryEntry>)msg.obj;
                entries.addAll(msg.arg1, range);
                if (listener != null)
                    listener.onItemRangeInserted(msg.arg1, msg.arg2);
                break;

            case RESULT_FILE_METADATA_SET:
                // The payload pairs a File with new Metadata. Fields are copied into the existing
                // entry's metadata through set, and only the title goes to the listener.
                final Metadata metadata = ((Pair<?, Metadata>)msg.obj).second;
                final int index = indexOf(((Pair<File,?>)msg.obj).first, EntryKind.IMAGE);
                if (index >= 0) {
                    final ImageItem imageItem = (ImageItem)entries.get(index);
                    imageItem.metadata.set(metadata);
                    if (listener != null)
                        listener.onItemMetadataChanged(index, metadata.title);
                }
                break;

            case RESULT_LOADED:
                // Replaces the list outright with the one built by reload.
                entries = (List<GalleryEntry>)msg.obj;
                if (listener != null)
                    listener.onModelChanged();
                break;

            case RESULT_FS_MODIFICATION_FAILED:
                final ToastSnack snack = new ToastSnack(getActivity());
                snack.setMessage(R.string.error_gallery_modification);
                snack.setDuration(2);
                snack.show();
                // This rescan runs on the executor to bring the list back in line with disk after
                // the failed change.
                executor.submit(new ModelReloadTask(GalleryModel.this));
                break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public final MessageHandler handler = new MessageHandler();

    /**
     * Read lock held by reload while it builds each entry.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public final FutureCache thumbnailCache = new FutureCache();

    /**
     * Runs scans, loads, deletions and moves; isQueued tells getThumbnail whether an entry's load
     * is still waiting.
     */
    public final KeyedExecutor<GalleryEntry> executor = new KeyedExecutor<>();

    /**
     * Null means the gallery root; see getFolder.
     */
    public @Nullable File currentFolder;

    public List<GalleryEntry> entries = new ArrayList<>();

    /**
     * Set in onAttach when the activity implements ModelListener and cleared in onDetach, so every
     * callback site checks for null.
     */
    public WeakReference<ModelListener> listener = new WeakReference<>(null);

    /**
     * Returns the union of the kinds at the given positions, adding CURRENT if any picked folder
     * or image is current. For example, the current image plus a folder gives {FOLDER, IMAGE,
     * CURRENT}. Out-of-range positions and separators add nothing.
     */
    public final EnumSet<EntryKind> getKinds(ArrayList<Integer> items) {
        final EnumSet<EntryKind> result = EnumSet.noneOf(EntryKind.class);
        for (int i : items) {
            final GalleryEntry item = getEntry(i);
            if (item != null) {
                switch (item.getKind()) {
                case FOLDER:
                    result.add(EntryKind.FOLDER);
                    final FolderItem folderItem = (FolderItem) item;
                    if (folderItem.current)
                        result.add(EntryKind.CURRENT);
                    break;
                case IMAGE:
                    result.add(EntryKind.IMAGE);
                    final ImageItem imageItem = (ImageItem) item;
                    if (imageItem.current)
                        result.add(EntryKind.CURRENT);
                    break;
                default:
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns index of item in collection of model items.
     *
     * @param file  File used as search key
     * @param type  Type of item searched for
     * @return Index of file matching field {@link GalleryEntry#getFile()}.
     */
    public final int indexOf(@Nullable File file, EntryKind type) {
        for (int i = 0, size = entries.size(); i < size; ++i) {
            final GalleryEntry item = entries.get(i);
            if (type == item.getKind())
                if (file == null) {
                    if (item.getFile() == null)
                        return i;
                }
                else if (file.equals(item.getFile()))
                    return i;
        }
        return -1;
    }

    /**
     * Gets currently scanned folder.
     *
     * @return File object for scanned folder
     */
    public final File getFolder() {
        // Builds a new File for the gallery root on each call while no subfolder is open.
        if (currentFolder == null) {
            final String path = FsUtils.getGalleryPath(getActivity());
            return new File(path);
        }
        return currentFolder;
    }

    /**
     * Gets item at specified index.
     *
     * @param index Index of requested item
     * @return Item at index, or {@code null} if index is invalid.
     */
    public final GalleryEntry getEntry(int index) {
        if (index < 0 || index >= entries.size())
            return null;
        return entries.get(index);
    }

    /**
     * Removes items from model.
     *
     * @param currentImage  File name of current image
     * @param items     Indexes of items to remove in gallery
     */
    public final void removeItems(String currentImage, List<Integer> items) {
        final ArrayList<File> files = new ArrayList<>(items.size());
        for (int idx : items) {
            // Indexes must be in range, since entries.get throws otherwise. Removing from the
            // cache also cancels any running thumbnail load.
            final GalleryEntry item = this.entries.get(idx);
            thumbnailCache.remove(item);
            if (item.getFile() != null)
                files.add(item.getFile());
        }

        final File folder = getFolder();
        // Counts only entries that have files. With 3 entries, all with files and all picked, and
        // no current image, this is true; a listed separator has no file, so any list that holds
        // one never matches.
        final boolean folderRemoved = currentImage == null && files.size() == this.entries.size();
        if (folderRemoved) {
            this.entries.clear();
            final ModelListener listener = this.listener.get();
            if (listener != null)
                listener.onModelCleared();
            currentFolder = null;
        } else {
            final ModelListener listener = this.listener.get();
            // Descending order keeps the indexes still to be removed valid. Removing 1 before 3 in
            // ascending order would shift old 3 to 2. The caller's list is sorted in place.
            items.sort(Collections.reverseOrder());
            for (int idx : items) {
                this.entries.remove(idx);
                if (listener != null)
                    listener.onItemRemoved(idx);
            }
        }
        // The list and listener are updated first; the disk deletion runs afterwards on the
        // executor, given both gallery roots and the folder shown.
        executor.submit(new DeleteFilesTask(this, files, new File(FsUtils.getGalleryPath(getActivity())),
                new File(FsUtils.getLegacyGalleryPath(getActivity())), folderRemoved, folder));
    }

    /**
     * Moves the items at the given positions into the named subfolder of the shown folder, or up
     * to its parent when the name is null. Rows are removed at once; emptying a subfolder clears
     * the model and returns to the root.
     */
    public final void moveToFolder(@Nullable String name, ArrayList<Integer> positions) {
        final ArrayList<File> files = new ArrayList<>(positions.size());
        for (int idx : positions) {
            final GalleryEntry entry = entries.get(idx);
            thumbnailCache.remove(entry);
            if (entry.getFile() != null)
                files.add(entry.getFile());
        }
        final File folder = getFolder();
        // Emptying needs an open subfolder with every entry picked. For example, moving both of 2
        // entries out of a subfolder clears the list and returns to the root.
        final boolean emptied = currentFolder != null && files.size() == entries.size();
        final ModelListener listener = this.listener.get();
        if (emptied) {
            entries.clear();
            if (listener != null)
                listener.onModelCleared();
            currentFolder = null;
        } else {
            // Same descending order as in removeItems, so the earlier removals do not shift later
            // indexes.
            positions.sort(Collections.reverseOrder());
            for (int idx : positions) {
                entries.remove(idx);
                if (listener != null)
                    listener.onItemRemoved(idx);
            }
        }
        executor.submit(new MoveFilesTask(this, name, folder, files, emptied));
    }

    /**
     * Sends message to listener handler.
     *
     * @param what  Message type
     * @param obj   Message payload
     */
    public final void sendMessage(int what, Object obj) {
        // Safe to call from any thread; delivery happens on the handler's Looper, with arg1 and
        // arg2 left at zero.
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /**
     * Sets folder to be scanned and displayed in gallery and issues initial
     * scanning of files. {@link ModelListener} callbacks will be sent once
     * scaning completes. Scans also for existing ArtFlow documents and creates
     * entries for them.
     *
     * @param folder    Folder to scan images and display
     */
    public final void openFolder(File folder) {
        // The list is emptied and the listener told at once. The scan's RESULT_LOADED fills the
        // list later, and a scan that finds nothing leaves it empty.
        entries.clear();
        final ModelListener listener = this.listener.get();
        if (listener != null)
            listener.onItemsCleared();
        currentFolder = folder;
        executor.submit(new ModelReloadTask(this));
    }

    @Override public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ModelListener)
            listener = new WeakReference<>((ModelListener)context);
    }

    @Override public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            currentFolder = (File)savedInstanceState.getSerializable(STATE_CURRENT_FOLDER);
        // Retaining keeps entries, the cache and the executor across configuration changes. The
        // saved folder matters only when the fragment is created anew.
        setRetainInstance(true);
    }

    @Override public final void onResume() {
        super.onResume();
        // Rescans only when the list is empty, so a retained list is kept as it is on resume.
        if (entries.isEmpty()) {
            executor.submit(new ModelReloadTask(this));
        }
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFolder != null) {
            outState.putSerializable(STATE_CURRENT_FOLDER, currentFolder);
        }
    }

    @Override public final void onDetach() {
        super.onDetach();
        // Messages still update entries after detach, but callbacks stop until another listener
        // attaches.
        listener = new WeakReference<>(null);
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts running tasks, so loads and file work in flight are
        // abandoned.
        executor.shutdownNow();
    }
}
