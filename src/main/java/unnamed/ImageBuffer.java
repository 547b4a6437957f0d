package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a wrapper for <code>Image</code>, meant to optimize certain tasks.
 *
 */
public final class ImageBuffer {

    /**
     * The image.
     */
    public Image image;

    /**
     * The width.
     */
    public int width;

    /**
     * The height.
     */
    public int height;

    /**
     * Smaller of width and height, recomputed by every initBuffer call.
     */
    public int minSide;

    /**
     * The graphics for the image.
     */
    private Graphics graphics;

    public ImageBuffer(int width, int height) {
        initBuffer(width, height);
    }

    public ImageBuffer(byte[] imageBytes) {
        // Placeholder size. loadImage calls initBuffer again with the size of the decoded image.
        initBuffer(10, 10);
        loadImage(imageBytes);
    }

    /**
     * Initializes the image buffer.
     *
     * @param width    The width of the image in pixels/
     * @param height The height of the image in pixels/
     */
    private void initBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        minSide = Math.min(this.width, this.height);
        image = Image.createImage(this.width, this.height);
        graphics = image.getGraphics();
        graphics.setClip(0, 0, width, height);
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Loads an encoded image, shrinking it by the smallest whole step that
     * divides both sides and keeps the width at most 320 pixels, or else by
     * the smallest step that keeps the width at most 320 pixels.
     **/
    private void loadImage(byte imageData[]) {
        // A 640x480 image stops at step 2 and becomes 320x240. A 1000x7 image finds no even step,
        // since step passes 7, and falls back to step (1000 + 319) / 320 = 4, giving 250x1;
        // whatever lies past 250 * 4 columns is dropped.
        Image image = Image.createImage(imageData, 0, imageData.length);
        int step = 1;
        while (image.getWidth() / step > 320
                || (image.getWidth() / step) * step != image.getWidth()
                || (image.getHeight() / step) * step != image.getHeight()) {
            if (++step > Math.min(image.getWidth(), image.getHeight())) {
                step = (image.getWidth() + 319) / 320;
                break;
            }
        }

        initBuffer(image.getWidth() / step, image.getHeight() / step);

        int pixelBuffer[] = new int[image.getWidth()];
        for (int y = 0; y < height; y++) {
            // Reads only every step-th source row, so the result is point-sampled rather than
            // averaged.
            image.getRGB(pixelBuffer, 0, image.getWidth(), 0, y * step, image.getWidth(), 1);
            for (int x = 0; x < image.getWidth(); x += step) {
                // Compacts the row in place. The write index x / step never exceeds the read index
                // x, so no unread sample is overwritten.
                pixelBuffer[x / step] = pixelBuffer[x];
            }
            graphics.drawRGB(pixelBuffer, 0, width, 0, y, width, 1, true);
        }
    }

    // *** GRAPHICS-METHODS *** //

    /**
     * Obtains a set of pixels from the image.
     *
     * @param pixels The array to place the pixels in.
     * @param x      The starting x-coordinate of the image.
     * @param y      The starting y-coordinate of the image.
     * @param w      The width of the image.
     * @param h      The height of the image.
     * @throws IllegalStateException The image is not set.
     */
    public final synchronized void getPixels(int[] pixels, int x, int y, int w,
                                             int h) throws IllegalStateException {
        if (image == null) {
            throw new IllegalStateException();
        }
        // Uses w as the scan length, so rows are packed with no gaps; pixels must hold at least w
        // * h values.
        image.getRGB(pixels, 0, w, x, y, w, h);
    }

