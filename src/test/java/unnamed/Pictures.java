package unnamed;

import java.lang.reflect.Field;

import com.ixbemex.Phone;

/** Pictures for the decoders, and a scan of a picture as SnapshotCanvas.run does it. */
public final class Pictures {
    static {
        // Runs once when the class loads, so every picture below is drawn on the emulated device.
        Phone.device();
    }

    /** The tag drawn by QrRenderer in a square of the given size, in the middle of a white picture. */
    public static ImageBuffer tag(byte[] tagId, int size, int width, int height) {
        ImageBuffer symbol = QrRenderer.render(tagId, new Dimension(0, 0), new Dimension(size, size));
        int[] pixels = new int[size * size];
        symbol.getPixels(pixels, 0, 0, size, size);
        ImageBuffer picture = new ImageBuffer(width, height);
        picture.fillRect(0, 0, width, height, 0xFFFFFF);
        // Centred, rounding down: a 200-pixel tag in a 321-pixel width starts at x = 60.
        picture.drawPixels((width - size) / 2, (height - size) / 2, size, size, pixels);
        return picture;
    }

    /** The picture as a PNG file, to put in front of the camera. */
    public static String png(ImageBuffer picture) throws Exception {
        int[] pixels = new int[picture.width * picture.height];
        picture.getPixels(pixels, 0, 0, picture.width, picture.height);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(picture.width, picture.height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB drops the alpha byte of each pixel.
        image.setRGB(0, 0, picture.width, picture.height, pixels, 0, picture.width);
        java.io.File file = java.io.File.createTempFile("picture", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** The picture turned by a quarter clockwise. */
    static ImageBuffer turn(ImageBuffer picture) {
        int[] pixels = new int[picture.width * picture.height];
        int[] turned = new int[pixels.length];
        picture.getPixels(pixels, 0, 0, picture.width, picture.height);
        for (int y = 0; y < picture.height; y++) {
            for (int x = 0; x < picture.width; x++) {
                // Pixel (x, y) moves to row x and column height - 1 - y of a picture whose width
                // is the old height. The top-left pixel ends at the top right.
                turned[x * picture.height + (picture.height - 1 - y)] = pixels[y * picture.width + x];
            }
        }
        ImageBuffer result = new ImageBuffer(picture.height, picture.width);
        result.drawPixels(0, 0, picture.height, picture.width, turned);
        return result;
    }

    /** What ImageScanner.decode finds in a test picture (src/test/resources). */
    static ScratchBuffer scan(String name) throws Exception {
        return scan(new ImageBuffer(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources", name))));
    }

    /** A camera screen that was never started: it takes no events. */
    static SnapshotCanvas camera() throws Exception {
        // sun.misc.Unsafe is reached by reflection because it is no public API.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        // allocateInstance builds the object without running any constructor, so none of the
        // screen is set up.
        return (SnapshotCanvas) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, SnapshotCanvas.class);
    }

    /** What ImageScanner.decode finds in the centred square of the picture. */
    static ScratchBuffer scan(ImageBuffer picture) throws Exception {
        ImageScanner scanner = new ImageScanner(camera());
        // The largest centred square. For example, 320 x 240 is cropped at x = 40, y = 0 with side
        // 240, and the output has the same side, so scale is 1.
        int side = Math.min(picture.width, picture.height);
        ImageBuffer output = new ImageBuffer(side, side);
        scanner.init(picture, (picture.width - side) / 2, (picture.height - side) / 2, side, side, output);
        ScratchBuffer result = new ScratchBuffer();
        scanner.decode(picture, output, 0, result);
        return result;
    }
}
