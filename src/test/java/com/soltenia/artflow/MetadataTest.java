/*
 * Checks that Metadata survives writing to and reading back from a Parcel, including how empty and
 * null fields come back.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gallery's details hand an image's metadata on through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    /**
     * Writes the metadata, rewinds to position 0 so the creator reads from the start, rebuilds a
     * copy and returns the parcel to its pool.
     */
    private static Metadata roundTrip(Metadata m) {
        Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        p.setDataPosition(0);
        Metadata back = Metadata.CREATOR.createFromParcel(p);
        p.recycle();
        return back;
    }

    @Test
    public void parcelKeepsTheFieldsAndTurnsAnEmptyTitleIntoNull() {
        Metadata m = new Metadata();
        m.title = "Sketch";
        m.dpi = 300;
        m.timestamp = 1234L;
        m.tags = new String[] {"a", "b"};
        Metadata back = roundTrip(m);
        assertEquals("Sketch", back.title);
        assertEquals(300, back.dpi);
        assertEquals(1234L, back.timestamp);
        assertArrayEquals(new String[] {"a", "b"}, back.tags);

        // The second pass shows the parcel normalising fields: an empty title comes back as null
        // and null tags as an empty array.
        m.title = "";
        m.tags = null;
        back = roundTrip(m);
        assertNull(back.title);
        assertArrayEquals(new String[0], back.tags);
    }
}
