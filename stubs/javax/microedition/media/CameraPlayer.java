/*
 * Stand-in for the phone's camera: a capture Player that is its own VideoControl. Its picture
 * is the file that the JVM property camera.picture names, read afresh at every snapshot, so
 * another picture can be put in front of it between two scans.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

final class CameraPlayer extends DevicePlayer implements VideoControl {
    void play() {
    }

    long startDelay() {
        return 250;
    }

    public String getContentType() {
        return "image/png";
    }

    public Control getControl(String type) {
        if (type.equals("VideoControl") || type.equals(VideoControl.class.getName())) {
            return this;
        }
        return null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Only direct video");
        }
        return null;
    }

    /* no preview is drawn: the picture only reaches the snapshot */
    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public int getDisplayWidth() {
        return 0;
    }

    public int getDisplayHeight() {
        return 0;
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkOpen();
        String name = System.getProperty("camera.picture");
        if (name == null) {
            throw new MediaException("No picture in front of the camera");
        }
        try {
            InputStream in = new FileInputStream(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }
}
