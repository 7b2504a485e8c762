/*
 * Runs ParseTask synchronously on hand-built JSON responses and checks the objects its callbacks
 * receive. The first test parses an artist list and then a tag list into one shared list, so index
 * 0 holds the artist and index 1 the tag. The second test parses a single tag result through a
 * ResultCallback.
 */
package api2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import model.Artist;
import model.Item;
import model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Artist and tag responses reach their receivers with the parsed fields. */
@RunWith(RobolectricTestRunner.class)
public class ParseTaskTest {

    /**
     * Status fields spliced into every response body ahead of the result object.
     */
    private static final String STATUS = "\"code\":0,\"message\":\"OK\"";
    private static final String TAG = "{\"tagId\":\"t1\",\"tagName\":\"cats\",\"artworkCount\":7}";

    @Test
    public void artistAndTagListsCarryTheirFields() {
        String artist = "{\"userId\":\"u1\",\"userName\":\"me\",\"description\":\"d\",\"userImageUrl\":\"i\","
                + "\"postCount\":1,\"repostCount\":2,\"repostedCount\":3,\"favoritedCount\":4,"
                + "\"followerCount\":5,\"followingCount\":6}";
        List<Item> items = new ArrayList<>();
        // Closes pagination, result and the outer object, so each list body ends as one complete
        // JSON object; after holds the string "null".
        String page = ",\"pagination\":{\"after\":\"null\"}}}";
        new ParseTask("{" + STATUS + ",\"result\":{\"artistList\":[" + artist + "]" + page,
                ResponseType.ARTIST_LIST, (error, list, cursor) -> items.addAll(list)).run();
        new ParseTask("{" + STATUS + ",\"result\":{\"tagList\":[" + TAG + "]" + page,
                ResponseType.TAG_LIST, (error, list, cursor) -> items.addAll(list)).run();

        Artist a = (Artist) items.get(0);
        assertEquals("u1", a.userId);
        // The JSON key userImageUrl is expected to arrive in the field profileImageUrl.
        assertEquals("i", a.profileImageUrl);
        assertEquals(6, a.followingCount);
        Tag t = (Tag) items.get(1);
        assertEquals("cats", t.tagName);
        assertEquals(7, t.artworkCount);
    }

    @Test
    public void tagResultCarriesItsFields() {
        Tag[] got = new Tag[1];
        new ParseTask("{" + STATUS + ",\"result\":" + TAG + "}", ResponseType.TAG,
                (apiresult.ResultCallback<Tag>) (error, tag) -> got[0] = tag).run();
        assertEquals("t1", got[0].tagId);
        assertEquals("cats", got[0].tagName);
        assertEquals(7, got[0].artworkCount);
    }
}
