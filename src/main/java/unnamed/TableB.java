/*
 * Two independent parts of Data Matrix (ECC 200) reading. buildPlacement fills a row-major map
 * giving codeword * 8 + bit for each module of the mapping region, walking the diagonal placement
 * with its four corner cases and edge wrapping. decodeData turns corrected data codewords into
 * bytes, switching among ASCII, C40, Text, X12, EDIFACT and Base 256 segments. decodeTriple keeps
 * C40/Text shifts in shiftState and shiftUpper from one value to the next.
 */
package unnamed;

public final class TableB {
    /* module offsets of the four corner cases, from the last row or column when negative */
    private static final byte[][] corners = {
        {-1, 0, -1, 1, -1, 2, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1},
        {-3, 0, -2, 0, -1, 0, 0, -4, 0, -3, 0, -2, 0, -1, 1, -1},
        {-3, 0, -2, 0, -1, 0, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1},
        {-1, 0, -1, -1, 0, -3, 0, -2, 0, -1, 1, -3, 1, -2, 1, -1}
    };

    /* the standard shape, relative to its last module */
    private static final byte[] shape = {-2, -2, -2, -1, -1, -2, -1, -1, -1, 0, 0, -2, 0, -1, 0, 0};

    /**
     * Set by buildPlacement and read by placeCorner and placeShape, so those two only work during
     * a build.
     */
    private short[] map;
    private int rows;
    private int columns;
    /**
     * 0 means no shift pending, 1 to 3 the shift set chosen by the previous value; shiftUpper adds
     * 128 to the next character.
     */
    private int shiftState;
    private boolean shiftUpper;

    /**
     * Columns come before rows in the arguments; map needs rows * columns entries. -1 marks a free
     * module so the diagonal walk skips modules a corner already took.
     */
    public final void buildPlacement(short[] map, int columns, int rows) {
        this.map = map;
        this.rows = rows;
        this.columns = columns;
        int codeword = 0;
        int row = 4;
        int column = 0;

        for (int i = 0; i < rows * columns; i++) {
            map[i] = -1;
        }
        // Each round checks the corner cases, walks up-right two rows and columns at a time, steps
        // over and walks down-left; it ends once row and column are both past the region.
        do {
            if (row == rows && column == 0) {
                placeCorner(codeword++, corners[0]);
            }
            if (row == rows - 2 && column == 0 && columns % 4 != 0) {
                placeCorner(codeword++, corners[1]);
            }
            // Cannot fire together with corner 1: columns % 8 == 4 implies columns % 4 == 0.
            if (row == rows - 2 && column == 0 && columns % 8 == 4) {
                placeCorner(codeword++, corners[2]);
            }
            if (row == rows + 4 && column == 2 && columns % 8 == 0) {
                placeCorner(codeword++, corners[3]);
            }
            do {
                // Walk positions may lie outside the region; only in-range free modules get a
                // codeword.
                if (row < rows && column >= 0 && map[row * columns + column] == -1) {
                    placeShape(row, column, codeword++);
                }
                row -= 2;
                column += 2;
            } while (row >= 0 && column < columns);
            row += 1;
            column += 3;
            do {
                if (row >= 0 && column < columns && map[row * columns + column] == -1) {
                    placeShape(row, column, codeword++);
                }
                row += 2;
                column -= 2;
            } while (row < rows && column >= 0);
            row += 3;
            column += 1;
        } while (row < rows || column < columns);

        /* the fixed pattern modules carry no codeword bit */
        for (int i = 0; i < rows * columns; i++) {
            if (map[i] == -1) {
                // codeword is now the count placed, so with 3 codewords this writes 24, one past
                // the last real bit index 23.
                map[i] = (short) (codeword * 8);
            }
        }
    }

