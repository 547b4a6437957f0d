/*
 * Checks LicenseKey's round trip between a typed code, given as a value part and a moniker part,
 * and the 16-byte tag ID: buildLicenseString makes the ID, while getLicenseType, hasFlag,
 * splitLicenseParts and encodeLicense read it back. Codes that cannot be encoded make
 * buildLicenseString return null instead of an ID.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseKeyTest {
    private static void assertParts(byte[] tagId, int type, String value, String moniker) {
        StringBuffer valuePart = new StringBuffer();
        StringBuffer monikerPart = new StringBuffer();
        // The type is what splitLicenseParts returns; the two buffers receive the value and
        // moniker parts.
        assertEquals(type, LicenseKey.splitLicenseParts(tagId, valuePart, monikerPart));
        assertEquals(value, valuePart.toString());
        assertEquals(moniker, monikerPart.toString());
    }

    @Test
    public void aCodeAndNumberMakeATagIdAndComeBackFromIt() {
        byte[] tagId = LicenseKey.buildLicenseString("ABCD", "12");
        assertArrayEquals(new byte[] {-128, -127, -25, 87, -19, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0}, tagId);
        assertEquals(2, LicenseKey.getLicenseType(tagId));
        assertFalse(LicenseKey.hasFlag(tagId));
        // The value comes back in lower case although it was given as ABCD.
        assertParts(tagId, 2, "abcd", "12");

        // a trailing 9 marks the secure form of the code
        byte[] secure = LicenseKey.buildLicenseString("ABCD", "129");
        assertTrue(LicenseKey.hasFlag(secure));
        assertParts(secure, 2, "abcd", "129");
    }

    @Test
    public void aFreeFormCodeMakesATagIdAndComesBackFromIt() {
        byte[] tagId = {-128, 64, 85, 102, 119, 17, 0, 0, 0, 33, 67, 101, 7, 0, 0, 0};
        StringBuffer code = new StringBuffer();
        assertEquals(1, LicenseKey.encodeLicense(tagId, code));
        // encodeLicense writes the two parts one after the other with no separator: 1dzguf2wb,
        // then 5.69899mv.
        assertEquals("1dzguf2wb5.69899mv", code.toString());
        assertParts(tagId, 1, "1dzguf2wb", "5.69899mv");
        // Upper-case input builds the same ID, so letter case is not kept in the ID.
        assertArrayEquals(tagId, LicenseKey.buildLicenseString("1DZGUF2WB", "5.69899MV"));
    }

    @Test
    public void impossibleCodesAreRefused() {
        // A two-letter value is refused even with an empty moniker.
        assertNull(LicenseKey.buildLicenseString("AB", ""));
        // versions run from 0 to 6
        assertNull(LicenseKey.buildLicenseString("ABCD", "17"));
        // the number must fit beside the version's zero bits
        assertNull(LicenseKey.buildLicenseString("ABCD", "999999999999999999999999999992"));
        // free forms: at most 25 characters, at most 8FFF...F
        assertNull(LicenseKey.buildLicenseString("ZZZZZZZZZZZZZZZZZZZZZZZZZZ", ""));
        // Twenty characters are within the length limit, but this value is above the largest
        // allowed.
        assertNull(LicenseKey.buildLicenseString("ZZZZZZZZZZZZZZZZZZZZ", ""));
    }
}
