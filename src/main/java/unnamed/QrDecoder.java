/*
 * Locates and reads a square two-dimensional matrix symbol in a flag image, where a pixel counts
 * as set when its flags byte shares bits with mask. decode drives the pipeline. findFinder picks a
 * large traced outline near the image centre, and collectPoints finds two joined straight sides on
 * it. estimateCorners then walks out to the missing fourth corner, and refineCorners snaps corners
 * to pixel centroids and counts modules. sampleBits reads every module through a homography into a
 * bit array that TableA corrects and TableB decodes. Geometry, flags and the scratch buffers come
 * from the ImageScanner, init must run before decode, and helpers return 0 on success and -1 on
 * failure.
 */
package unnamed;

public final class QrDecoder {
    /**
     * Maps each interior module, in row-major order, to its bit position in the sampled array;
     * TableB rebuilds it only when the symbol size changes.
     */
    public short[] cellMap;
    /**
     * Symbol size the cell map was last built for; with lineCount it lets buildPlacement be
     * skipped across decodes.
     */
    public int sampleCount;
    public int lineCount;
    public ImageScanner scanner;
    public int width;
    public int height;
    /**
     * The scanner's own flag array, one byte per pixel at index x + width * y; width, height and
     * this reference are taken once at construction.
     */
    public byte[] flags;
    /**
     * Bits of a flags byte that mark a pixel as set; stored by decode and read by every helper.
     */
    public int mask;
    public TableA tableA;
    public TableB tableB;

    public QrDecoder(final ImageScanner scanner) {
        this.scanner = scanner;
        width = scanner.width;
        height = scanner.height;
        flags = scanner.flags;
    }

    /**
     * Must run before decode, since the cell map and both tables are null until then.
     */
    public final void init() {
        cellMap = new short[2592];
        tableA = new TableA();
        tableB = new TableB();
    }

