/*
 * Turns a camera frame into eight binary flag maps and runs detection on them. decode reduces each
 * pixel to the sum of its colour channels' top five bits, drawing a reduced preview at the same
 * time. It then thresholds that sum into eight channel bits against running local means. Each
 * channel bit goes to the finder and, if that fails, to the decoder, stopping at the first
 * success; coloured markers are then drawn and the outcome is reported through the callback. init
 * must run before decode, and cancel from another thread makes decode throw at its next stage
 * boundary.
 */
package unnamed;

/** QR decoder core. */
public final class ImageScanner
{
    /* decoding process parameters */
    private static final int thresholdPercents[] = {12, 3, 15, 9, 4, 20, 6, 2};

    /* decoding image */
    public ImageBuffer source;

    /**
     * Top-left corner of the scanned region in source coordinates. width and height set the size
     * of every per-pixel table.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    public ImageBuffer output;
    /**
     * Source pixels per output pixel. Every drawing call divides by it, so it must not be 0.
     */
    public int scale;

    /**
     * A single preallocated exception, thrown by decode each time it sees aborted.
     */
    public final InterruptedException abortException = new InterruptedException("Aborted");

    /**
     * Written by cancel, possibly from another thread, hence volatile. decode clears it when it
     * starts.
     */
    public volatile boolean aborted;

    /* raw center square processing tables */
    public byte[]  flags;
    /**
     * traceRun fills queues outward from the middle, so each trace direction has traceCapacity/2
     * slots.
     */
    public int     traceCapacity;
    public int[]   sampleBuffer;
    public int[]   pixelBuffer;
    /**
     * Per-column and per-row running sums that dither carries from one pass to the next.
     */
    public short[] columnBias;
    public short[] rowBias;

    /* decoding logic instances */
    private FinderLocator finder;
    private QrDecoder decoder;

    /* neighbour steps for tracing, clockwise; the row-dependent ones are set in init */
    private static final int dx[] = {1, 1, 0, 0, -1, -1, 0, 0};
    /**
     * After init, dy[a] is the index step to the neighbour in direction a, clockwise from up-left
     * (1 up, 3 right, 5 down, 7 left). dx[a] equals dy[a+1] - dy[a], the step from that neighbour
     * to the next one clockwise. Both arrays are static, so each init rewrites them for every
     * instance.
     */
    private static final int dy[] = {0, 0, 0, 1, 0, 0, 0, -1};

    private SnapshotCanvas callback;

    public ImageScanner(SnapshotCanvas cb)
    {
        callback = cb;
    }

    /**
     * Must be called before decode, and again after release. flags is allocated before the finder
     * is built because the finder keeps its own reference to it.
     */
    public final void init(ImageBuffer source, int left, int top, int width, int height, ImageBuffer output)
    {
        this.left   = left;
        this.top    = top;
        this.width  = width;
        this.height = height;
        this.columnBias  = new short[this.width];
        this.rowBias     = new short[this.height];
        this.flags       = new byte[this.width * this.height];
        this.traceCapacity = 4 * this.width;
        this.sampleBuffer = new int[this.traceCapacity];
        this.pixelBuffer  = new int[this.traceCapacity];

        this.finder = new FinderLocator(this);
        this.decoder = new QrDecoder(this);
        this.decoder.init();

        this.source = source;
        this.output = output;

        // Integer division: a 640-wide region drawn into a 320-wide output gives 2, and an output
        // wider than the region gives 0.
        this.scale  = width / output.width;

        dx[2] = dx[3] = width;
        dx[6] = dx[7] = -1 * width;
        dy[0] = (-1) - width;
        dy[1] = (-1) * width;
        dy[2] = 1 - width;
        dy[4] = 1 + width;
        dy[5] = width;
        dy[6] = (-1) + width;
    }

    /**
     * After this, decode fails on the null flags until init runs again.
     */
    public final void release()
    {
        columnBias      = null;
        rowBias         = null;
        flags           = null;
        sampleBuffer    = null;
        pixelBuffer     = null;
        finder          = null;
        decoder         = null;
    }

