/*
 * Writes a region of an ImageBuffer into a new file through the JSR-75 FileConnection API. The
 * target directory is worked out lazily from the microedition.platform property and cached. If no
 * directory is found, or any I/O step fails, saveCapture returns without reporting anything.
 */
package com.ixbemex;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.AppStorage;
import unnamed.ImageBuffer;

public class Dumper {
    /**
     * Stays null on platforms whose name contains j2me, so saveCapture never writes there.
     */
    private static String basePath = null;

    public static void saveCapture(ImageBuffer image, int[] region) {
        if (basePath == null) {
            initBasePath();
        }

        if (basePath == null) {
            return;
        }

        StringBuffer path = new StringBuffer(basePath);
        path.append("j2me-");
        path.append(AppStorage.getString("app_id"));
        path.append('-');
        path.append(System.currentTimeMillis());
        path.append("-0.cvi");

        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(path.toString());
            fc.create();

            out = fc.openOutputStream();
            image.exportImage(out, region[0], region[1], region[2], region[3]);
        } catch (IOException e) {
            // ignore
        } finally {
            // Each close has its own try block, so a failing stream close still lets the
            // connection close.
            try {
                out.close();
            } catch (Exception e) {
                // ignore
            }
            try {
                fc.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static final void initBasePath() {
        String model = null;
        int pos = MobileAccessor.platform.indexOf('/');
        // The family is the text before the first '/'; for example, Nokia6230i/2.0 gives
        // Nokia6230i, which matches the nokia branch once lowercased.
        String platformFamily = (pos != -1) ? MobileAccessor.platform.substring(0, pos) : MobileAccessor.platform;

        if (MobileAccessor.platform.toLowerCase().indexOf("j2me") != -1) {
            return;
        }

        model = platformFamily.toLowerCase();
        if (MobileAccessor.platform.endsWith("JAVASDK") || model.equals("j2me")) {
            basePath = "file:///root1/";
        } else if (model.startsWith("sonyericsson")) {
            basePath = "file:///c:/other/";
        } else if (model.startsWith("nokia")) {
            // The fixed path is used only when fileconn.dir.photos is absent.
            String nokiaPhotos = System.getProperty("fileconn.dir.photos");
            basePath = (nokiaPhotos == null) ? "file:///c:/predefgalleries/images/" : nokiaPhotos;
        } else if (model.startsWith("motorola")) {
            basePath = "file:///a/mobile/vidoes/";
        } else {
            basePath = "file:///root1/";
        }
    }
}
