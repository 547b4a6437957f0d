/*
 * Finds a square symbol in one threshold channel of the scanner's flag map and reads its 149-cell
 * format grid. detect walks the centre row to the right for a rising edge whose traced outline is
 * long enough, then looks along that outline for four sharp bends with small blobs beside them. It
 * maps a 20 by 12 grid through a homography built from those corners and checks the sampled bits
 * with a 10-bit CRC, retrying once with the corners rotated one place. width, height and flags are
 * copied from the scanner once, so the scanner's tables must exist before this object is built.
 * Each traceRun call overwrites the scanner's sampleBuffer or pixelBuffer, and this class reads
 * them straight afterwards.
 */
package unnamed;

public final class FinderLocator
{
    public ImageScanner scanner;
	/**
	 * Channel bit tested in flags. detect sets it and every helper reads it, so the helpers are
	 * only valid inside a detect call.
	 */
	public int mask;

    public int width;
    public int height;
    /**
     * The scanner's own flag array: one byte per pixel, one bit per threshold channel.
     */
    public byte[] flags;

    public FinderLocator(ImageScanner scanner)
    {
        this.scanner = scanner;

        width  = this.scanner.width;
        height = this.scanner.height;
        flags  = this.scanner.flags;
    }

    /**
     * Returns 0 with result filled and the four corners drawn in green. Returns -1 once
     * findCandidate has no candidate left. result.type stays 3 unless correctFormat succeeds.
     */
    public final int detect(int mask, ScratchBuffer result)
    {
        byte[]     bits     = new byte[20];
        // Five slots although only four corners are used: collectCorners can write a fifth hit
        // into slot 4 before it rejects the outline.
        Dimension[] corners = new Dimension[5];

        for (int i = 0; i < corners.length; i++)
            corners[i] = new Dimension();

        // One-element out-parameters for findCandidate: the start index of the outline in
        // sampleBuffer and its length.
        int[] x     = new int[1];
        int[] size  = new int[1];

        int code    = -1;
        int offset  = -1;

        this.mask = mask;

        result.type   = 3;
        result.markerFlags = 0;

        do
        {
            // Each pass resumes one pixel past the previous candidate's distance from the centre,
            // so each edge is tried once.
            offset = findCandidate(x, size, offset + 1);
            if (offset == -1)
                break;

            // Corner spacing along the outline is 11% of its length, then 13% if four corners were
            // not found. For example, an outline of 400 pixels gives 44 and then 52.
            if (collectCorners(x[0], size[0], corners, 110 * size[0] / 1000) != 0)
            if (collectCorners(x[0], size[0], corners, 130 * size[0] / 1000) != 0)
                continue;

            // SWAP corners
            Dimension swap = corners[1];
            // After the swap, computeHomography places corners[1] at grid point (20,0) and
            // corners[3] at (0,12). This reverses the order in which the corners were met along
            // the outline.
            corners[1] = corners[3];
            corners[3] = swap;

            // readFormatBits only ORs ones into bits, so it must start cleared.
            for (int i = 0; i < 20; i++)
                bits[i] = 0;

            if (readFormatBits(bits, corners) != 0)
                continue;

            if (correctFormat(bits, result) == 0)
                code = 0;
            else
            {
                // The second attempt rotates the corners one place. This moves the grid origin to
                // the next corner and puts the 20-cell side along the other pair of edges.
                Dimension rot = corners[0];

                for (int i = 0; i < 20; i++)
                    bits[i] = 0;

                // ROL corners
                corners[0] = corners[1];
                corners[1] = corners[2];
                corners[2] = corners[3];
                corners[3] = rot;

                if (readFormatBits(bits, corners) != 0)
                    continue;

                if (correctFormat(bits, result) == 0)
                    code = 0;
            }
        }
        while (code != 0);

        // code is still -1 here only after the break taken when no candidate is left; every
        // continue re-enters the loop.
        if (code != 0)
            return -1;

        /* mark the corners in green */
        scanner.drawPoint(corners[0].width, corners[0].height, 0xFF00);
        scanner.drawPoint(corners[1].width, corners[1].height, 0xFF00);
        scanner.drawPoint(corners[2].width, corners[2].height, 0xFF00);
        scanner.drawPoint(corners[3].width, corners[3].height, 0xFF00);

        return 0;
    }