    /**
     * result.type is set to 3 first and stays 3 if nothing is found. The markerFlags argument is
     * used only for that case, since every other type overwrites it.
     */
    public final void decode(ImageBuffer source, ImageBuffer output, int markerFlags, ScratchBuffer result) throws InterruptedException
    {
        int    signal    = -1;

        result.type   = 3;
        this.source = source;
        this.output = output;
        aborted     = false;

        byte[] threshold = new byte[flags.length];
        /* the flags of an earlier frame are cleared */
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;

        // sample must run first because dither reads its luminance bytes. dither ORs into the
        // existing flag bytes, which is why they were cleared above.
        sample(threshold);
        if (aborted)
            throw abortException;

        dither(threshold);
        if (aborted)
            throw abortException;

        /* try detecting in all channels */
        int i = 0;
        // Channel i tests flag bit i: pixels darker than their local mean by at least
        // thresholdPercents[i] percent. The loop ends at the first channel where the finder or the
        // decoder returns 0.
        while (signal != 0 && i < 8)
        {
            signal = finder.detect(1 << i, result);
            if (aborted)
                throw abortException;

            if (signal != 0)
                signal = decoder.decode(1 << i, result);

            if (aborted)
                throw abortException;

            i++;
        }

        // For example, type 0 with bit 5 of data[2] clear gives 9, which drawMarkers shows green.
        if (result.type == 0 || result.type == 1)
        {
            markerFlags = 1;

            if ((result.data[2] & (1 << 5)) == 0)
                markerFlags = 9;
        }
        else if (result.type == 4)
            markerFlags = 2;
        else if (result.type != 3)
            markerFlags = 4;

        result.markerFlags = markerFlags;

        drawMarkers(result);

	    // Event 8 sends the preview with markers drawn. Event 1 then sends the result, or event 2
	    // sends null when nothing was found.
	    callback.handleEvent((byte) 8, this.output);
        if (result.type != 3)
            callback.handleEvent((byte) 1, result);
        else
            callback.handleEvent((byte) 2, null);
    }

    /* draws the cross and corner markers in a colour that reflects the result */
    private void drawMarkers(ScratchBuffer result)
    {
        // Colour choice: bit 1 gives green, otherwise bit 2 gives blue, otherwise red, which bit 4
        // turns into 0xFFFF00.
        int red = 0;
        int green = 0;
        int blue = 0;
        Dimension start = new Dimension();
        Dimension end = new Dimension();
        // Inset of the corner brackets. For width 600 the margin is 20 and every bracket arm,
        // vertical ones included, is width/8 = 75 long.
        int margin = width / 30;

        if ((result.markerFlags & 1) != 0) green = 0xFF;
        else if ((result.markerFlags & 2) != 0) blue = 0xFF;
        else
        {
            if ((result.markerFlags & 4) != 0) green = 0xFF;
            red = 0xFF;
        }

        output.setColor(red << 16 | green << 8 | blue);

        // A cross through the centre spanning the middle third in each direction.
        start.width = width / 3;
        end.width   = width * 2 / 3;
        start.height = end.height = height / 2;
        drawLine(start, end);

        start.width = end.width = width / 2;
        start.height = height / 3;
        end.height = height * 2 / 3;
        drawLine(start, end);

        start.width = margin;
        end.width = width / 8 + margin;
        start.height = end.height = margin;
        drawLine(start, end);
        start.height = end.height = height - margin;
        drawLine(start, end);

        start.width = width - margin - width / 8;
        end.width = width - margin;
        start.height = end.height = margin;
        drawLine(start, end);
        start.height = end.height = height - margin;
        drawLine(start, end);

        start.width = end.width = margin;
        start.height = margin;
        end.height = width / 8 + margin;
        drawLine(start, end);
        start.width = end.width = width - margin;
        drawLine(start, end);

        start.width = end.width = margin;
        start.height = height - margin - width / 8;
        end.height = height - margin;
        drawLine(start, end);
        start.width = end.width = width - margin;
        drawLine(start, end);
    }

    public final void drawPoint(int x, int y, int color)
    {
        // Takes coordinates in region pixels and divides them by scale for the output.
        output.drawPoint(x / scale, y / scale, color);
    }

