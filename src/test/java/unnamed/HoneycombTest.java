/*
 * Draws tags with QrRenderer and reads them back through ImageScanner, using the Pictures helpers
 * to centre, turn, save and scan pictures. The tests cover every layout in four rotations, a large
 * snapshot that must be shrunk, a crop whose size is no multiple of the preview, drawing at an
 * offset rectangle, and the date text of a Tag. Result type 0 means a tag was read; type 3 is what
 * a scan returns when it finds nothing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HoneycombTest {
    /**
     * By the header form built in the first test, 0x81 followed by a byte whose top two bits are
     * 00 makes this a layout 4 tag.
     */
    private static final byte[] TAG = {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0};

    @Test
    public void everyLayoutIsReadBackInEveryRotation() throws Exception {
        for (int layout = 0; layout < 7; layout++) {
            byte[] tagId = new byte[16];
            java.util.Random random = new java.util.Random(layout);
            random.nextBytes(tagId);
            // The layout number is split over the header: its high bit goes into bit 0 of byte 0,
            // beside the always-set bit 7, and its low two bits into the top of byte 1; for layout
            // 6, byte 0 is 0x81 and byte 1 starts with binary 10. The 0x3D mask also clears bit 1
            // of byte 1.
            tagId[0] = (byte) (0x80 | layout >> 2);
            tagId[1] = (byte) ((layout & 3) << 6 | tagId[1] & 0x3D);
            // The last factors[layout] bits of the 128 are cleared, so the ID uses only the bits
            // that this layout can carry.
            for (int bit = 128 - LicenseKey.factors[layout]; bit < 128; bit++) {
                tagId[bit / 8] &= ~(0x80 >> bit % 8);
            }
            ImageBuffer picture = Pictures.tag(tagId, 200, 320, 240);
            // Each pass scans, then turns the picture a quarter, so each of the four orientations
            // is read once.
            for (int turn = 0; turn < 4; turn++) {
                ScratchBuffer result = Pictures.scan(picture);
                assertEquals("layout " + layout + " turn " + turn, 0, result.type);
                byte[] read = new byte[16];
                // Only the first 16 bytes are compared, because the result buffer may be longer
                // than a tag ID.
                System.arraycopy(result.data, 0, read, 0, 16);
                assertArrayEquals("layout " + layout + " turn " + turn, tagId, read);
                picture = Pictures.turn(picture);
            }
        }
    }

    @Test(timeout = 10000)
    public void aLargeSnapshotIsShrunkToAtMost320PixelsAndRead() throws Exception {
        // 642 x 482 share only the divisor 2, which leaves the width above 320
        String file = Pictures.png(Pictures.tag(TAG, 400, 642, 482));
        ImageBuffer snapshot = new ImageBuffer(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)));
        // Halving would leave a width of 321, so the loader divides by 3 instead: 642 / 3 = 214,
        // and 482 / 3 = 160 with the remainder dropped.
        assertEquals(214, snapshot.width);
        assertEquals(160, snapshot.height);
        assertEquals(0, Pictures.scan(snapshot).type);
    }

    @Test
    public void aCropThatIsNoMultipleOfTheScaleIsReadAndTheNextFrameStartsAfresh() throws Exception {
        ImageBuffer picture = Pictures.tag(TAG, 200, 321, 241);
        ImageScanner scanner = new ImageScanner(Pictures.camera());
        ImageBuffer preview = new ImageBuffer(120, 120);
        // The 241-pixel crop at x = 40 goes into a 120-pixel preview; 241 = 2 * 120 + 1, so the
        // scale leaves one pixel over.
        scanner.init(picture, 40, 0, 241, 241, preview);
        ScratchBuffer result = new ScratchBuffer();
        scanner.decode(picture, preview, 0, result);
        assertEquals(0, result.type);

        // The same scanner then sees an empty white frame and must report nothing found, so
        // nothing from the first decode may carry over.
        picture.fillRect(0, 0, 321, 241, 0xFFFFFF);
        result = new ScratchBuffer();
        scanner.decode(picture, preview, 0, result);
        assertEquals(3, result.type);
    }

    @Test
    public void aTagIsDrawnTheSameWhereverItsRectangleLies() throws Exception {
        com.ixbemex.Phone.device();
        int[] atOrigin = new int[100 * 100];
        int[] elsewhere = new int[atOrigin.length];
        QrRenderer.render(TAG, new Dimension(0, 0), new Dimension(100, 100)).getPixels(atOrigin, 0, 0, 100, 100);
        // The same 100 by 100 size at another position must produce identical pixels.
        QrRenderer.render(TAG, new Dimension(30, 50), new Dimension(130, 150)).getPixels(elsewhere, 0, 0, 100, 100);
        assertArrayEquals(atOrigin, elsewhere);
    }

    @Test
    public void aTagsDateShowsTheLastTwoDigitsOfTheYear() throws Exception {
        com.ixbemex.Phone.device();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(2026, java.util.Calendar.DECEMBER, 10, 12, 0);
        Tag tag = new Tag(new byte[16], day.getTime().getTime(), -1, (byte) 6);
        // Day, month and the last two digits of the year, from 10 December 2026.
        assertEquals("10/12/26", com.ixbemex.Phone.get(tag, "dateText"));
    }
}