    /**
     * Scans right from the middle of row height/2-1, start pixels past the centre, for a pixel
     * with the mask bit whose left neighbour lacks it. The first such edge whose outline traces to
     * more than 160 and fewer than traceCapacity pixels is accepted. Its outline start and length
     * go into ptr and size, and its distance from the centre is returned. Returns -1 when the row
     * end is reached.
     */
    private int findCandidate(int[] ptr, int[] size, int start)
    {
        int    offset = start;
        int    width  = 0;
        // For a 640 by 480 region, center is column 320 of row 239 and t is the first pixel of row
        // 240, so end covers columns 320 to 639.
        int    center = this.width / 2 + this.width * (this.height / 2 - 1);
        int    rem    = center - this.width / 2;
        int    t      = center + this.width / 2;
		int    limit[] = new int[1];
        int    end    = center + offset;
        int    i      = -1;

        /* iterate over the centre row */
        for (int pos = center - offset; pos > rem || end < t; pos--, end++)
        {
            // The end < t guard keeps the test inside the row. The loop may keep turning while pos
            // > rem, but nothing more is tested.
            if (end < t && (flags[end] & this.mask) != 0 &&
                          (flags[end - 1] & this.mask) == 0)
            {
                width = scanner.traceRun(end, scanner.sampleBuffer, limit, this.mask);
                // A length equal to traceCapacity means the trace filled the whole buffer, so only
                // lengths strictly below it count.
                if (width > 0xA0 && width < scanner.traceCapacity)
                {
                    i = end - center;
                    break;
                }
            }
        }

        if (i >= 0)
        {
            ptr[0]  = limit[0];
            size[0] = width;
        }

        return i;
    }

    /**
     * For each outline point p1 in sampleBuffer[offset, offset+width), takes p2, scale steps back
     * along the closed outline, and p3, scale/2 steps back. A sharp bend is assumed when all of
     * these hold: the chord midpoint m1 has a horizontal neighbour with the mask bit, the point c
     * halfway from m1 to p3 lacks it, and m1 is at least scale/5 from p3. At such a bend a blob
     * beside m1 is refined into vertices[found]. Returns 0 only for exactly four corners.
     */
    private int collectCorners(int offset, int width, Dimension[] vertices, int scale)
    {
        int end   = offset + width;
        // Squared distance bound. For example, scale 44 gives 1936/25 = 77, a distance of about
        // 8.8 pixels.
        int limit = scale * scale / 25;
        // (i - j) % width is (i - offset - scale) wrapped into [0, width), so it stays
        // non-negative while scale <= width. k works the same way for scale/2.
        int j     = offset + scale - width;
        int k     = offset + scale / 2 - width;
        int found = 0;
        int[] buf = scanner.sampleBuffer;

        for (int i = offset; i < end; i++)
        {
            Dimension p1 = new Dimension();
            Dimension p2 = new Dimension();
            Dimension p3 = new Dimension();

            Dimension m1 = new Dimension();
            Dimension c  = new Dimension();

            int val   = buf[i];
            int point = buf[offset + (i - j) % width];
            int other = buf[offset + (i - k) % width];

            // Buffer entries are linear pixel indices, split here into column and row.
            p1.width = (val) % this.width;
            p1.height = (val) / this.width;

            p2.width = (point) % this.width;
            p2.height = (point) / this.width;

            p3.width = (other) % this.width;
            p3.height = (other) / this.width;

            m1.width = (p1.width + p2.width) / 2;
            m1.height = (p1.height + p2.height) / 2;

            c.width = (p3.width + m1.width) / 2;
            c.height = (p3.height + m1.height) / 2;

            point = m1.width + m1.height * this.width;
            val   = c.width + c.height * this.width;

            if (((flags[point-1]|flags[point+1]) & this.mask) != 0 && (flags[val] & this.mask) == 0)
            {
                int v = (m1.width - p3.width);
                int w = (m1.height - p3.height);

                if (v * v + w * w >= limit)
                {
                    // Steps one pixel onto the neighbour with the mask bit, taking the right one
                    // when both have it.
                    point += ((flags[point+1] & this.mask) != 0) ? 1 : -1;
                    // The blob's outline must be shorter than 12% of the finder outline, for
                    // example 48 for a 400-pixel outline.
                    if (refineCenter(vertices[found], point, 120 * width / 1000) == 0)
                    {
                        // Skips 1.5 scale outline steps past a corner before testing again, and
                        // the same again after the fourth corner.
                        i += 3 * scale / 2;
                        if (++found == 4)
                            i += 3 * scale / 2;

                        // A fifth corner lands in vertices[4] and stops the walk. found is then 5,
                        // so the outline is rejected.
                        if (found > 4)
                            break;
                    }
                }
            }
        }

        return found != 4 ? -1 : 0;
    }