    /**
     * Returns 0 and fills result with type, data and length, or -1 when no candidate outline
     * yields a correctable symbol. After each failed candidate the loop resumes findFinder one
     * pixel past the previous hit, so each candidate is tried at most once.
     */
    public final int decode(final int mask, final ScratchBuffer result) {
        final Dimension[] corners = new Dimension[4];
        final Dimension[] finders = new Dimension[4];
        final int[] runStart = new int[1];
        final int[] runLength = new int[1];
        final byte[] bits = new byte[2592];
        int bitsAvailable = 0;
        final Dimension size = new Dimension();
        final Dimension first = new Dimension();
        final Dimension last = new Dimension();
        boolean failed = true;
        int dataLength = 0;
        int i;
        int j;
        int mode = 0;

        int offset = -1;

        for (i = 0; i < corners.length; i++) {
            corners[i] = new Dimension();
        }

        for (i = 0; i < finders.length; i++) {
            finders[i] = new Dimension();
        }

        // nudges applied to the estimated fourth corner while retrying the sampling
        final int[] offsets = {
                +1, -2, +1
        };
        this.mask = mask;
        // Type 3 stays in result when decoding fails; success overwrites it with 1, 4 or 5.
        result.type = 3;

        while (failed) {
            if ((offset = findFinder(runStart, runLength, first, last, offset + 1)) != -1) {
                // The three steps short-circuit: the first one returning non-zero leaves failed
                // true and the rest are skipped.
                if (!(failed = collectPoints(runStart[0], runLength[0], finders, first, last) != 0)
                        && !(failed = estimateCorners(finders, corners) != 0)
                        && !(failed = refineCorners(corners, size) != 0)) {
                    // Rows of symbolSizes are read as interior height, interior width and usable
                    // data length; size counts two border modules, so a size of 18 matches a 16 by
                    // 16 row and gives dataLength 16*16/8 = 32 bytes.
                    for (i = 0; i < TableA.symbolSizes.length; i++) {
                        if (TableA.symbolSizes[i][0] == size.height - 2 && TableA.symbolSizes[i][1] == size.width - 2) {
                            bitsAvailable = TableA.symbolSizes[i][2];
                            dataLength = (size.width - 2) * (size.height - 2) / 8;
                            break;
                        }
                    }

                    if (!(failed = i == TableA.symbolSizes.length)) {
                        // Swaps the two outer corners before sampling; corner 3 stays at the
                        // junction and corner 1 is the estimated one.
                        final Dimension temp = corners[2];
                        corners[2] = corners[0];
                        corners[0] = temp;
                        failed = true;

                        // Retries sampling with corner 1 nudged: the cumulative offsets +1, -2, +1
                        // visit widths w, w+1 and w-1 within each round, and heights likewise
                        // across rounds, so up to nine positions around the estimate are tried.
                        // The width nudge is applied after each try, including a successful one.
                        for (i = 0; failed && i < 3; i++) {
                            for (j = 0; failed && j < 3; j++) {
                                if (!(failed = sampleBits(bits, corners, size) != 0)) {
                                    failed = tableA.correct(bits, dataLength, bitsAvailable) != 0;
                                }

                                corners[1].width += offsets[j];
                            }

                            corners[1].height += offsets[i];
                        }

                        if (!failed) {
                            // After correction only the usable data length goes to the decoder;
                            // decodedLength then becomes the payload byte count.
                            dataLength = bitsAvailable;
                            final int[] decodedLength = new int[1];
                            final int[] decodedMode = new int[1];
                            failed = tableB.decodeData(bits, dataLength, result.data, decodedLength, decodedMode) != 0;
                            bitsAvailable = decodedLength[0];
                            mode = decodedMode[0];
                        }
                    }
                }
            } else {
                failed = true;
                break;
            }
        }

        if (!failed) {
            // Mode 6 output is repacked into a fixed 16-byte record: constant header bits,
            // size-dependent bits for interior sizes 8 to 16, and any other size falls back to
            // type 5.
            if (mode == 6) {
                final byte[] target = new byte[16];
                final int length = Math.min(16, bitsAvailable);
                result.type = 1;
                result.dataLength = 16;
                target[0] |= 130;

                switch (size.width - 2) {
                    case 8:
                        target[0] |= 1;
                        break;

                    case 10:
                        target[1] |= 192;
                        break;

                    case 12:
                        target[1] |= 128;
                        break;

                    case 14:
                        target[1] |= 64;
                        break;

                    case 16:
                        break;

                    default:
                        result.type = 5;
                        break;
                }

                int bit = 0;

                // copy the payload behind a 10-bit header
                while (bit < length * 8 - 10) {
                    // Source bit b, counted MSB first, lands at target bit b + 10; with length 16
                    // the loop copies 118 bits into bits 10 to 127, so the last 10 source bits are
                    // dropped.
                    target[(bit + 10) / 8] |= (1 & (result.data[bit / 8] >> 7 - bit % 8)) << 7 - (bit + 10) % 8;
                    bit++;
                }

                System.arraycopy(target, 0, result.data, 0, 16);
            } else {
                // Because && binds tighter than ||, the length guard of 7 belongs to the two http
                // branches and the guard of 5 to the tel branch.
                result.dataLength = bitsAvailable;

                // "http://", "https://" or "tel:"
                if (result.dataLength > 7 && result.data[0] == 'h' && result.data[1] == 't' && result.data[2] == 't' && result.data[3] == 'p' && ((result.data[4] == ':' && result.data[5] == '/' && result.data[6] == '/') || (result.data[4] == 's' && result.data[5] == ':' && result.data[6] == '/' && result.data[7] == '/')) || result.dataLength > 5 && result.data[0] == 't' && result.data[1] == 'e' && result.data[2] == 'l' && result.data[3] == ':') {
                    result.type = 4;
                } else {
                    result.type = 5;
                }
            }

            // Marks the four final corners in green on the scanner's display; corner 1 includes
            // the last nudge from the retry loop.
            scanner.drawPoint(corners[0].width, corners[0].height, 0x00FF00);
            scanner.drawPoint(corners[1].width, corners[1].height, 0x00FF00);
            scanner.drawPoint(corners[2].width, corners[2].height, 0x00FF00);
            scanner.drawPoint(corners[3].width, corners[3].height, 0x00FF00);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Scans leftward along the row just above the image's middle, from its centre column, for set
     * pixels whose left neighbour is unset. Each such pixel is traced by the scanner; a run longer
     * than width is accepted when its bounding box lies 3 pixels inside the image, spans at least
     * 30 pixels each way and has a width-to-height ratio between 0.5 and 1.5. Returns how far left
     * of the centre it stopped, so the caller resumes with that plus one, or -1 when the row is
     * exhausted.
     */
    private int findFinder(final int[] runStart, final int[] runLength, final Dimension topLeft, final Dimension bottomRight, final int offset) {
        final int end = width / 2 + width * (height / 2 - 1);
        final int limit = end - width / 2;
        // reciprocal of the width in 16.16 fixed point, used to split an index into row and column
        final int reciprocal = 65536 / width;

        for (int index = end - offset; index > limit; --index) {
            if (index > limit && (flags[index] & mask) != 0 && (flags[index - 1] & mask) == 0) {
                final int[] s = new int[1];
                final int size;

                if ((size = scanner.traceRun(index, scanner.sampleBuffer, s, mask)) > width) {
                    final int stop = s[0] + size;
                    int minX = 65536;
                    int minY = 65536;
                    int maxX = -65536;
                    int maxY = -65536;

                    for (int k = s[0]; k < stop; ++k) {
                        final int point = scanner.sampleBuffer[k];
                        // The truncated reciprocal can undershoot by a row, so an x past width
                        // moves one row into y. For width 176 the reciprocal is 372; point 17605
                        // gives 17605*372>>16 = 99 and x = 181, corrected to row 100, column 5.
                        int y = point * reciprocal >> 16;
                        int x;

                        if ((x = point - y * width) > width) {
                            y++;
                            x -= width;
                        }

                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }

                    // The last test keeps |1 - dx/dy| at most one half, in 16.16 fixed point.
                    if (minX >= 3 && minY >= 3 && maxX <= width - 3 && maxY <= height - 3 && Math.abs(maxX - minX) >= 30 && Math.abs(maxY - minY) >= 30 && Math.abs(65536 - 65536 * (maxX - minX) / (maxY - minY)) <= 32768) {
                        topLeft.width = minX;
                        topLeft.height = minY;
                        bottomRight.width = maxX;
                        bottomRight.height = maxY;
                        runLength[0] = size;
                        runStart[0] = s[0];
                        return end - index;
                    }
                }
            }
        }

        return -1;
    }

    // counts colour changes along a line, or -1 if a pixel equals flag; param shifts the line sideways
    private int scanLine(int x1, int y1, int x2, int y2, final int flag, final int param) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        int length = 0;

        // param is a 16.16 fraction of the line's length; both endpoints move perpendicular to the
        // line by dy*param and -dx*param. For (0,0) to (150,0) with param 4369, shiftY =
        // -655350/65536, truncated to -9. Only a shifted line is bounds-checked, so unshifted
        // endpoints must already lie inside the image.
        if (param != 0) {
            final int shiftX = dy * param / 65536;
            final int shiftY = -dx * param / 65536;
            x1 += shiftX;
            y1 += shiftY;
            x2 += shiftX;
            y2 += shiftY;

            if (x1 < 0 || x1 >= width || x2 < 0 || x2 >= width || y1 < 0 || y1 >= height || y2 < 0 || y2 >= height) {
                return -1;
            }
        }

        final int rowStep;

        if (dy < 0) {
            dy = -dy;
            rowStep = -width;
        } else {
            rowStep = width;
        }

        final int columnStep;

        if (dx < 0) {
            dx = -dx;
            columnStep = -1;
        } else {
            columnStep = 1;
        }

        final int twiceDy = dy << 1;
        final int twiceDx = dx << 1;
        // Rows are tracked as flag-index offsets (y * width) so each step is a single addition.
        int row = y1 * width;
        final int endRow = y2 * width;
        int previous;

        if ((previous = flags[x1 + row] & mask) == flag) {
            return -1;
        }

        // Shallow lines advance one column per pixel and occasionally a row; the steep branch
        // below does the reverse.
        if (twiceDx > twiceDy) {
            int error = twiceDy - (twiceDx >> 1);

            while (x1 != x2) {
                if (error >= 0) {
                    row += rowStep;
                    error -= twiceDx;
                }

                x1 += columnStep;
                error += twiceDy;
                final int current;

                if ((current = flags[x1 + row] & mask) == flag) {
                    return -1;
                }

                length += previous != current ? 1 : 0;
                previous = current;
            }

            return length;
        }

        int error = twiceDx - (twiceDy >> 1);

        while (row != endRow) {
            if (error >= 0) {
                x1 += columnStep;
                error -= twiceDy;
            }

            row += rowStep;
            error += twiceDx;
            final int current;

            if ((current = flags[x1 + row] & mask) == flag) {
                return -1;
            }

            length += previous != current ? 1 : 0;
            previous = current;
        }

        return length;
    }

    // advances first/last by one Bresenham step along the direction (x1, y1) -> (x2, y2)
    private int stepLine(int x1, int y1, final int x2, int y2, final int[] first, final int[] last, final int[] state) {
        // Only the direction comes from the first four arguments; the current point is read from
        // first[0] as x and last[0] as y and written back only if the step stays inside the image,
        // else -1 leaves them unchanged. state[0] carries the Bresenham error between calls, and
        // 10000 in it asks for a fresh start value for a new direction.
        int temp = y2 - y1;
        int xIncrement = 0;
        int width;

        if (temp < 0) {
            temp = -temp;
            width = -this.width;
        } else {
            width = this.width;
        }

        int yIncrement = x2 - x1;

        if (yIncrement < 0) {
            yIncrement = -yIncrement;
            xIncrement = -1;
        } else {
            xIncrement = 1;
        }

        final int twiceDy = temp << 1;
        final int twiceDx = yIncrement << 1;
        x1 = first[0];
        y1 = last[0] * this.width;

        if (twiceDx > twiceDy) {
            if (state[0] == 10000) {
                state[0] = twiceDy - (twiceDx >> 1);
            }

            if (state[0] >= 0) {
                y1 += width;
                state[0] -= twiceDx;
            }

            x1 += xIncrement;
            state[0] += twiceDy;
        } else {
            if (state[0] == 10000) {
                state[0] = twiceDx - (twiceDy >> 1);
            }

            if (state[0] >= 0) {
                x1 += xIncrement;
                state[0] -= twiceDy;
            }

            y1 += width;
            state[0] += twiceDx;
        }

        if (x1 >= 0 && x1 < this.width && y1 >= 0 && y1 < this.width * this.height) {
            first[0] = x1;
            last[0] = y1 / this.width;
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Looks for two straight, joined sides of the outline traced at startPoint for length points.
     * On success output[0] and [1] hold the ends of the first side, [2] and [3] those of the
     * second, and 0 is returned. Dropped outline points are zeroed in sampleBuffer, and
     * pixelBuffer is overwritten with triples of outline position, x and y.
     */
    private int collectPoints(final int startPoint, final int length, final Dimension[] output, final Dimension first, final Dimension last) {
        final int[] outline = scanner.sampleBuffer;
        final int max = scanner.traceCapacity - 3;
        final int[] edgePoints = scanner.pixelBuffer;
        int pairStart = 0;
        int pairEnd = 0;
        final int[] previous = new int[2];

        // Thresholds scale with the bounding box: a 60 by 80 box gives offset 45, threshold 33 and
        // span 80*14/10 = 112 outline steps.
        final int offset = Math.min(last.width - first.width, last.height - first.height) * 3 / 4;
        final int threshold = offset * 3 / 4;
        final int span = Math.max(last.width - first.width, last.height - first.height) * 14 / 10;
        // Length a side must exceed; it grows as longer sides are found, so only the longest
        // survives.
        int firstExtent = offset;
        int secondExtent = offset;
        int count = 0;
        // 0 seeks the first side, 1 lengthens it, 2 seeks a second side starting at its end, 3
        // lengthens that one and 4 ends the search.
        int state = 0;

        // keep only outline points whose neighbours "offset" steps away lie far enough from them
        for (int index = startPoint; index < startPoint + length; ++index) {
            final int x = outline[index] % width;
            final int y = outline[index] / width;
            boolean edge = false;

            if (index + offset < startPoint + length) {
                final int nextX = outline[index + offset] % width;
                final int nextY = outline[index + offset] / width;

                if (Math.max(Math.abs(nextX - x), Math.abs(nextY - y)) > threshold) {
                    edge = true;
                }
            }

            // The != 0 test skips neighbours already dropped earlier in this pass.
            if (!edge && index - offset > startPoint && outline[index - offset] != 0) {
                final int prevX = outline[index - offset] % width;
                final int prevY = outline[index - offset] / width;

                if (Math.max(Math.abs(prevX - x), Math.abs(prevY - y)) > threshold) {
                    edge = true;
                }
            }

            if (edge) {
                // Three ints per kept point; overflowing the scratch buffer fails the whole
                // candidate.
                if (count >= max) {
                    return -1;
                }

                edgePoints[count + 1] = x;
                edgePoints[count + 2] = y;
                edgePoints[count + 0] = index - startPoint;
                count += 3;
            } else {
                outline[index] = 0;
            }
        }

        // look for two long straight edges that are joined at a corner
        for (int from = 0; from < count && edgePoints[from] < length - offset; from += 3) {
            for (int to = from; to < count && edgePoints[to] < edgePoints[from] + span; to += 3) {
                final int distance;

                // A pair qualifies when it is long relative to the best side so far and nearly
                // straight: its Chebyshev span must exceed 0.8 times the outline steps between its
                // points.
                if ((distance = Math.max(Math.abs(edgePoints[to + 1] - edgePoints[from + 1]), Math.abs(edgePoints[to + 2] - edgePoints[from + 2]))) > firstExtent * 2 / 3
                        && distance > (edgePoints[to] - edgePoints[from]) * 8 / 10) {
                    // Two sides count as joined when their outline positions differ by less than a
                    // sixth of the current pair's outline length.
                    final int tolerance = (edgePoints[pairEnd] - edgePoints[pairStart]) / 6;

                    switch (state) {
                        case 0:
                            if (distance <= firstExtent) {
                                continue;
                            }
                            break;

                        case 1:
                            // The new pair starts where the first side ends, so that side is
                            // frozen in previous and a second side starting there is sought; a
                            // first side starting at outline position 0 is rejected.
                            if (Math.abs(edgePoints[from] - edgePoints[pairEnd]) < tolerance) {
                                state = 2;
                                previous[0] = pairStart;
                                previous[1] = pairEnd;

                                if (edgePoints[previous[0]] == 0) {
                                    return -1;
                                }
                                break;
                            }

                            if (distance <= firstExtent) {
                                continue;
                            }
                            break;

                        case 2:
                            if (Math.abs(edgePoints[from] - edgePoints[previous[1]]) >= tolerance) {
                                state = 0;
                            }
                            break;

                        case 3:
                            // Once pairs start away from the first side's end, the second side is
                            // final and both loops end by moving from and to to count.
                            if (Math.abs(edgePoints[from] - edgePoints[previous[1]]) >= tolerance) {
                                state = 4;
                                from = count;
                                to = count;
                                continue;
                            }
                            break;

                        default:
                            break;
                    }

                    // A pair is accepted only if the line between its points has no change of
                    // value and no unset pixel, and a copy shifted about 1/15 of its length
                    // sideways (4369/65536) has no change and no pixel whose masked value is 1.
                    if (scanLine(edgePoints[from + 1], edgePoints[from + 2], edgePoints[to + 1], edgePoints[to + 2], 0, 0) == 0
                            && scanLine(edgePoints[from + 1], edgePoints[from + 2], edgePoints[to + 1], edgePoints[to + 2], 1, 4369) == 0) {
                        switch (state) {
                            case 0:
                                state = 1;
                                firstExtent = Math.max(firstExtent, distance);
                                break;

                            case 1:
                                if (firstExtent < distance) {
                                    firstExtent = distance;
                                    break;
                                }
                                continue;

                            case 2:
                                state = 3;
                                secondExtent = distance;
                                previous[0] = pairStart;
                                previous[1] = pairEnd;
                                break;

                            case 3:
                                if (secondExtent < distance) {
                                    secondExtent = distance;
                                    break;
                                }
                                continue;

                            default:
                                continue;
                        }

                        pairStart = from;
                        pairEnd = to;
                    }
                }
            }
        }

        // State 3 is accepted too, for when the outline ends before the second side is closed.
        if (state == 4 || state == 3) {
            output[0].width = edgePoints[previous[0] + 1];
            output[0].height = edgePoints[previous[0] + 2];

            output[1].width = edgePoints[previous[1] + 1];
            output[1].height = edgePoints[previous[1] + 2];

            output[2].width = edgePoints[pairStart + 1];
            output[2].height = edgePoints[pairStart + 2];

            output[3].width = edgePoints[pairEnd + 1];
            output[3].height = edgePoints[pairEnd + 2];

            if (pairEnd == count) {
                return -1;
            }
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Returns the largest r with r*(r+1) <= n, an integer approximation of a square root used for
     * pixel distances; n = 100 gives 9 and n <= 0 gives 0, while n = 1 is special-cased to 1.
     */
    private static int triangularRoot(final int n) {
        int root = 0;

        if (n == 1) {
            return 1;
        }

        do {
            ++root;
        } while (root * (root + 1) <= n);

        return root - 1;
    }

    /**
     * Keeps input[0] and input[3] as outer corners 0 and 2, sharing those objects, and puts corner
     * 3 at the midpoint of input[1] and input[2], where the sides meet. Corner 1 is sought by
     * walking from the midpoint of the outer corners away from corner 3 until a shifted line to an
     * outer corner has no change of value and no pixel equal to mask. Returns 0 when corner 1 was
     * found, -1 when the walk left the image first.
     */
    private int estimateCorners(final Dimension[] input, final Dimension[] output) {
        new Dimension();
        final Dimension target = new Dimension();
        int state = 0;
        final int[] x = new int[1];
        final int[] y = new int[1];
        final int[] error = new int[1];
        output[0] = input[0];
        output[1].width = 0;
        output[1].height = 0;
        output[2] = input[3];
        output[3].width = (input[1].width + input[2].width) / 2;
        output[3].height = (input[1].height + input[2].height) / 2;
        Dimension origin = output[3];
        target.width = (output[0].width + output[2].width) / 2;
        target.height = (output[0].height + output[2].height) / 2;
        // The walk begins at the outer midpoint and skips half the corner-3-to-midpoint distance
        // before any line is tested.
        int steps = triangularRoot((target.width - origin.width) * (target.width - origin.width) + (target.height - origin.height) * (target.height - origin.height)) / 2;
        x[0] = target.width;
        y[0] = target.height;
        error[0] = 10000;

        // step along the line from origin through target until both outer corners are in clear sight
        while (state != 4 && stepLine(origin.width, origin.height, target.width, target.height, x, y, error) == 0) {
            switch (state) {
                case 0:
                    if (steps-- <= 0) {
                        state = 1;
                        break;
                    }
                    continue;

                case 1:
                    break;

                case 2:
                    if (scanLine(output[2].width, output[2].height, x[0], y[0], mask, 2184) == 0) {
                        state = 4;
                        output[1].width = x[0];
                        output[1].height = y[0];
                    }
                    continue;

                case 3:
                    if (scanLine(x[0], y[0], output[0].width, output[0].height, mask, 2184) == 0) {
                        state = 4;
                        output[1].width = x[0];
                        output[1].height = y[0];
                    }
                    continue;

                default:
                    continue;
            }

            // When the line to corner 0 passes, the walk turns to run from corner 0 through the
            // current point with a reset error; the check toward corner 2 below does the same and
            // wins if both pass.
            if (scanLine(x[0], y[0], output[0].width, output[0].height, mask, 2184) == 0) {
                state = 2;
                origin = output[0];
                target.width = x[0];
                target.height = y[0];
                error[0] = 10000;
            }

            if (scanLine(output[2].width, output[2].height, x[0], y[0], mask, 2184) == 0) {
                state = 3;
                origin = output[2];
                target.width = x[0];
                target.height = y[0];
                error[0] = 10000;
            }
        }

        // Corner 1 stays at (0,0) unless state 2 or 3 found it.
        if (output[1].width != 0 && output[1].height != 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Counts changes along sides 1-0 and 2-1 on lines shifted about 1/30 of the side (2184/65536)
     * opposite to estimateCorners' shift, and rounds the smaller count down to even plus two, so
     * 14 or 15 changes give 16 modules.
     */
    private int refineCorners(final Dimension[] points, final Dimension size) {
        int i = Math.min(scanLine(points[1].width, points[1].height, points[0].width, points[0].height, -1, -2184), scanLine(points[2].width, points[2].height, points[1].width, points[1].height, -1, -2184));

        if ((i = i / 2 * 2 + 2) == 0) {
            return -1;
        }

        // search radius for the centroid around each corner
        i = triangularRoot((points[0].width - points[1].width) * (points[0].width - points[1].width) + (points[0].height - points[1].height) * (points[0].height - points[1].height)) / i + 1;

        // With side 1-0 about 160 pixels (triangularRoot gives 159) and 16 modules, the radius is
        // 159/16 + 1 = 10. Corners 0, 2 and 3 move to the centroid of set pixels inside that
        // circle; corner 1 is left as is, and an empty circle fails.
        for (int c = 0; c < 4; c++) {
            int sumX = 0;
            int sumY = 0;
            int count = 0;

            if (c != 1) {
                final int cx = points[c].width;
                final int cy = points[c].height;

                // Here x walks rows and y walks columns.
                for (int x = Math.max(0, cy - i); x < Math.min(height, cy + i); x++) {
                    for (int y = Math.max(0, cx - i); y < Math.min(width, cx + i); y++) {
                        final int dx = y - cx;
                        final int dy = x - cy;

                        if ((flags[y + width * x] & mask) != 0 && dx * dx + dy * dy < i * i) {
                            count++;
                            sumX += y;
                            sumY += x;
                        }
                    }
                }

                if (count == 0) {
                    return -1;
                }

                points[c].width = sumX / count;
                points[c].height = sumY / count;
            }
        }

        // The final size repeats the count on unshifted lines through the refined corners and is
        // taken as square.
        int size1 = Math.min(scanLine(points[1].width, points[1].height, points[0].width, points[0].height, -1, 0), scanLine(points[2].width, points[2].height, points[1].width, points[1].height, -1, 0));
        size1 = size1 / 2 * 2 + 2;

        size.width = size1;
        size.height = size1;
        return 0;
    }

    /**
     * Clears all 2592 output bytes, maps each interior module through a homography built from the
     * four corners and a grid of size minus one, and sets that module's bit at the position
     * cellMap gives, MSB first, so cellMap[index] = 13 sets 0x04 in byte 1. Returns -1 when the
     * homography or a point mapping fails.
     */
    private int sampleBits(final byte[] output, final Dimension[] points, final Dimension size) {
        final int[][] transform = new int[3][3];
        final Dimension cell = new Dimension();
        final Dimension source = new Dimension();

        int index = 0;

        for (int i = 0; i < 2592; i++) {
            output[i] = 0;
        }

        cell.width = size.width - 1;
        cell.height = size.height - 1;

        if (ImageScanner.computeHomography(points, cell, transform) == 0) {
            // Placement depends only on the interior size, so it is rebuilt only when that
            // changes.
            if (sampleCount != size.width || lineCount != size.height) {
                tableB.buildPlacement(cellMap, size.width - 2, size.height - 2);
                sampleCount = size.width;
                lineCount = size.height;
            }

            // Border modules 0 and size-1 are skipped, and index advances row by row over the
            // interior.
            for (cell.height = 1; cell.height < size.height - 1; ++cell.height) {
                for (cell.width = 1; cell.width < size.width - 1; ++cell.width) {
                    if (scanner.mapPoint(cell, transform, source) != 0) {
                        return -1;
                    }

                    if ((flags[source.width + width * source.height] & mask) != 0) {
                        output[cellMap[index] / 8] |= (1 << 7 - cellMap[index] % 8);
                    }

                    index++;
                }
            }

            return 0;
        } else {
            return -1;
        }
    }
}
