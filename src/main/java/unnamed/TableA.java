/*
 * Reed-Solomon error correction over GF(256), with exp and log tables filled once in the static
 * block and used for every field product and quotient. correct evaluates syndromes, finds the
 * error locator by Berlekamp-Massey, builds the error evaluator from both, then finds error
 * positions by Chien search and their values by Forney, XOR-ing each fix into the array in place.
 * No code here reads symbolSizes.
 */
package unnamed;

public final class TableA {
    /* data region rows, data region columns, data codewords of the square single-region symbols */
    public static final int[][] symbolSizes = {
        {8, 8, 3}, {10, 10, 5}, {12, 12, 8}, {14, 14, 12}, {16, 16, 18},
        {18, 18, 22}, {20, 20, 30}, {22, 22, 36}, {24, 24, 44}
    };

    /**
     * Twice the field's period of 255, so a sum of two logs (at most 254 + 254 = 508) indexes it
     * without a modulo.
     */
    private static final int[] exp = new int[512];
    private static final int[] log = new int[256];

    static {
        // Doubling and, past 255, XOR with 0x12D reduces modulo the field polynomial: exp[7] = 128
        // doubles to 256, which becomes 45 as exp[8].
        int value = 1;
        for (int i = 0; i < 255; i++) {
            exp[i] = value;
            log[value] = i;
            value <<= 1;
            if (value > 255) {
                value ^= 0x12D;
            }
        }
        for (int i = 255; i < 512; i++) {
            exp[i] = exp[i - 255];
        }
    }

    private static int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return exp[log[a] + log[b]];
    }

    /**
     * Adding 255 keeps the index positive: divide(2, 4) reads exp[1 + 255 - 2] = exp[254], and 4
     * times that is exp[256] = exp[1] = 2.
     */
    private static int divide(int a, int b) {
        if (a == 0) {
            return 0;
        }
        return exp[log[a] + 255 - log[b]];
    }

    /* Reed-Solomon correction in place; 0 when the data codewords are right */
    public final int correct(byte[] bits, int totalCodewords, int dataCodewords) {
        final int checkCount = totalCodewords - dataCodewords;
        final int[] syndromes = new int[checkCount];
        boolean clean = true;

        for (int j = 0; j < checkCount; j++) {
            int sum = 0;
            for (int i = 0; i < totalCodewords; i++) {
                // Horner evaluation of the bytes as a polynomial at exp[j + 1], byte 0 holding the
                // highest power; all syndromes zero means no error.
                sum = multiply(sum, exp[j + 1]) ^ (bits[i] & 0xFF);
            }
            syndromes[j] = sum;
            clean &= sum == 0;
        }
        if (clean) {
            return 0;
        }

        /* error locator by Berlekamp-Massey */
        final int[] locator = new int[checkCount + 1];
        final int[] previous = new int[checkCount + 1];
        final int[] saved = new int[checkCount + 1];
        int errors = 0;
        int shift = 1;
        int lastDiscrepancy = 1;
        locator[0] = 1;
        previous[0] = 1;

        // locator is the current connection polynomial of degree errors, previous the one before
        // its last length change, shift the steps since then, lastDiscrepancy the discrepancy at
        // that change.
        for (int n = 0; n < checkCount; n++) {
            int discrepancy = syndromes[n];
            for (int i = 1; i <= errors; i++) {
                discrepancy ^= multiply(locator[i], syndromes[n - i]);
            }
            if (discrepancy == 0) {
                shift++;
                continue;
            }
            final int scale = divide(discrepancy, lastDiscrepancy);
            System.arraycopy(locator, 0, saved, 0, locator.length);
            for (int i = 0; i + shift <= checkCount; i++) {
                locator[i + shift] ^= multiply(scale, previous[i]);
            }
            if (2 * errors <= n) {
                errors = n + 1 - errors;
                System.arraycopy(saved, 0, previous, 0, saved.length);
                lastDiscrepancy = discrepancy;
                shift = 1;
            } else {
                shift++;
            }
        }
        // More than checkCount / 2 errors cannot be located, so 1 is returned with bits untouched.
        if (2 * errors > checkCount) {
            return 1;
        }

        /* error evaluator: syndromes times locator, modulo x^checkCount */
        final int[] evaluator = new int[checkCount];
        for (int i = 0; i < checkCount; i++) {
            for (int j = 0; j <= i && j <= errors; j++) {
                evaluator[i] ^= multiply(locator[j], syndromes[i - j]);
            }
        }

        /* roots of the locator by Chien search, magnitudes by Forney */
        int found = 0;
        for (int i = 0; i < totalCodewords; i++) {
            // Byte i stands for power totalCodewords - 1 - i and this is its inverse, so the last
            // byte gets exp[255] = 1; totalCodewords must be at most 255 to keep the powers
            // distinct.
            final int inverse = exp[255 - (totalCodewords - 1 - i)];
            int value = 0;
            for (int k = errors; k >= 0; k--) {
                value = multiply(value, inverse) ^ locator[k];
            }
            if (value != 0) {
                continue;
            }
            int numerator = 0;
            for (int k = checkCount - 1; k >= 0; k--) {
                numerator = multiply(numerator, inverse) ^ evaluator[k];
            }
            int denominator = 0;
            for (int k = 1; k <= errors; k += 2) {
                // In characteristic 2 the formal derivative keeps only odd terms, coefficient k at
                // power k - 1; the log table works since inverse is never 0.
                denominator ^= multiply(locator[k], exp[log[inverse] * (k - 1) % 255]);
            }
            if (denominator == 0) {
                return 1;
            }
            bits[i] ^= (byte) divide(numerator, denominator);
            found++;
        }
        // Fewer roots than the locator's degree means an uncorrectable pattern; bytes already
        // fixed in this loop stay changed when 1 is returned.
        return found == errors ? 0 : 1;
    }
}
