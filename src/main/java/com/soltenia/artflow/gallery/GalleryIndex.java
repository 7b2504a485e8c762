/*
 * Holds an in-memory copy of a binary gallery index: image records by case-insensitive name,
 * folder records by name, and for each image the folders that list it. getInstance lazily builds
 * one shared instance and reads the index file from the app's data directory. load resets all
 * three maps before readIndex fills them. The image section comes first because folders refer to
 * images by the numeric ids it defines.
 */
package com.soltenia.artflow.gallery;

import android.os.Environment;
import android.util.LongSparseArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public final class GalleryIndex {
    public static GalleryIndex instance;

    public static final class ImageRecord {
        public String name;
    }

    public static final class FolderRecord {
        public String parentName;
        public TreeSet<ImageRecord> images;
    }

    public TreeMap<String, ImageRecord> imagesByName;
    public HashMap<String, FolderRecord> foldersByName;
    public HashMap<ImageRecord, List<FolderRecord>> foldersByImage;

    /**
     * Orders image records by name ignoring case, so a folder's TreeSet keeps only one of two
     * images whose names differ only in case.
     */
    public static final Comparator nameOrder = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            ImageRecord i1 = (ImageRecord) o1;
            ImageRecord i2 = (ImageRecord) o2;
            return String.CASE_INSENSITIVE_ORDER.compare(i1.name, i2.name);
        }
    };

    public static GalleryIndex getInstance() {
        // Creation and loading run under the class lock, so concurrent first calls read the index
        // once; a failed read still leaves the instance set, holding empty or partly filled maps.
        synchronized (GalleryIndex.class) {
            if (instance == null) {
                instance = new GalleryIndex();

                File index = new File(Environment.getDataDirectory(),
                        "data/com.soltenia.artflow/files/gallery.mdb");
                // Makes sure the parent directory exists; if the index file itself is absent, load
                // leaves the maps empty.
                index.getParentFile().mkdirs();

                try {
                    instance.load(index);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return instance;
        }
    }

    public final void load(File file) throws IOException {
        imagesByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        foldersByName = new HashMap<>();
        foldersByImage = new HashMap<>();

        if (file.exists()) {
            RandomAccessFile fs = null;
            try {
                fs = new RandomAccessFile(file, "r");
                readIndex(fs);
            } finally {
                if (fs != null) fs.close();
            }
        }
    }

    /**
     * Layout: a skipped long and an image count, then per image a long id, a UTF name and a
     * skipped int. Then a folder count, and per folder a UTF name, a UTF parent name, a skipped
     * boolean, an image count and that many image ids.
     */
    public final void readIndex(RandomAccessFile fs) throws IOException {
        fs.readLong(); // skipped

        int count = fs.readInt();
        LongSparseArray<ImageRecord> images = new LongSparseArray<>();
        for (int i = 0; i < count; i++) {
            long imageId = fs.readLong();
            ImageRecord image = new ImageRecord();
            image.name = fs.readUTF();
            fs.readInt(); // skipped
            imagesByName.put(image.name, image);
            images.put(imageId, image);
            foldersByImage.put(image, new ArrayList<>());
        }

        count = fs.readInt();
        for (int i = 0; i < count; i++) {
            String name = fs.readUTF();
            String parentName = fs.readUTF();

            FolderRecord folder = new FolderRecord();
            folder.images = new TreeSet<>(nameOrder);
            folder.parentName = parentName.isEmpty() ? null : parentName;
            fs.readBoolean(); // skipped

            int imageCount = fs.readInt();
            for (int j = 0; j < imageCount; j++) {
                long imageId = fs.readLong();
                ImageRecord image = images.get(imageId);
                folder.images.add(image);
                foldersByImage.get(image).add(folder);
            }

            foldersByName.put(name, folder);
        }
    }
}
