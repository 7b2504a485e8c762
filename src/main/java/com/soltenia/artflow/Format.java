package com.soltenia.artflow;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * An export format: the native format code (1 PSD, 2 PNG, 3 JPEG), the file extension and the
 * MIME type. toString gives the label shown in the format spinner.
 */
public final class Format implements Parcelable {

    public final int format;
    public final String label;
    public final String ext;
    public final String mime;

    public Format(int format, String label, String ext, String mime) {
        this.format = format;
        this.label = label;
        this.ext = ext;
        this.mime = mime;
    }

    /** Label is the upper-case extension and the MIME type follows from the extension. */
    public Format(int format, String ext) {
        this(format, ext.toUpperCase(Locale.ROOT), ext, mimeOf(ext));
    }

    /** A format known only by its MIME type, e.g. "video/mp4"; it has no native format code. */
    public Format(String mime) {
        this(0, mime.substring(mime.indexOf('/') + 1).toUpperCase(Locale.ROOT),
                mime.substring(mime.indexOf('/') + 1), mime);
    }

    private static String mimeOf(String ext) {
        switch (ext) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "psd": return "image/vnd.adobe.photoshop";
            default:
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                return mime != null ? mime : "application/octet-stream";
        }
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(format);
        dest.writeString(label);
        dest.writeString(ext);
        dest.writeString(mime);
    }

    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            return new Format(in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };
}