    private void placeCorner(int codeword, byte[] offsets) {
        for (int bit = 0; bit < 8; bit++) {
            final int row = offsets[bit * 2];
            final int column = offsets[bit * 2 + 1];
            // Negative offsets count from the far edge: (-1, 0) is row rows - 1, column 0.
            map[(row < 0 ? rows + row : row) * columns + (column < 0 ? columns + column : column)] = (short) (codeword * 8 + bit);
        }
    }

    private void placeShape(int row, int column, int codeword) {
        for (int bit = 0; bit < 8; bit++) {
            // Bit 0 lands at (row - 2, column - 2), bit 7 at (row, column).
            int r = row + shape[bit * 2];
            int c = column + shape[bit * 2 + 1];
            // Modules above the top wrap to the bottom with a column shift: for rows = 10, 4 - (14
            // % 8) = -2 moves c two left. Left-edge wrapping works the same way.
            if (r < 0) {
                r += rows;
                c += 4 - (rows + 4) % 8;
            }
            if (c < 0) {
                c += columns;
                r += 4 - (columns + 4) % 8;
            }
            map[r * columns + c] = (short) (codeword * 8 + bit);
        }
    }

    /* decodes the data codewords; 0 on success */
    public final int decodeData(byte[] bits, int dataCodewords, byte[] out, int[] length, int[] mode) {
        int position = 0;
        int count = 0;
        boolean upperShift = false;
        // length[0] and mode[0] are out values; mode ends as the last scheme decoded: 1 ASCII, 2
        // C40, 3 Text, 4 X12, 5 EDIFACT, 6 Base 256.
        mode[0] = 1;

        while (position < dataCodewords) {
            final int value = bits[position++] & 0xFF;
            // 129 is the pad codeword; what follows is not read.
            if (value == 129) {
                break;
            } else if (value <= 128) {
                if (count == out.length) {
                    return 1;
                }
                // Value - 1, plus 128 after an upper shift (235): 235 then 66 gives 193.
                out[count++] = (byte) (value - 1 + (upperShift ? 128 : 0));
                upperShift = false;
                mode[0] = 1;
            } else if (value <= 229) {
                if (count + 2 > out.length) {
                    return 1;
                }
                // 130 to 229 are digit pairs: 142 gives 12, written as '1' then '2'.
                out[count++] = (byte) ('0' + (value - 130) / 10);
                out[count++] = (byte) ('0' + (value - 130) % 10);
                mode[0] = 1;
            } else if (value == 235) {
                upperShift = true;
            } else if (value == 230 || value == 239 || value == 238) {
                final int scheme = value == 230 ? 2 : value == 239 ? 3 : 4;
                // The segment ends at the unlatch codeword 254, consumed below, or when fewer than
                // two codewords remain.
                while (position + 1 < dataCodewords && (bits[position] & 0xFF) != 254) {
                    // Two codewords hold three base-40 values as c1 * 256 + c2 - 1: 91 and 11 give
                    // 23306, split into 14, 22, 26, which C40 reads as 'A', 'I', 'M'.
                    int packed = ((bits[position] & 0xFF) << 8) + (bits[position + 1] & 0xFF) - 1;
                    position += 2;
                    final int[] values = {packed / 1600, packed / 40 % 40, packed % 40};
                    for (int i = 0; i < 3; i++) {
                        if ((count = decodeTriple(values[i], scheme, out, count)) < 0) {
                            return 1;
                        }
                    }
                    mode[0] = scheme;
                }
                if (position < dataCodewords && (bits[position] & 0xFF) == 254) {
                    position++;
                }
                shiftState = 0;
                shiftUpper = false;
            } else if (value == 240) {
                int word = 0;
                while (position < dataCodewords) {
                    int packed = 0;
                    int available = 0;
                    for (int i = 0; i < 3 && position + i < dataCodewords; i++) {
                        packed |= (bits[position + i] & 0xFF) << (16 - 8 * i);
                        available += 8;
                    }
                    for (word = 0; word < 4 && word * 6 + 6 <= available; word++) {
                        final int edifact = packed >> (18 - 6 * word) & 0x3F;
                        // 31 unlatches back to ASCII.
                        if (edifact == 31) {
                            break;
                        }
                        if (count == out.length) {
                            return 1;
                        }
                        // Values with bit 0x20 set stand for themselves (32 to 63), the others get
                        // 0x40: 1 gives 'A'.
                        out[count++] = (byte) ((edifact & 0x20) != 0 ? edifact : edifact | 0x40);
                    }
                    mode[0] = 5;
                    if (word < 4) {
                        // Skips the bytes holding the values read plus the unlatch, rounded up: an
                        // unlatch as first value uses 6 bits, 13 / 8 = 1 byte; as third, 18 bits,
                        // 25 / 8 = 3.
                        position += (word * 6 + 13) / 8;
                        break;
                    }
                    position += 3;
                }
            } else if (value == 231) {
                // Length 0 means to the end of the data, up to 249 is itself, above that a second
                // byte adds: 250 then 10 give 250 + 10 = 260.
                int field = unrandomise(bits, position++);
                if (field > 249) {
                    field = 250 * (field - 249) + unrandomise(bits, position++);
                } else if (field == 0) {
                    field = dataCodewords - position;
                }
                if (position + field > dataCodewords || count + field > out.length) {
                    return 1;
                }
                for (int i = 0; i < field; i++) {
                    out[count++] = (byte) unrandomise(bits, position++);
                }
                mode[0] = 6;
            } else {
                // Any other codeword, such as 232 to 234, 236, 237 or 241, fails the decode.
                return 1;
            }
        }
        length[0] = count;
        return 0;
    }

