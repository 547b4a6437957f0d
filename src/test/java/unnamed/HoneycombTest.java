package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HoneycombTest {
    @Test
    public void everyLayoutIsReadBackInEveryRotation() throws Exception {
        for (int layout = 0; layout < 7; layout++) {
            byte[] tagId = new byte[16];
            java.util.Random random = new java.util.Random(layout);
            random.nextBytes(tagId);
            tagId[0] = (byte) (0x80 | layout >> 2);
            tagId[1] = (byte) ((layout & 3) << 6 | tagId[1] & 0x3D);
            for (int bit = 128 - LicenseKey.factors[layout]; bit < 128; bit++) {
                tagId[bit / 8] &= ~(0x80 >> bit % 8);
            }
            ImageBuffer picture = Pictures.tag(tagId, 200, 320, 240);
            for (int turn = 0; turn < 4; turn++) {
                ScratchBuffer result = Pictures.scan(picture);
                assertEquals("layout " + layout + " turn " + turn, 0, result.length);
                byte[] read = new byte[16];
                System.arraycopy(result.data, 0, read, 0, 16);
                assertArrayEquals("layout " + layout + " turn " + turn, tagId, read);
                picture = Pictures.turn(picture);
            }
        }
    }

    @Test
    public void aTagsDateShowsTheLastTwoDigitsOfTheYear() throws Exception {
        com.ixbemex.Phone.device();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(2026, java.util.Calendar.DECEMBER, 10, 12, 0);
        Tag tag = new Tag(new byte[16], day.getTime().getTime(), -1, (byte) 6);
        assertEquals("10/12/26", com.ixbemex.Phone.get(tag, "dateText"));
    }
}
