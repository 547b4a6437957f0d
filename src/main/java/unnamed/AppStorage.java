/*
 * Static helpers for a MIDlet: record-store reads, writes and deletes, whole-stream loading of JAR
 * resources and HTTP bodies, a string table parsed from a resource into a shared Hashtable, a
 * per-device id, and a CRC-32 checksum. loadStringTable must run before crc32, because it is the
 * only code that fills crcTable. getString answers the key "app_id" with getDeviceId and every
 * other key from the table. getDeviceId caches its result in a static field and keeps a copy in
 * the "settings" record store. The URL table is kept ROT13-encoded and decoded one entry at a time
 * by rot13.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class AppStorage {
    /**
     * Cached id, null until the first getDeviceId call; later calls return it without opening the
     * record store.
     */
    private static String deviceId;
    /**
     * fetchHttp strips this many characters from the front of every URL and redirect target, so it
     * assumes each one starts with this scheme.
     */
    private static String httpPrefix = "http://";
    /**
     * Each entry is kept ROT13-encoded after its scheme; getDecodedUrl returns the decoded form.
     */
    private static final String[] encodedUrls = { "http://mrgnflfgrz.pbaaivfvba.qr/pnyy.nfck", "http://pf.orrgntt.pbz/i/", "http://pf.orrgntt.pbz/e/", "http://jvagrfg.mrgnqri.pu/e/" };
    /**
     * Holds 256 entries once loadStringTable has run; before that it is null and crc32 fails with
     * a NullPointerException on any non-null input.
     */
    private static int[] crcTable;
    /**
     * Key/value pairs from loadStringTable; loading a second table adds to this map and replaces
     * values for repeated keys.
     */
    private static final Hashtable resourceMap;

    static {
        resourceMap = new Hashtable();
    }

    private static final String getDeviceId() {
        if (AppStorage.deviceId != null) {
            return AppStorage.deviceId;
        }
        final byte[] stored;
        // readRecord gives null for an empty store, a missing record 2 or any store error, and
        // each of these cases builds a new id.
        if ((stored = readRecord("settings", 2)) == null) {
            String platform = System.getProperty("microedition.platform");
            // The generic platform name is replaced by the device model property when one is
            // present.
            if (platform.equals("j2me")) {
                final String model;
                if ((model = System.getProperty("device.model")) != null) {
                    platform = model;
                }
            }
            final int slash;
            // Text from the first slash on is dropped, e.g. "Phone/1.0" becomes "Phone".
            if ((slash = platform.indexOf('/')) != -1) {
                platform = platform.substring(0, slash);
            }
            // The first of these system properties that is non-null supplies the id; later ones
            // are not read.
            AppStorage.deviceId = System.getProperty("com.sonyericsson.imei");
            if (AppStorage.deviceId == null) {
                AppStorage.deviceId = System.getProperty("com.nokia.mid.imei");
            }
            if (AppStorage.deviceId == null) {
                AppStorage.deviceId = System.getProperty("phone.imei");
            }
            if (AppStorage.deviceId == null) {
                AppStorage.deviceId = System.getProperty("com.nokia.IMEI");
            }
            if (AppStorage.deviceId == null) {
                AppStorage.deviceId = System.getProperty("IMEI");
            }
            if (AppStorage.deviceId != null) {
                final int space;
                // Only the text after the first space is kept, e.g. "ID 123" becomes "123".
                if ((space = AppStorage.deviceId.indexOf(' ')) != -1) {
                    AppStorage.deviceId = AppStorage.deviceId.substring(space + 1);
                }
            }
            else {
                // With no property set, the id is the last 12 characters of the platform name, a
                // dash and the current milliseconds, e.g. "ABCDEFGHIJKLMN" gives "CDEFGHIJKLMN-"
                // followed by the time.
                String suffix = platform;
                if (platform.length() > 12) {
                    suffix = platform.substring(platform.length() - 12);
                }
                AppStorage.deviceId = String.valueOf(suffix) + '-' + System.currentTimeMillis();
            }
            // the id is cut to 20 characters or padded with '*' up to 20
            boolean checkLength = true;
            String candidate = null;
            if (AppStorage.deviceId.length() > 20) {
                candidate = AppStorage.deviceId.substring(0, 20);
                checkLength = false;
            }
            // Each pass either checks the length or applies one change, so an 18-character id
            // gains '*' twice and leaves at exactly 20, and a 25-character id is cut once and then
            // passes the check.
            while (true) {
                if (checkLength) {
                    if (AppStorage.deviceId.length() >= 20) {
                        break;
                    }
                    candidate = String.valueOf(AppStorage.deviceId) + "*";
                    checkLength = false;
                }
                else {
                    AppStorage.deviceId = candidate;
                    checkLength = true;
                }
            }
            // A failed write is ignored; the id still serves this run but is rebuilt, with a new
            // timestamp in the fallback case, once the static cache is gone.
            try {
                writeRecord("settings", -1, AppStorage.deviceId.getBytes());
            }
            catch (Exception ex) {}
        }
        else {
            // The stored bytes are read back with the platform default encoding, the same one
            // getBytes used when writing.
            AppStorage.deviceId = new String(stored);
        }
        return AppStorage.deviceId;
    }

    /**
     * An index outside the table returns null through the caught exception instead of throwing.
     */
    public static final String getDecodedUrl(final int index) {
        try {
            return rot13(AppStorage.encodedUrls[index]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static final int getUrlCount() {
        return AppStorage.encodedUrls.length;
    }

    /**
     * Runs one request at a time because it is synchronized. It follows 301 and 302 responses,
     * returns the body of a 200 response, and appends its Content-Type header to the caller's
     * buffer when one is given. Any other final status throws ConnectionNotFoundException with the
     * code as message.
     */
    public static final synchronized byte[] fetchHttp(final String url, final StringBuffer contentType) throws Exception {
        HttpConnection httpConnection = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        final StringBuffer work;
        (work = new StringBuffer(url)).delete(0, AppStorage.httpPrefix.length());
        final String stripped;
        String host = (stripped = work.toString()).substring(0, stripped.indexOf('/'));
        try {
            httpConnection = (HttpConnection)Connector.open(url);
            // follows redirects until a final response arrives
            while (httpConnection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP || httpConnection.getResponseCode() == HttpConnection.HTTP_MOVED_PERM) {
                work.setLength(0);
                String location;
                if ((location = httpConnection.getHeaderField("location")).startsWith(AppStorage.httpPrefix)) {
                    work.append(location);
                    work.delete(0, AppStorage.httpPrefix.length());
                    final String rest;
                    final int index;
                    if ((index = (rest = work.toString()).indexOf('/')) != -1) {
                        work.delete(rest.indexOf('/'), rest.length());
                    }
                    host = work.toString();
                }
                else {
                    work.append(AppStorage.httpPrefix);
                    work.append(host);
                    work.append(location);
                    location = work.toString();
                }
                // The old connection is closed before the next one is opened, with a short pause
                // between them.
                httpConnection.close();
                try {
                    Thread.yield();
                    Thread.sleep(50L);
                }
                catch (Exception ex) {}
                httpConnection = (HttpConnection)Connector.open(location);
            }
            final int responseCode;
            if ((responseCode = httpConnection.getResponseCode()) == HttpConnection.HTTP_OK) {
                if (contentType != null) {
                    contentType.append(httpConnection.getHeaderField("Content-Type"));
                }
                byteArrayOutputStream = new ByteArrayOutputStream(100);
                inputStream = httpConnection.openInputStream();
                // The body is copied one byte at a time until end of stream, so no Content-Length
                // header is needed.
                while (true) {
                    int read;
                    if ((read = inputStream.read()) == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(read);
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                // These closes happen before the return; the finally block closes the same objects
                // again and ignores any error.
                try {
                    byteArrayOutputStream.close();
                }
                catch (Exception ex) {}
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                }
                catch (Exception ex) {}
                return byteArray;
            }
            // Reached for any status other than 200 once redirects are done.
            throw new ConnectionNotFoundException(Integer.toString(responseCode));
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Opens the store, creating it if missing, and returns the bytes of one record. Null comes
     * back for an empty store and for any failure such as an unknown record id; the store is
     * closed on every path.
     */
    public static final byte[] readRecord(final String name, final int recordId) {
        RecordStore open = null;
        try {
            if ((open = RecordStore.openRecordStore(name, true)).getNumRecords() < 1) {
                open.closeRecordStore();
                try {
                    if (open != null) {
                        open.closeRecordStore();
                    }
                }
                catch (Exception ex) {}
                return null;
            }
            final byte[] record = open.getRecord(recordId);
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (Exception ex) {}
            return record;
        }
        catch (Exception ex) {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (Exception ignored) {}
            return null;
        }
    }

    /**
     * With recordId -1, or when the store is empty, the data is added as a new record and its new
     * id returned; otherwise record recordId is overwritten and its id returned. Any failure gives
     * -1.
     */
    public static final int writeRecord(final String name, int recordId, final byte[] data) {
        int result = -1;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(name, true);
            if (recordId == -1 || open.getNumRecords() == 0) {
                recordId = open.addRecord(data, 0, data.length);
                // Returning here still runs the finally block, which closes the store.
                return recordId;
            }
            open.setRecord(recordId, data, 0, data.length);
            result = recordId;
        }
        catch (Exception ex) {
            result = -1;
        }
        finally {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Errors such as a missing store are ignored.
     */
    public static final void deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    public static final void deleteRecord(final String name, final int record) {
        RecordStore open = null;
        int numRecords;
        try {
            (open = RecordStore.openRecordStore(name, false)).deleteRecord(record);
            numRecords = open.getNumRecords();
        }
        catch (Exception ex) {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (Exception ignored) {}
            return;
        }
        try {
            if (open != null) {
                open.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        // empty stores are removed, except the bookmarks store
        if (numRecords == 0 && !name.equals("bookmarks")) {
            try {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Adds a leading '/' when absent, so "a.png" and "/a.png" load the same resource. A missing
     * resource gives a null stream, whose read throws and is caught, so the method returns null;
     * garbage collection is requested after every attempt.
     */
    public static final byte[] readResource(String path) {
        InputStream inputStream = null;
        if (path.charAt(0) != '/') {
            path = String.valueOf('/') + path;
        }
        try {
            // The lookup goes through String's class, and the absolute path resolves it from the
            // JAR root.
            inputStream = path.getClass().getResourceAsStream(path);
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int read; (read = inputStream.read()) != -1; ) {
                data.write(read);
            }
            return data.toByteArray();
        }
        catch (Exception ex) {}
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex) {}
            System.gc();
        }
        return null;
    }

    // ROT13 on the letters, leaving an "http://" prefix untouched
    private static final String rot13(final String text) {
        // Letters move 13 places within their case, wrapping past 'z', e.g. "nop" becomes "abc";
        // other characters stay. Applying it twice restores the input.
        final StringBuffer sb = new StringBuffer(text);
        int pos = 0;
        if (text.startsWith("http://")) {
            pos = 7;
        }
        while (pos < sb.length()) {
            final char ch;
            if ((ch = sb.charAt(pos)) >= 'A' && ch <= 'Z' || (ch >= 'a' && ch <= 'z')) {
                final char limit = (char)(Character.isLowerCase(ch) ? 'z' : 'Z');
                char shifted;
                if ((shifted = (char)(ch + 13)) > limit) {
                    shifted -= 26;
                }
                sb.setCharAt(pos, shifted);
            }
            ++pos;
        }
        return sb.toString();
    }

    /**
     * Reads the UTF-8 resource line by line. Accepted lines are "#define KEY VALUE" or "KEY
     * VALUE"; empty lines and other lines starting with '#' are skipped. A value starting with a
     * double quote ends at the next quote. After parsing, the CRC-32 table is built. A missing
     * resource throws IOException before anything is stored, and the CRC table is then not built.
     */
    public static final void loadStringTable(String name) throws Exception {
        final StringBuffer sb = new StringBuffer();
        InputStreamReader inputStreamReader = null;
        InputStream inputStream = null;
        try {
            if ((inputStream = name.getClass().getResourceAsStream((name = new StringBuffer("/").append(name).toString()).toString())) == null) {
                throw new IOException();
            }
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                final int read;
                // Carriage returns are dropped, so CRLF and LF files parse the same way.
                if ((read = inputStreamReader.read()) != '\n' && read != -1) {
                    if (read != '\r') {
                        sb.append((char)read);
                    }
                    continue;
                }
                final String line = sb.toString();
                String entry;
                if (line.startsWith("#define ")) {
                    sb.delete(0, "#define ".length());
                    entry = sb.toString();
                }
                else {
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        // read is -1 only after the last line, so each branch ends the loop there
                        // instead of reading again.
                        if (read != -1) {
                            sb.setLength(0);
                            continue;
                        }
                        break;
                    }
                    entry = line;
                }
                final int index;
                // Lines with no space carry no value and are skipped.
                if ((index = entry.indexOf(' ')) == -1) {
                    sb.setLength(0);
                    if (read != -1) {
                        continue;
                    }
                    break;
                }
                // For example `#define title "Hi" x` gives key "title" and value "Hi", and `name
                // Bob Smith` gives value "Bob Smith".
                final String key = entry.substring(0, index).trim();
                sb.delete(0, index + 1);
                String value;
                // A line ending right after the key's space leaves the buffer empty, and charAt(0)
                // then throws, which ends the load.
                if (sb.toString().charAt(0) == '\"') {
                    sb.delete(0, 1);
                    final int quote;
                    if ((quote = (value = sb.toString()).indexOf('"')) != -1) {
                        value = value.substring(0, quote);
                    }
                }
                else {
                    value = sb.toString();
                }
                sb.setLength(0);
                AppStorage.resourceMap.put(key, value);
                if (read != -1) {
                    continue;
                }
                break;
            }
        }
        finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex) {}
        }
        // CRC-32 lookup table
        AppStorage.crcTable = new int[256];
        // Each entry is its index shifted right eight times, XORed with 0xEDB88320 whenever the
        // bit shifted out is 1; entry 0 stays 0 and entry 1 becomes 0x77073096.
        for (int i = 0; i <= 255; ++i) {
            int value = i;
            for (int bit = 8; bit > 0; --bit) {
                if ((value & 0x1) == 0x1) {
                    value = (value >>> 1 ^ 0xEDB88320);
                }
                else {
                    value >>>= 1;
                }
            }
            AppStorage.crcTable[i] = value;
        }
    }

    /**
     * A key missing from the table comes back unchanged, so text shows its raw key when the table
     * lacks an entry or has not been loaded.
     */
    public static final String getString(final String key) {
        if (key.equals("app_id")) {
            return getDeviceId();
        }
        final Object value;
        if ((value = AppStorage.resourceMap.get(key)) != null && value instanceof String) {
            return (String)value;
        }
        return key;
    }

    /**
     * Both arrays must be non-null; elements are compared in order and the first difference ends
     * the loop.
     */
    public static final boolean bytesEqual(final byte[] first, final byte[] second) {
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; ++i) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from all ones and returns the register without the final inversion, so the result is
     * the bitwise complement of the usual CRC-32. Null input gives 0 and an empty array gives -1.
     */
    public static final int crc32(final byte[] data) {
        int crc = -1;
        if (data == null) {
            return 0;
        }
        int pos = 0;
        int remaining = data.length;
        while (remaining-- != 0) {
            // The byte is sign-extended, but masking with 0xFF after the XOR keeps the table index
            // in 0..255.
            crc = (AppStorage.crcTable[(crc ^ data[pos++]) & 0xFF] ^ crc >>> 8);
        }
        return crc;
    }
}