    /**
     * Searches left from x, at most width/10 pixels and never past index 1, for a pixel with the
     * mask bit whose left neighbour lacks it. It traces that shape and, if the outline has from 6
     * to limit-1 pixels, stores the integer mean of the outline coordinates in center. Returns -1
     * if no edge is found or the length is out of range.
     */
    private int refineCenter(Dimension center, int x, int limit)
    {
        int i     = x;
        int end   = Math.max(x - this.width / 10, 1);
		int ptr[] = new int[1];
        // Tracing into pixelBuffer leaves the finder outline in sampleBuffer intact while
        // collectCorners is still reading it.
        int[] buf = scanner.pixelBuffer;
        int width = 0;

        /* check for leading edge */
        while (i > end && (((flags[i] & this.mask) == 0) || ((flags[i-1] & this.mask) != 0))) i--;
        if (i == end)
            return -1;

        if ((width = scanner.traceRun(i, buf, ptr, this.mask)) > 5 && width < limit)
        {
            int cl = 0;
            int cr = 0;

            for (i = ptr[0]; i < ptr[0] + width; i++)
            {
                cl += buf[i] % this.width;
                cr += buf[i] / this.width;
            }

            center.width = cl / width;
            center.height = cr / width;
            return 0;
        }

        return -1;
    }

    /**
     * Samples 13 grid rows of the mapped 20 by 12 grid. Even rows use x = 0,2,...,20 (11 cells)
     * and odd rows use x = -1,1,...,21 (12 cells), giving 7*11 + 6*12 = 149 bits, packed highest
     * bit first. Returns -1 if the homography is degenerate or any point maps outside the region.
     */
    private int readFormatBits(byte[] bits, Dimension[] vertices)
    {
        int[][] matrix = new int[3][3];
        Dimension d = new Dimension();
        Dimension t = new Dimension();
        int i = 0;

        d.width = 20;
        d.height = 12;

        if (ImageScanner.computeHomography(vertices, d, matrix) != 0)
            return -1;

        for (d.height = 0; d.height < 13; d.height++)
        {
            for (d.width = -(d.height % 2); d.width < 21 + d.height % 2; d.width += 2, i++)
            {
                if (scanner.mapPoint(d, matrix, t) == 0)
                {
                    // Reads bit 0 of the flag byte, not this.mask.
                    if ((flags[t.width + this.width * t.height] & 1) != 0)
                        bits[i / 8] |= ( 1 << ( 7 - i % 8 ) );
                }
                else return -1;
            }
        }

        return 0;
    }