    private void drawLine(Dimension start, Dimension end)
    {
        output.drawLine(start.width / scale, start.height / scale, end.width / scale, end.height / scale);
    }

    /**
     * Reads the region band by band, writes one luminance byte per pixel into threshold in row
     * order, and sends output the top-left pixel of each whole scale by scale block. Rows past
     * bandCount * bandSize are not read, so their threshold bytes stay 0.
     */
    private void sample(byte[] threshold)
    {
        /* process the image in horizontal bands */
        int bandCount = ImageBuffer.computeBandCount(this.width, this.height);
        int bandSize  = this.height / bandCount;

        int out   = 0;
        int[] linebuf, emittedBuf;

        linebuf = new int[this.width * bandSize];

        // One preview pixel per block. For example, width 640, bands of 60 rows and scale 2 give
        // 320 * 30 = 9600 pixels.
        emittedBuf = new int[(linebuf.length / this.scale) / this.scale];

        for (int band = 0; band < bandCount; band++)
        {
            source.getPixels(linebuf, left, top + band * bandSize, width, bandSize);

            int idx     = 0;
            int emitted = 0;
            // mid and v count pixels since the last kept column and row. Starting them at scale
            // keeps pixel (0,0) of each band.
            int v       = this.scale;

            for (int y = 0; y < bandSize; y++, v++)
            {
                int mid = this.scale;

                for (int x = 0; x < width; x++, mid++)
                {
                    int c = linebuf[idx++];

                    // The sum of three 5-bit fields is 0 to 93, so the byte is never negative.
                    threshold[out] = (byte)((c>>3 & 0x1f) + (c>>11 & 0x1f) + (c>>19 & 0x1f));
                    out++;

                    /* keep one pixel out of every whole scale x scale block for the preview */
                    if (mid == this.scale && v == this.scale && x + this.scale <= width && y + this.scale <= bandSize)
                    {
                        emittedBuf[emitted++] = c;
                        mid = 0;
                    }
                }

                // v is reset here and incremented by the loop header, so rows 0, scale, 2*scale
                // and so on are kept.
                if (v == this.scale)
                    v = 0;
            }

            // The output row is band * bandSize / scale. For example, band 3 of 60-row bands at
            // scale 2 starts at row 90.
            output.drawPixels(0, (band * bandSize / this.scale), width / this.scale, bandSize / this.scale, emittedBuf);
        }

        // Event 8 is sent once, after every band is drawn.
        this.callback.handleEvent((byte) 8, output);
    }

    public final void cancel()
    {
        aborted = true;
    }


