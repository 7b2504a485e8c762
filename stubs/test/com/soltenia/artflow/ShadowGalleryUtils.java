// Stand-in for the native half of GalleryUtils in the painting engine library "main" (not
// rebuilt): a Robolectric shadow of its native methods. It reads and writes ARTF files in the
// simple layout below, which GalleryUtils.isARTF and parseARTF accept.
package com.soltenia.artflow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * ARTF layout, big-endian: the header that parseARTF reads for version 2 (magic "ARTF", int
 * version, u16 width, u16 height, int 0, u16 flags = layer count), then an int-length metadata
 * block, then the thumbnail (int width, int height, int length, PNG bytes), then the image
 * (int length, PNG bytes). A metadata block, also the whole of a ".metadata" file: boolean has
 * title, UTF title, int dpi, long timestamp, int tag count, UTF tags.
 *
 * The document open in the editor is {@link #current} (the Editor's stand-in sets it).
 */
@Implements(GalleryUtils.class)
public class ShadowGalleryUtils {

    private static final int MAGIC = 0x41525446;
    private static final int THUMB_SIZE = 256;

    /** The document open in the editor, or null. */
    public static Document current;

    public static final class Document {
        public Bitmap image;
        public int layers = 1;
        public Metadata metadata = new Metadata();

        public Document(Bitmap image) {
            this.image = image;
        }
    }

    /** The parts of an ARTF file. */
    public static final class Artf {
        public int imageWidth, imageHeight;
        public int layers;
        public Metadata metadata;
        public int thumbWidth, thumbHeight;
        public byte[] thumb;
        public byte[] image;
    }

    @Resetter
    public static void reset() {
        current = null;
    }

    @Implementation
    protected static GalleryUtils.ThumbData loadThumbData(String path) {
        Artf artf = read(new File(path));
        return artf == null ? null : new GalleryUtils.ThumbData(artf.thumbWidth, artf.thumbHeight, artf.thumb);
    }

    @Implementation
    protected static Metadata loadMetadata(String path) {
        File file = new File(path);
        Artf artf = read(file);
        if (artf != null)
            return artf.metadata;
        if (file.isFile()) {
            try {
                return readMetadata(Files.readAllBytes(file.toPath()));
            } catch (IOException ignored) {
                // unreadable: an empty record, as for a missing file
            }
        }
        return new Metadata();
    }

    @Implementation
    protected static void saveMetadata(String path, Metadata metadata) {
        File file = new File(path);
        try {
            Artf artf = read(file);
            if (artf != null) {
                artf.metadata = metadata;
                write(file, artf);
            } else {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), metadataBytes(metadata));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static boolean convert(int format, boolean background, String srcPath, String dstPath) {
        Artf artf = read(new File(srcPath));
        if (artf == null)
            return false;
        Bitmap image = BitmapFactory.decodeByteArray(artf.image, 0, artf.image.length);
        return image != null && export(format, background, image, new File(dstPath));
    }

    @Implementation
    protected static boolean convertCurrent(int format, boolean background, String dstPath) {
        return current != null && export(format, background, current.image, new File(dstPath));
    }

    /** Saves the open document to {@code dst}; without one, copies the file named by {@code currentName}. */
    @Implementation
    protected static boolean saveCurrentAs(String currentName, String dst) {
        File target = new File(dst);
        try {
            if (current != null) {
                writeDocument(target, current.image, current.layers, current.metadata);
                return true;
            }
            if (currentName == null)
                return false;
            File source = new File(currentName);
            if (!source.isAbsolute())
                source = new File(FsUtils.getGalleryPath(org.robolectric.RuntimeEnvironment.getApplication()), currentName);
            if (read(source) == null)
                return false;
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes an image as an ARTF file, as the engine saves a document. */
    public static void writeDocument(File file, Bitmap image, int layers, Metadata metadata) throws IOException {
        Artf artf = new Artf();
        artf.layers = layers;
        artf.metadata = metadata;
        float scale = Math.min(1f, THUMB_SIZE / (float) Math.max(image.getWidth(), image.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        artf.thumbWidth = thumb.getWidth();
        artf.thumbHeight = thumb.getHeight();
        artf.thumb = png(thumb);
        artf.image = png(image);
        artf.imageWidth = image.getWidth();
        artf.imageHeight = image.getHeight();
        file.getParentFile().mkdirs();
        write(file, artf);
    }

    static boolean export(int format, boolean background, Bitmap image, File dst) {
        if (format != 2 && format != 3)
            return false; // PSD is not produced by the stand-in
        Bitmap out = image;
        if (background || format == 3) {
            out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, 0, 0, null);
        }
        dst.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(dst)) {
            return out.compress(format == 2 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os);
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    public static Artf read(File file) {
        if (!file.isFile())
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC || in.readInt() != 2)
                return null;
            Artf artf = new Artf();
            artf.imageWidth = in.readUnsignedShort();
            artf.imageHeight = in.readUnsignedShort();
            in.readInt();
            artf.layers = in.readUnsignedShort();
            artf.metadata = readMetadata(block(in));
            artf.thumbWidth = in.readInt();
            artf.thumbHeight = in.readInt();
            artf.thumb = block(in);
            artf.image = block(in);
            return artf;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File file, Artf artf) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(MAGIC);
            out.writeInt(2);
            out.writeShort(artf.imageWidth);
            out.writeShort(artf.imageHeight);
            out.writeInt(0);
            out.writeShort(artf.layers);
            byte[] metadata = metadataBytes(artf.metadata);
            out.writeInt(metadata.length);
            out.write(metadata);
            out.writeInt(artf.thumbWidth);
            out.writeInt(artf.thumbHeight);
            out.writeInt(artf.thumb.length);
            out.write(artf.thumb);
            out.writeInt(artf.image.length);
            out.write(artf.image);
        }
    }

    private static byte[] block(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static byte[] metadataBytes(Metadata metadata) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(metadata.title != null);
        out.writeUTF(metadata.title == null ? "" : metadata.title);
        out.writeInt(metadata.dpi);
        out.writeLong(metadata.timestamp);
        String[] tags = metadata.tags == null ? new String[0] : metadata.tags;
        out.writeInt(tags.length);
        for (String tag : tags)
            out.writeUTF(tag);
        return bytes.toByteArray();
    }

    private static Metadata readMetadata(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        Metadata metadata = new Metadata();
        boolean hasTitle = in.readBoolean();
        String title = in.readUTF();
        metadata.title = hasTitle ? title : null;
        metadata.dpi = in.readInt();
        metadata.timestamp = in.readLong();
        metadata.tags = new String[in.readInt()];
        for (int i = 0; i < metadata.tags.length; i++)
            metadata.tags[i] = in.readUTF();
        return metadata;
    }
}
