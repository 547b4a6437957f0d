package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataMatrixTest {
    /* "tel:5551234" in a 14x14 symbol: 8 data and 10 check codewords, as dmtxwrite -c lists them */
    private static final int[] TEL = {117, 102, 109, 59, 185, 181, 153, 53, 211, 174, 72, 4, 160, 190, 133, 38, 241, 39};

    private static byte[] codewords(int[] values, int size) {
        byte[] bits = new byte[size];
        for (int i = 0; i < values.length; i++) {
            bits[i] = (byte) values[i];
        }
        return bits;
    }

    @Test
    public void correctionMendsUpToHalfTheCheckCodewordsAndRefusesMore() {
        byte[] bits = codewords(TEL, 2592);
        int[] damaged = {0, 3, 7, 11, 17};
        for (int i = 0; i < damaged.length; i++) {
            bits[damaged[i]] ^= 0x5A;
        }
        assertEquals(0, new TableA().correct(bits, 18, 8));
        assertArrayEquals(codewords(TEL, 2592), bits);

        bits[1] ^= 1;
        bits[2] ^= 2;
        bits[4] ^= 4;
        bits[5] ^= 8;
        bits[6] ^= 16;
        bits[9] ^= 32;
        assertTrue(new TableA().correct(bits, 18, 8) != 0);
    }

    @Test
    public void placementMatchesASymbolOfDmtxwrite() {
        // "Hi" in a 12x12 symbol (dmtxwrite -p), and its codewords (dmtxwrite -c)
        String[] symbol = {
            "X X X X X X ",
            "X X  X XX XX",
            "XX X XX     ",
            "X X XX X   X",
            "XX   XXXXXX ",
            "XX  XXX XXXX",
            "X    XXXX X ",
            "XX X XXX X X",
            "X XXX X XX  ",
            "XX       X X",
            "X   XXX   X ",
            "XXXXXXXXXXXX"};
        int[] codewords = {73, 106, 129, 220, 115, 8, 181, 176, 255, 187, 150, 132};
        short[] map = new short[100];
        new TableB().buildPlacement(map, 10, 10);
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 10; column++) {
                boolean dark = symbol[row + 1].charAt(column + 1) == 'X';
                int bit = map[row * 10 + column];
                if (bit >= 96) {
                    // the fixed pattern of the lower right corner
                    assertEquals(row == column, dark);
                } else {
                    assertEquals("module " + row + "," + column, (codewords[bit / 8] & 0x80 >> bit % 8) != 0, dark);
                }
            }
        }
    }

    private static String decode(int[] values, int dataCodewords, int expectedMode) throws Exception {
        byte[] out = new byte[128];
        int[] length = new int[1];
        int[] mode = new int[1];
        assertEquals(0, new TableB().decodeData(codewords(values, 2592), dataCodewords, out, length, mode));
        assertEquals(expectedMode, mode[0]);
        return new String(out, 0, length[0], "ISO-8859-1");
    }

    @Test
    public void everyEncodationSchemeIsDecoded() throws Exception {
        // codewords of dmtxwrite -e a, c, t, x, e and 8
        assertEquals("Ab12345\u00e9", decode(new int[] {66, 99, 142, 164, 54, 235, 106, 129}, 8, 1));
        assertEquals("AB1 c$", decode(new int[] {230, 89, 222, 19, 20, 254, 37, 129, 206, 101, 251, 147}, 12, 1));
        assertEquals("ab1 C", decode(new int[] {239, 89, 222, 19, 20, 254, 129, 56, 206, 101, 251, 147}, 12, 3));
        assertEquals("A*1>\r ", decode(new int[] {238, 87, 174, 12, 132, 254, 129, 56, 206, 101, 251, 147}, 12, 4));
        assertEquals("AB:12=", decode(new int[] {240, 4, 46, 177, 203, 215, 192, 129}, 8, 5));
        assertEquals("\u0001\u00ffok", decode(new int[] {231, 48, 194, 86, 91, 237, 129, 56}, 8, 6));

        int[] length = new int[1];
        assertTrue(new TableB().decodeData(codewords(new int[] {66, 242, 129}, 2592), 3, new byte[128], length, new int[1]) != 0);
    }

    @Test
    public void symbolsAreFoundAndReadAsTheirKind() throws Exception {
        ScratchBuffer url = Pictures.scan("url.png");
        assertEquals(4, url.type);
        assertEquals("http://a.io", new String(url.data, 0, url.dataLength));
        assertEquals(5, Pictures.scan("text.png").type);
        ScratchBuffer tag = Pictures.scan("tag-base256.png");
        assertEquals(1, tag.type);
        assertEquals(16, tag.dataLength);
        // 0x82, the 14x14 size mark, then the Base 256 bytes ("abc"...) behind the 10-bit header
        assertEquals((byte) 0x82, tag.data[0]);
        assertEquals((byte) (0x80 | 'a' >> 2), tag.data[1]);
        assertEquals((byte) (('a' & 3) << 6 | 'b' >> 2), tag.data[2]);
    }

    @Test
    public void aFewDamagedModulesAreMendedTooManyAreNot() throws Exception {
        ScratchBuffer damaged = Pictures.scan("url-damaged.png");
        assertEquals(4, damaged.type);
        assertEquals("http://a.io", new String(damaged.data, 0, damaged.dataLength));
        assertEquals(3, Pictures.scan("url-destroyed.png").type);
    }

    @Test
    public void aFaintSymbolIsReadFromTheBitPlaneOfALowerThreshold() throws Exception {
        ImageBuffer picture = new ImageBuffer(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/url.png")));
        int[] pixels = new int[picture.width * picture.height];
        picture.getPixels(pixels, 0, 0, picture.width, picture.height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFF) < 128 ? 0xFFE0E0E0 : 0xFFFFFFFF;
        }
        picture.drawPixels(0, 0, picture.width, picture.height, pixels);
        ScratchBuffer url = Pictures.scan(picture);
        assertEquals(4, url.type);
        assertEquals("http://a.io", new String(url.data, 0, url.dataLength));
    }
}