    /**
     * Sets all eight channel bits at once. k is a decaying running sum along p1's row pass: each
     * step adds the pixel and subtracts k/block, so k tends to block times the local mean. k is
     * added to v[col], the value the previous row pass left in that column, and bit i is set where
     * the pixel lies thresholdPercents[i] percent below that combined mean. k2, u and p2 do the
     * same on the column passes, and both results are ORed into flags.
     */
    private void dither(byte[] pixels)
    {
        int block = this.width / 8;

        int threshold[] = new int[thresholdPercents.length];

        // threshold[i] is 2*block*256*100/(100 - pct). For width 640, block is 80 and 12% gives
        // 4096000/88 = 46545. With k and v[col] near 80*m, level is about 40960*m, so 46545*last <
        // level means last < 0.88*m.
        for (int i = 0; i < threshold.length; i++)
            threshold[i] = (2 * block * 100 << 8) / (100 - thresholdPercents[i]);

        /* inverse of the running sum length, 24-bit fixed point */
        int inverse = 16777216 / block;

        int   step   = 1;
        int   stride = this.width;
        short k      = 3056;
        int   p1     = 1 + this.width * 1;
        int   w      = this.width - 1;
        int   r      = this.width - 1 + this.width * (this.height - 2);
        int   p2     = 1 + this.width * 1;
        short k2     = 3056;

        byte[] flags = this.flags;
        short[] v = this.columnBias;
        short[] u = this.rowBias;

        for (int i = 0; i < this.width; i++)
            v[i] = 3056;

        int col = 1;
        for (int i = 0; i < this.height; i++)
            u[i] = 3056;

        int row = 1;

        /* p1 walks the rows back and forth, p2 walks down and up the columns */
        while (p1 < r)
        {
            while (col != w)
            {
                byte d1    = flags[p1];
                byte d2    = flags[p2];
                byte last1 = pixels[p1];
                byte last2 = pixels[p2];

                // k*inverse >>> 24 approximates k/block. For example, 8000*209715 >>> 24 gives 99
                // for block 80, where the exact value is 100.
                k  += last1 - (k * inverse >>> 24);
                k2 += last2 - (k2 * inverse >>> 24);

                // By operator precedence this is (k + v[col]) << 8.
                int level1 = k + v[col] << 8;
                byte bits1 = (byte)(d1
                        | (threshold[0] * last1 < level1 ? 1 : 0)
                        | (threshold[1] * last1 < level1 ? 2 : 0)
                        | (threshold[2] * last1 < level1 ? 4 : 0)
                        | (threshold[3] * last1 < level1 ? 8 : 0)
                        | (threshold[4] * last1 < level1 ? 16 : 0)
                        | (threshold[5] * last1 < level1 ? 32 : 0)
                        | (threshold[6] * last1 < level1 ? 64 : 0)
                        | (threshold[7] * last1 < level1 ? 128 : 0));

                int level2 = k2 + u[row] << 8;
                byte bits2 = (byte)(d2
                        | (threshold[0] * last2 < level2 ? 1 : 0)
                        | (threshold[1] * last2 < level2 ? 2 : 0)
                        | (threshold[2] * last2 < level2 ? 4 : 0)
                        | (threshold[3] * last2 < level2 ? 8 : 0)
                        | (threshold[4] * last2 < level2 ? 16 : 0)
                        | (threshold[5] * last2 < level2 ? 32 : 0)
                        | (threshold[6] * last2 < level2 ? 64 : 0)
                        | (threshold[7] * last2 < level2 ? 128 : 0));

                flags[p1] = bits1;
                flags[p2] = bits2;
                // Carried to the next row pass through this column.
                v[col] = k;
                u[row] = k2;

                p1  += step;
                p2  += stride;
                col += step;
                row += step;
            }

            // At the end of each pass, p1 moves down a row and runs back the other way. p2 moves
            // one column right, back one row, and runs that column the other way. w becomes the
            // column where the new pass stops.
            step   *= -1;
            stride *= -1;
            w   = col + step * (this.width - 2);
            p1 += step + this.width;
            p2 += 1 + stride;
        }
    }

    /** ROUTINE
     *  Takes a start px and traces the outline of the
     *  shape it belongs to, storing the visited pixel
     *  positions in queue. len[0] receives the index of
     *  the first stored px; the count is returned.
     */
    public final int traceRun(int offset, int[] queue, int[] len, int mask)
    {
        // Moore tracing: at each pixel, the neighbour scan restarts two directions
        // counterclockwise of the last move and turns clockwise until a neighbour with the mask
        // bit appears. Reaching the eighth direction ends the trace.
        int px      = offset;
        int i       = traceCapacity / 2;
        int l       = traceCapacity;
        int angle   = 2;
        int s_angle;

        // The first trace fills queue upward from its middle.
        queue[i++] = offset;

        /* follow the edge until it closes, breaks or the upper half is full */
        while (true)
        {
            s_angle = (angle + 5) & 7;
            angle   = (angle + 6) & 7;

            px += dy[angle];
            while ((flags[px] & mask) == 0 && angle != s_angle)
            {
                px += dx[angle];
                angle = (angle + 1) & 7;
            }

            // Stops on returning to the start pixel, on finding no neighbour, or when the upper
            // half is full.
            if (px == offset || angle == s_angle || i == l)
                break;

            queue[i++] = px;
        }

        // The trace closed or broke inside the upper half: the run is queue[traceCapacity/2] up to
        // queue[i-1].
        if (i != l)
        {
            len[0] = traceCapacity / 2;
            return i - len[0];
        }

        /* upper half full: trace the other way into the lower half */
        int x   = offset;
        // The second trace turns counterclockwise, since dx[(angle+3)&7] is the negated step
        // between directions angle-1 and angle. It fills queue downward and stops at queue[l-1],
        // the last pixel of the first trace.
        int y   = traceCapacity / 2 - 1;
        int end = queue[l - 1];
        angle   = 4;

        while (true)
        {
            s_angle = (angle + 3) & 7;
            angle   = (angle + 2) & 7;

            x += dy[angle];
            while ((flags[x] & mask) == 0 && angle != s_angle)
            {
                x += dx[(angle + 3) & 7];
                angle = (angle + 7) & 7;
            }

            // y < 0 happens after writing index 0. The y++ then gives a run that starts at 0 and
            // fills the whole buffer, a length findCandidate rejects.
            if (x == end || angle == s_angle || y < 0)
            {
                // returned offset is the first px
                // of the run
                y++;
                len[0] = y;
                return traceCapacity - y;
            }

            queue[y--] = x;
        }
    }