    /**
     * Draws a set of pixels to the image.
     *
     * @param x      The upper-left x-coordinate of the image.
     * @param y      The upper-left y-coordinate of the image.
     * @param w      The width of the image to draw.
     * @param h      The height of the image to draw.
     * @param pixels The pixels to draw to the image.
     */
    public final synchronized void drawPixels(int x, int y, int w, int h,
                                              int[] pixels) {
        // processAlpha is true, so the alpha channel of the pixels is kept.
        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /**
     * Draws a point to the image.
     *
     * @param x The x-coordinate of the point.
     * @param y The y-coordinate of the point.
     */
    public final synchronized void drawPoint(int x, int y, int color) {
        // Saves and restores the current color so that a color chosen through setColor survives
        // this call.
        int prev = graphics.getColor();
        graphics.setColor(color);
        // A line with equal endpoints paints a single pixel.
        graphics.drawLine(x, y, x, y);
        graphics.setColor(prev);
    }

    /**
     * Draws a line to the image.
     *
     * @param tx   The top left x-coordinate value.
     * @param ty   The top left y-coordinate value.
     * @param bx   The bottom right x-coordinate value.
     * @param by   The bottom right y-coordinate value.
     */
    public final void drawLine(int tx, int ty, int bx, int by) {
        graphics.drawLine(tx, ty, bx, by);
    }

    /**
     * Fills a rectangle to the image.
     *
     * @param x      The x-coordinate of the rectangle.
     * @param y      The y-coordinate of the rectangle.
     * @param width  The width of the rectangle.
     * @param height The height of the rectangle.
     * @param color  The color of the rectangle.
     */
    public final synchronized void fillRect(int x, int y, int width, int height,
                                            int color) {
        int prev = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(prev);
    }

    /**
     * Fills a rounded rectangle to the image.
     *
     * @param x      The x-coordinate of the rectangle.
     * @param y      The y-coordinate of the rectangle.
     * @param width  The width of the rectangle.
     * @param height The height of the rectangle.
     * @param aw     The width of the arc.
     * @param ah     The height of the arc.
     */
    public final void fillRoundRect(int x, int y, int width, int height,
                                    int aw, int ah) {
        graphics.fillRoundRect(x, y, width, height, aw, ah);
    }

    /**
     * Fills a triangle to the image.
     *
     * @param x1 The first vertice position.
     * @param y1 The first vertice position.
     * @param x2 The second vertice position.
     * @param y2 The second vertice position.
     * @param x3 The third vertice position.
     * @param y3 The third vertice position.
     */
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }


    // *** EXPORTING *** //

    /**
     * Converts a set of pixels to a byte array.
     *
     * @param pixels The pixels to change.
     */
    private static byte[] pixelsToBytes(int[] pixels, int start, int end) {
        int position = 0;
        byte[] bytes = new byte[end * 4];
        for (int i = start; i < end; i++) {
            // Each pixel becomes 4 bytes in A, R, G, B order, most significant byte first.
            bytes[position++] = (byte) ((pixels[i] & 0xFF000000) >>> 24);
            bytes[position++] = (byte) ((pixels[i] & 0x00FF0000) >>> 16);
            bytes[position++] = (byte) ((pixels[i] & 0x0000FF00) >>> 8);
            bytes[position++] = (byte) (pixels[i] & 0x000000FF);
        }
        return bytes;
    }

    /**
     * Computes the number of bands to divide the exported image into, given a
     * width and height.
     *
     * @param width  The width in pixels.
     * @param height The height in pixels.
     * @return The number of bands.
     */
    public static final int computeBandCount(int width, int height) {
        long total = width * height * 4;
        // Keeps 200000 bytes of free memory in reserve and fails at once if less than that is
        // free.
        long mTotal = Runtime.getRuntime().freeMemory() - 200000;
        if (mTotal < 0) {
            throw new IllegalStateException("Out of Memory");
        }

        // The estimate is at least 3 and then rises to the first count that divides the height, so
        // every band has the same row count. For example, 320x240 pixels need 307200 bytes; with
        // 400000 free, 307200 / 200000 + 1 = 2, raised to 3, and 240 % 3 == 0 gives 3 bands of 80
        // rows.
        int nBands = (int) (total / mTotal + 1);
        nBands = Math.max(3, nBands);
        for (; ; nBands++) {
            if (height % nBands == 0) {
                break;
            }
        }
        return nBands;
    }

    /**
     * Exports the image as a text header followed by the raw ARGB pixel data,
     * writing the result to the given OutputStream.
     *
     * @param out The OutputStream.
     * @throws IOException Something went wrong while writing to the stream.
     */
    public final synchronized void exportImage(OutputStream out, int x, int y, int width, int height)
            throws IOException {
        String phoneModel = System.getProperty("microedition.platform");
        if (phoneModel == null) {
            phoneModel = "Unknown";
        }
        String[] info = new String[]{
                "phone_model " + phoneModel,
                "transforms 40",
                "feedback_type 1dd",
                "width " + this.width,
                "height " + this.height,
                "dst_x " + x,
                "dst_y " + y,
                "dst_width " + width,
                "dst_height " + height,
                "type RGBF888",
                "trgt_width 240",
                "trgt_height 240"
        };
        for (int i = 0; i < info.length; i++) {
            out.write((info[i] + "\n").getBytes());
            out.flush();
        }
        // The blank line ends the text header; raw pixel bytes follow directly after it.
        out.write('\n');
        int bands = computeBandCount(this.width, this.height);
        int height2 = (this.height / bands);
        int[] data = new int[this.width * height2];
        // Since bands divides the height, the bands cover every row exactly once, and the output
        // is width * height * 4 bytes.
        for (int i = 0; i < bands; i++) {
            getPixels(data, 0, i * height2, this.width, height2);
            out.write(ImageBuffer.pixelsToBytes(data, 0, data.length));
            out.flush();
        }
    }


}
