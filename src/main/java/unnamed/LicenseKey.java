/*
 * Converts 16-byte license keys to and from short text in two forms. Type 1 text holds base-36
 * groups of hex digits, where '.' plus one base-36 digit stands for a run of zeros. Type 2 text
 * holds four base-36 characters, an optional decimal number and a version digit indexing factors,
 * optionally followed by 9. encodeLicense produces the text and splitLicenseParts cuts it into a
 * value and a moniker; buildLicenseString joins them and calls decodeLicense to rebuild the bytes.
 * getLicenseType and hasFlag read the marker bits that decodeLicense sets.
 */
package unnamed;

import java.math.BigInteger;

public final class LicenseKey {
    /**
     * Bit shift applied to the type-2 decimal part, indexed by the version digit; entry 0 is zero.
     */
    public static final int[] factors = new int[7];

    static {
        factors[1] = 23;
        factors[2] = 43;
        factors[3] = 41;
        factors[4] = 19;
        factors[5] = 85;
        factors[6] = 35;
    }

    public static final byte[] buildLicenseString(String licenseValue, String licenseMoniker) {
        int keyType = 1;
        // A four-character value means type 2 and anything else type 1, which matches how
        // splitLicenseParts cuts each type.
        if (licenseValue.length() == 4) {
            keyType = 2;
        }

        if (licenseMoniker.length() == 0) {
            licenseMoniker = "";
        }

        String input = licenseValue + licenseMoniker;
        return decodeLicense(input, keyType);
    }