    private static int unrandomise(byte[] bits, int position) {
        // Removes the randomisation keyed by the 1-based position: at index 0, 149 % 255 + 1 = 150
        // is subtracted, wrapping below zero by 256.
        final int value = (bits[position] & 0xFF) - (149 * (position + 1) % 255 + 1);
        return value < 0 ? value + 256 : value;
    }

    /* one C40 (2), Text (3) or X12 (4) value; the new count, or -1 */
    private int decodeTriple(int value, int scheme, byte[] out, int count) {
        int character = -1;
        if (scheme == 4) {
            // X12 has no shifts: 0 carriage return, 1 '*', 2 '>', 3 space, 4 to 13 digits, 14
            // upward capitals.
            character = value == 0 ? 13 : value == 1 ? '*' : value == 2 ? '>' : value == 3 ? ' '
                    : value < 14 ? '0' + value - 4 : 'A' + value - 14;
        } else if (shiftState == 0) {
            // 0 to 2 only choose the set for the next value, which may come from the next codeword
            // pair since shiftState is a field.
            if (value < 3) {
                shiftState = value + 1;
                return count;
            }
            character = value == 3 ? ' ' : value < 14 ? '0' + value - 4 : (scheme == 2 ? 'A' : 'a') + value - 14;
        } else if (shiftState == 1) {
            character = value < 32 ? value : -1;
        } else if (shiftState == 2) {
            if (value == 30) {
                shiftUpper = true;
                shiftState = 0;
                return count;
            }
            // 0 to 14 are '!' to '/', 15 to 21 ':' to '@', 22 to 26 '[' to '_'; others except 30
            // give -1.
            character = value < 15 ? '!' + value : value < 22 ? ':' + value - 15 : value < 27 ? '[' + value - 22 : -1;
        } else if (value > 31) {
            character = -1;
        } else if (scheme == 2) {
            character = value + 96;
        } else {
            // Text shift 3: 0 is '`', 1 to 26 capitals, 27 to 31 from '{'.
            character = value == 0 ? '`' : value < 27 ? 'A' + value - 1 : '{' + value - 27;
        }
        shiftState = 0;
        // A pair's first value can reach 40 (65534 / 1600), which value > 39 rejects.
        if (character < 0 || value > 39 || count == out.length) {
            return -1;
        }
        out[count++] = (byte) (character + (shiftUpper ? 128 : 0));
        shiftUpper = false;
        return count;
    }
}
