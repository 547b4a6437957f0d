/*
 * Encodes a byte range as standard padded Base64, writing each output character to the stream and
 * returning how many it wrote. The constructor fills a reverse lookup table from the 64-symbol
 * alphabet, but encoding reads only the alphabet.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64Encoder {
    private final byte[] alphabet = {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
        (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
        (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
        (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
        (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
        (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
        (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
        (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
        (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
        (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) '+', (byte) '/'
    };

    /**
     * Indexed by character code. All alphabet symbols are ASCII, so they fit in 128 slots, and
     * codes outside the alphabet keep the default zero.
     */
    private final byte[] decodeTable = new byte[128];

    /**
     * Stores each symbol's position, so decodeTable['A'] is 0 and decodeTable['/'] is 63.
     */
    private final void buildDecodeTable() {
        for (int j = 0; j < alphabet.length; j++) {
            decodeTable[alphabet[j]] = (byte) j;
        }
    }

    public Base64Encoder() {
        buildDecodeTable();
    }

    public final int encode(byte[] inputBuffer, int startIndex, int length,
            OutputStream s)
            throws IOException {
        byte[] translate = alphabet;
        int encodedCnt = 0;
        // Largest multiple of three not above length; for length 5 this is 3, leaving 2 bytes for
        // the padded tail.
        int dataLength = (length - (length % 3));

        // Each group of three input bytes (24 bits) becomes four 6-bit indices, most significant
        // first.
        for (int i = startIndex; i < startIndex + dataLength; i += 3) {
            int byte1 = (inputBuffer[i ] & 0xff);
            int byte2 = (inputBuffer[i + 1] & 0xff);
            int byte3 = (inputBuffer[i + 2] & 0xff);

            s.write(translate[(byte1 >>> 2) & 0x3f]);
            s.write(translate[((byte1 << 4) | (byte2 >>> 4)) & 0x3f]);
            s.write(translate[((byte2 << 2) | (byte3 >>> 6)) & 0x3f]);
            s.write(translate[byte3 & 0x3f]);
        }

        switch (length % 3) {
            case 0:
                break;

            case 1: {
                int byte1 = (inputBuffer[startIndex + dataLength] & 0xff);
                int d = (byte1 >>> 2) & 0x3f;
                // Shifting left by four puts byte1's low two bits at the top of the 6-bit index
                // and zero-fills the rest.
                int e = (byte1 << 4) & 0x3f;

                s.write(translate[d]);
                s.write(translate[e]);

                s.write('=');
                s.write('=');

                break;
            }

            case 2: {
                int byte1 = (inputBuffer[startIndex + dataLength] & 0xff);
                int byte2 = (inputBuffer[startIndex + dataLength + 1] & 0xff);

                int d = (byte1 >>> 2) & 0x3f;
                int e = ((byte1 << 4) | (byte2 >>> 4)) & 0x3f;
                int f = (byte2 << 2) & 0x3f;

                s.write(translate[d]);
                s.write(translate[e]);
                s.write(translate[f]);

                s.write('=');

                break;
            }
        }

        // For length 5, one full group gives 4, plus 4 for the padded tail, so 8 is returned,
        // matching the bytes written.
        encodedCnt = (dataLength / 3) * 4;
        encodedCnt = encodedCnt + ((length % 3 == 0) ? 0 : 4);
        return encodedCnt;
    }
}