    private static byte[] decodeLicense(String keyText, int type) {
        BigInteger intValue = null;
        if (keyText == null || keyText.equals("0")) {
            return null;
        }

        boolean isTenant = false;
        switch (type) {
            case 0:
                if (keyText.length() != 32) {
                    return null;
                }
                intValue = new BigInteger(keyText, 16);
                break;
            case 1: {
                // Type 1 text has at most 25 characters; for example, 8.3b gives hex 8, then three
                // zeros, then b, padded on the right to 32 digits: 0x8000b followed by 27 zeros.
                if (keyText.length() > 25) {
                    return null;
                }
                int start = 0;
                int consecutiveDots = 0;
                int dotIndex = 0;
                StringBuffer sb = new StringBuffer();
                do {
                    if ((dotIndex = keyText.indexOf('.', start)) == -1) {
                        if (start != keyText.length()) {
                            BigInteger l = new BigInteger(keyText.substring(start), 36);
                            sb.append(l.toString(16));
                        }

                        while (sb.length() < 32) {
                            sb.append('0');
                        }

                        intValue = new BigInteger(sb.toString(), 16);
                        // Together with the first-byte check below, only keys starting with 0x80
                        // or 0x81 survive.
                        if (intValue.compareTo(new BigInteger("8FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16)) > 0) {
                            return null;
                        }
                        break;
                    }

                    BigInteger i = new BigInteger(keyText.substring(start, dotIndex), 36);
                    sb.append(i.toString(16));

                    // The single character after a dot, read in base 36, is the number of zero hex
                    // digits to insert.
                    consecutiveDots = Integer.parseInt(keyText.substring(dotIndex + 1, dotIndex + 2), 36);
                    for (int k = 0; k < consecutiveDots; k++) {
                        sb.append('0');
                    }

                    start = dotIndex + 2;
                    dotIndex = 0;
                } while (true);
                break;
            }
            case 2: {
                if (keyText.length() < 5) {
                    return null;
                }

                BigInteger licenseIOffset = new BigInteger("80000000000000000000000000000000", 16);
                int version = 0;
                StringBuffer sb = new StringBuffer(keyText);
                // A five-character key gets a middle part of 0, so ABCD5 becomes ABCD05.
                if (keyText.length() == 5) {
                    sb.insert(4, '0');
                    keyText = sb.toString();
                }

                if (keyText.length() > 4) {
                    version = Integer.parseInt(keyText.substring(keyText.length() - 1));
                }

                // A trailing 9 is a flag, not a version: it is dropped and the digit before it
                // becomes the version, so ABCD059 sets isTenant with version 5.
                if (version == 9) {
                    isTenant = true;
                    keyText = keyText.substring(0, keyText.length() - 1);

                    version = Integer.parseInt(keyText.substring(keyText.length() - 1));
                }

                if (version >= factors.length) {
                    return null;
                }

                // The parts do not overlap: the version digit sits at bits 118-121, the offset at
                // bit 127 and 0xF at bits 109-112. Four base-36 characters (below 2^21) go at bits
                // 88-108, and the middle number, shifted by factors[version], stays below bit 88.
                BigInteger d1 = new BigInteger(keyText.substring(keyText.length() - 1), 16);
                d1 = d1.shiftLeft(118);
                d1 = licenseIOffset.add(d1);

                BigInteger d2 = new BigInteger("F", 16);
                d2 = d2.shiftLeft(109);
                d1 = d1.add(d2);

                BigInteger d3 = new BigInteger(keyText.substring(0, 4), 36);
                d3 = d3.shiftLeft(88);
                BigInteger uRet = d1.add(d3);
                d1 = new BigInteger("0", 10);

                if (keyText.length() > 5) {
                    d1 = new BigInteger(keyText.substring(4, keyText.length() - 1));
                }

                d3 = new BigInteger("1", 16);
                d3 = d3.shiftLeft(88 - factors[version]);

                // The middle number must fit in the 88 - factors[version] bits left, for example
                // below 8 for version 5, whose shift is 85.
                if (d1.compareTo(d3) != -1) {
                    return null;
                }

                uRet = uRet.add(d1.shiftLeft(factors[version]));
                intValue = uRet;
                break;
            }
            default:
                return null;
        }

        if (intValue == null) {
            return null;
        }

        // toByteArray prepends a sign byte when bit 127 is set, so only the last 16 bytes are
        // kept.
        byte[] keyBytes = intValue.toByteArray();
        if (keyBytes.length > 16) {
            byte[] retval = new byte[16];
            System.arraycopy(keyBytes, keyBytes.length - 16, retval, 0, 16);
            keyBytes = retval;
        }

        // Clearing 0x20 of byte 2 is what hasFlag later reads as the 9 flag.
        if (isTenant) {
            keyBytes[2] = (byte) (keyBytes[2] & 0xdf);
        }

        if (type == 2) {
            // Bit 0 of byte 1 plus 0xC0 of byte 2 is the pattern getLicenseType reports as type 2.
            keyBytes[1] = (byte) (keyBytes[1] | 0x01);
            keyBytes[2] = (byte) (keyBytes[2] | 0xc0);
        }

        // Byte 0 must have its top bit set and bits 1 to 6 clear, so it is 0x80 or 0x81.
        if (((keyBytes[0] & 0x80) != 128) || ((keyBytes[0] & 0x7e) != 0)) {
            return null;
        }
        return keyBytes;
    }

    public static final int splitLicenseParts(byte[] licenseBytes, StringBuffer licenseValue, StringBuffer licenseMoniker) {
        StringBuffer licenseKey = new StringBuffer();
        int keyType = encodeLicense(licenseBytes, licenseKey);

        switch (keyType) {
            case 2:
                // The first '-' is removed, so abcd-5 becomes value abcd and moniker 5; in both
                // types leading zeros are stripped from the moniker.
                String keyText = licenseKey.toString();
                int start = 0;
                int i = keyText.indexOf('-');
                if (i != -1) {
                    licenseKey.deleteCharAt(i);
                }

                licenseValue.append(licenseKey.toString().substring(0, 4));
                licenseMoniker.append(licenseKey.toString().substring(4));
                while (licenseMoniker.length() > 0 && licenseMoniker.charAt(0) == '0') {
                    licenseMoniker.deleteCharAt(0);
                }
                break;
            case 1:
                // The text is cut near the middle, and the cut moves left while it would fall at
                // 4, which buildLicenseString would read as type 2, or next to a '.'.
                int d = licenseKey.length() / 2;
                while (d == 4 || (d > 0 && licenseKey.length() > d &&
                        (licenseKey.charAt(d - 1) == '.' ||
                        licenseKey.charAt(d) == '.'))) {
                    d--;
                }
                licenseValue.append(licenseKey.toString().substring(0, d));
                licenseMoniker.append(licenseKey.toString().substring(d));
                while (licenseMoniker.length() > 0 && licenseMoniker.charAt(0) == '0') {
                    licenseMoniker.deleteCharAt(0);
                }
                break;
            default:
                return -1;
        }
        return keyType;
    }

    public static final int getLicenseType(byte[] licenseKey) {
        int i = 0;
        // A longer array, such as one with a sign byte in front, is read by its last 16 bytes.
        if (licenseKey.length > 16) {
            i = licenseKey.length - 16;
        }
        if (((licenseKey[1 + i] & 0x01) == 1) && ((licenseKey[2 + i] & 0xc0) == 192)) {
            return 2;
        }
        return 1;
    }

    private static final char hexDigit(int n) {
        char c;
        if ((n < 0) || (n > 9)) {
            c = (char) (97 + (n - 10));
        } else {
            c = (char) (48 + n);
        }
        return c;
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Two lowercase hex digits per byte, high nibble first, so 16 bytes give 32 digits.
            buffer.append(hexDigit(0xF & (bytes[i] >>> 4)));
            buffer.append(hexDigit(bytes[i] & 0xF));
        }
        return buffer.toString();
    }

    public static final boolean hasFlag(byte[] licenseKey) {
        int i = 0;
        if (licenseKey.length > 16) {
            i = licenseKey.length - 16;
        }

        // Returns true only for a type-2 key whose 0x20 bit of byte 2 is clear, the bit
        // decodeLicense clears when the key ended in 9.
        return (((licenseKey[1 + i] & 0x01) == 1) &&
                ((licenseKey[2 + i] & 0xc0) == 192) &&
                ((licenseKey[2 + i] & 0x20) == 0));
    }

    public static final int encodeLicense(byte[] licenseKey, StringBuffer sb) {
        byte[] keyBytes;
        BigInteger intValue = new BigInteger(licenseKey);
        keyBytes = intValue.toByteArray();
        int type = getLicenseType(keyBytes);
        switch (type) {
            case 1:
                String keyValue = toHex(keyBytes);
                String monikerValue = "";
                int tempZero = 0;
                // Runs of one or two zeros stay inside the current group. At the third zero the
                // group is emitted in base 36, and the run is written as '.' plus its length when
                // a nonzero digit follows, so trailing zeros write nothing; 0x8000b plus 27 zeros
                // gives 8.3b.
                for (int n = 0; n < keyValue.length(); n++) {
                    if (keyValue.charAt(n) == '0') {
                        tempZero++;
                        if (monikerValue.length() > 0 && tempZero > 2) {
                            BigInteger intValue2 = new BigInteger(monikerValue, 16);
                            sb.append(intValue2.toString(36));
                            monikerValue = "";
                        }
                    } else {
                        switch (tempZero) {
                            case 0:
                                break;
                            case 2:
                                monikerValue = monikerValue + "0";
                                // intentional fall-through
                            case 1:
                                monikerValue = monikerValue + "0";
                                break;
                            default:
                                sb.append("." + new BigInteger(tempZero + "").toString(36));
                                break;
                        }
                        tempZero = 0;
                        monikerValue = monikerValue + keyValue.charAt(n);
                    }
                }
                if (monikerValue.length() > 0) {
                    BigInteger intValue1 = new BigInteger(monikerValue, 16);
                    sb.append(intValue1.toString(36));
                }
                break;
            case 2:
                // A leading zero byte makes the value positive, and bits 88-108 give the four
                // base-36 characters.
                byte[] newIntBytes = new byte[keyBytes.length + 1];
                System.arraycopy(keyBytes, 0, newIntBytes, 1, keyBytes.length);
                BigInteger intValue1 = (new BigInteger(newIntBytes)).shiftRight(88);
                sb.append(intValue1.mod(new BigInteger("2", 10).pow(21)).toString(36));
                BigInteger intValue2 = new BigInteger(newIntBytes);

                // Because of the extra byte, indexes 1 and 2 read key bytes 0 and 1, so the factor
                // is bits 118-120, where decodeLicense placed the version digit.
                int factor = (newIntBytes[1] & 0x01) << 2 | (newIntBytes[2] & 0xC0) >> 6;
		BigInteger intValue3 = intValue2.mod(new BigInteger("2", 10).pow(88));
                // The low 88 bits shifted right by factors[factor] give the middle number, which
                // is written in decimal after '-' when nonzero.
                intValue3 = intValue3.shiftRight(factors[factor]);
                intValue3 = new BigInteger(intValue3.toByteArray());
                if (intValue3.signum() != 0) {
                    sb.append('-');
                    sb.append(intValue3.toString(10));
                }
                // A zero middle part with a nonzero version still writes '-', then the version
                // digit, then 9 when hasFlag holds.
                if ((factor != 0) && (intValue3.signum() == 0)) {
                    sb.append('-');
                }
                sb.append(factor);
                if (hasFlag(newIntBytes)) {
                    sb.append(9);
                }
                break;
        }
        return type;
    }
}
