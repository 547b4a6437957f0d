/*
 * Stand-in for the phone's JSR-135 Manager, placed before MicroEmulator on the class path:
 * capture:// locators give the camera stand-in, the tone device locator the tone device
 * stand-in, anything else is a MediaException.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            return new CameraPlayer();
        }
        if (locator.equals(TONE_DEVICE_LOCATOR)) {
            return new TonePlayer();
        }
        throw new MediaException("No player for " + locator);
    }
}