    /**
     * Decides orientation from grid bit 2 or its mirror, bit 146, then sorts the 149 bits by their
     * role bytes and checks them with the CRC. On success it writes 16 bytes to result.data and
     * sets type 0. On failure it returns -1.
     */
    private static int correctFormat(byte[] bits, ScratchBuffer result)
    {
        byte[] bitstr   = new byte[20];
        byte[] bitbuf   = new byte[20];
        byte[] qrbits   = new byte[20];

        byte[] ecc_tab  = QrTables.LAYOUTS[0];
        short ecc       = 0;


        byte   mode     = 0;
        int    ecc_px   = 0;
        int    bitbuf_px = 0;
        int    bitstr_px = 0;
        int    bit10_px  = 0;

        /* check vertical orientation */
        if ((bits[0] & (1<<5)) == 0)
        if ((bits[18] & (1<<5)) == 0)
            return -1;
        else
        {
            /* reverse bit order */
            byte[] bits2 = new byte[20];

            // Bit 2 is clear but bit 146 is set: the grid was read rotated a half turn, so bit i
            // takes the value of bit 148 - i.
            int i;
            for (i = 0; i < 149; i++)
            if ((bits[(149-1-i)/8] & (1 << (7-((149-1-i)%8)))) != 0)
                bits2[i / 8] |= (1 << (7-(i%8)));

            System.arraycopy(bits2, 0, qrbits, 0, 20);
        }
        else System.arraycopy(bits, 0, qrbits, 0, 20);

        // Each bit is routed by its role byte in the current layout table; role values other than
        // 1, 4, 5 and 6 drop the bit.
        for (int i = 0; i < 149; i++)
        {
            int v = (qrbits[i/8] & (1 << (7-(i%8)))) != 0 ? 1 : 0;
            switch (ecc_tab[i])
            {
                /* payload bit, also covered by the check */
                case 1:
                    bitstr[bitstr_px/8] |= v << (7-bitstr_px%8);
                    bitstr_px++;

                    bitbuf[bitbuf_px/8] |= v << (7-bitbuf_px%8);
                    bitbuf_px++;
                    break;

                /* check bits */
                case 4:
                    // Check bits are collected least significant first, unlike the other buffers
                    // here, which fill highest bit first.
                    ecc |= v << ecc_px;
                    ecc_px++;
                    break;

                /* bit covered by the check only */
                case 5:
                    bitbuf[bitbuf_px/8] |= v << (7-bitbuf_px%8);
                    bitbuf_px++;
                    break;

                /* mode bits; the first three select the layout table */
                case 6:
                    mode |= v << (7-bit10_px);

                    bit10_px++;
                    if (bit10_px == 3)
                    {
                        // The top three mode bits, 0 to 7. For example, first mode bits 1,0,1 give
                        // layout 5, and every later bit is routed by LAYOUTS[5].
                        int layout = (mode & 0xFF) >>> 5;
                        if (layout >= 7)
                        {
                            // For 7, bitbuf and ecc are zeroed, this mode bit is not appended and
                            // the current table stays in use.
                            for (int j = 0; j < 20; j++) bitbuf[j] = 0;
                            ecc = 0;
                            break;
                        }

                        ecc_tab = QrTables.LAYOUTS[layout];
                    }

                    bitbuf[bitbuf_px/8] |= v << (7-bitbuf_px%8);
                    bitbuf_px++;
                    break;

                default:
                    break;
            }
        }

        // The CRC covers every byte that holds part of bitbuf_px bits. For example, 60 bits cover
        // 8 bytes, with the last 4 bits zero.
        ecc_px  = computeCheck(bitbuf, (bitbuf_px + 7) / 8);

        if (ecc_px != ecc)
        {
            result.type = 3;
            return -1;
        }

        // result.data must hold at least 16 bytes.
        for (int i = 0; i < 16; i++) result.data[i] = 0;

        result.data[0] = mode;
        System.arraycopy(bitstr, 0, result.data, 1, 15);

        // Shifts the 16-byte string right by 7 bits, working from the end so each data[i-1] is
        // still unshifted. Byte i gets the low 7 bits of byte i-1 above the top bit of byte i, and
        // the low 7 bits of bitstr[14] fall off.
        for (int i = 15; i > 0; i--)
        {
            result.data[i]  = (byte)((result.data[i] >> 7) & 1);
            result.data[i]  = (byte)(result.data[i] | result.data[i-1] << 1);
        }

        // Byte 0 keeps only the top bit of mode, with bit 7 set. For example, mode 0xA0 gives
        // 0x81.
        result.data[0]  = (byte)((result.data[0] >> 7) & 1);
        result.data[0]  = (byte)(result.data[0] | 0x80);

        result.type   = 0;
        result.dataLength   = 16;

        return 0;
    }

    /** 10-bit CRC over the first len bytes of buf */
    private static short computeCheck(byte[] buf, int len)
    {
        // Each byte is XORed into the top 8 of the 10 register bits and shifted eight times,
        // XORing 0x233 after any shift where bit 9 was set. Only the low 10 bits carry to the next
        // byte. The register starts with all ten bits set, so len 0 returns 1023.
        final short code   = 0x233;

        short  reg = 1023;        /* (1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 |
                               1 << 5 | 1 << 6 | 1 << 7 | 1 << 8 | 1 << 9)*/
        short  val = 0;
        int    i   = 0;

        while (i < len)
        {
            val = (short)(reg ^ (buf[i++] & 0xFF) << 2);
            char offset = 8;
            while (offset-- > 0)
            {
                // Bits shifted above bit 9 never reach the bit-9 test and are masked off after the
                // byte.
                val = (short)((val & 0x200) != 0 ? (short)(val << 1) ^ code : val << 1);
            }

            reg = (short)(val & 1023);
        }

        return reg;
    }

}