    /**
     * Applies a matrix from computeHomography to a grid point: x = v/w + 1 and y = d/w + 1, with w
     * forced to 1 when it is 0. The 65536 scale cancels in the division. Returns -1 if the result
     * falls outside the width by height region.
     */
    public final int mapPoint(Dimension src, int[][] matrix, Dimension dst)
    {
        int v = 0;
        int w = 0;
        int d = 0;

        if ((w = matrix[2][0] * src.width + matrix[2][1] * src.height + matrix[2][2]) == 0)
            w++;

        v = src.width * matrix[0][0] + src.height * matrix[0][1] + matrix[0][2];
        d = src.width * matrix[1][0] + src.height * matrix[1][1] + matrix[1][2];

        int a = v / w + 1;
        int b = d / w + 1;

        dst.width = (a);
        dst.height = (b);

        // return error if point is off the map
        if (dst.width < 0 || dst.height < 0 ||
            dst.width >= this.width || dst.height >= this.height)
            return -1;

        return 0;
    }

    /**
     * Builds a matrix, scaled by 65536, that takes grid point (0,0) to dims[0], (size.width,0) to
     * dims[1] and (0,size.height) to dims[3]. Its perspective terms take (size.width,size.height)
     * to dims[2]. Returns -1 when d is 0, meaning dims[1], dims[2] and dims[3] are collinear, or
     * when size has a zero side.
     */
    public static int computeHomography(Dimension[] dims, Dimension size, int[][] result)
    {
       /* denominator */
       int d = (dims[3].width - dims[2].width)*(dims[2].height - dims[1].height) - (dims[2].width - dims[1].width)*(dims[3].height - dims[2].height);
       // invalid input
       if (d == 0 || size.width == 0 || size.height == 0)
           return -1;

       /* warp */
       result[2][0] = 65536 * ((dims[3].width - dims[2].width)*(dims[1].height - dims[0].height) - (dims[1].width - dims[0].width)*(dims[3].height - dims[2].height));
       result[2][0] /= (size.width * d);
       result[2][1] = 65536 * -((dims[2].width - dims[1].width)*(dims[0].height - dims[3].height) - (dims[0].width - dims[3].width)*(dims[2].height - dims[1].height));
       result[2][1] /= (size.height * d);

       // At (size.width, 0) the mapped v is 65536*x1 + x1*W*g and w is 65536 + W*g, where g is
       // result[2][0], so v/w gives x1 up to rounding.
       result[0][0] = 65536 * (dims[1].width + dims[1].width * size.width * result[2][0] / 65536 - dims[0].width) / size.width;
       result[0][1] = 65536 * (dims[3].width + dims[3].width * size.height * result[2][1] / 65536 - dims[0].width) / size.height;
       result[0][2] = 65536 * dims[0].width;

       result[1][0] = 65536 * (dims[1].height + dims[1].height * size.width * result[2][0] / 65536 - dims[0].height) / size.width;
       result[1][1] = 65536 * (dims[3].height + dims[3].height * size.height * result[2][1] / 65536 - dims[0].height) / size.height;
       result[1][2] = 65536 * dims[0].height;

       result[2][2] = 65536;

       return 0;
    }
}
