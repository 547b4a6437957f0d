package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resizes images by area-weighted blending of their pixels.
 */
public final class ImageScaler {

    /**
     * Privatized constructor that does nothing.
     */
    private ImageScaler() {
    }

    /**
     * Resamples between two pixel arrays by blending each pixel of the larger
     * grid into the overlapping pixels of the smaller one.
     *
     * @param toSmall The source array of pixels.
     * @param sw      The source width.
     * @param sh      The source height.
     * @param small   The destination array of pixels.
     * @param dw      The destination width.
     * @param dh      The destination height.
     */
    private static final void blendResample(int[] toSmall, int sw, int sh,
                                            int[] small, int dw, int dh) {
        int[] bigger;
        int[] smaller;
        int iw, ih, ow, oh;
        // The grid with the greater width is treated as the bigger one, whichever way the scaling
        // goes.
        if (sw > dw) {
            bigger = toSmall;
            iw = sw;
            ih = sh;
            smaller = small;
            ow = dw;
            oh = dh;
        } else {
            bigger = small;
            iw = dw;
            ih = dh;
            smaller = toSmall;
            ow = sw;
            oh = sh;
        }
        int dOffset = 0;
        int val = SCALER / oh;

        for (int y = 0; y < ih; y++) {
            int ya = (SCALER * y) / ih;
            int yaNext = (SCALER * (y + 1)) / ih;
            // yw: share in the previous row of the smaller grid, yb: share in the current one
            int yw = 0;
            int yb = SCALER / ih;
            int dx = 0;
            int spmw = SCALER / ow;

            // When this row's span crosses the next boundary of the smaller grid, its share is
            // split between the previous smaller row (yw) and the current one (yb). On an exact
            // boundary yw is 0.
            if (yaNext > val) {
                yw = val - ya;
                yb = yaNext - val;
                dOffset++;
                val = (SCALER * (dOffset + 1)) / oh;
            }

            for (int x = 0; x < iw; x++) {
                int xa = (SCALER * x) / iw;
                int xaNext = (SCALER * (x + 1)) / iw;
                // xw: share in the previous column of the smaller grid, xb: share in the current one
                int xw = 0;
                int xb = SCALER / iw;
                // For sw=4 and dw=2, each column spans 4096 and boundaries fall at 8192; column 2
                // starts exactly on one, so xw=0 and only xb applies.
                if (xaNext > spmw) {
                    xw = spmw - xa;
                    xb = xaNext - spmw;
                    dx++;
                    spmw = (SCALER * (dx + 1)) / ow;
                }
                // Downscaling adds each source pixel into up to four destination pixels, weighted
                // by overlap area over the destination pixel's area. The destination must start
                // zeroed.
                if (sw > dw) {
                    // The nonzero checks also keep the index dx - 1 or dOffset - 1 from being used
                    // when no share falls there.
                    if (yw != 0 && xw != 0) {
                        smaller[dx - 1 + ow * (dOffset - 1)] = ImageScaler.blendPixel(smaller[dx - 1 + ow * (dOffset - 1)], bigger[x + iw * y], yw * xw, (SCALER / ow) * (SCALER / oh));
                    }
                    if (yb != 0 && xw != 0) {
                        smaller[dx - 1 + ow * dOffset] = ImageScaler.blendPixel(smaller[dx - 1 + ow * dOffset], bigger[x + iw * y], yb * xw, (SCALER / ow) * (SCALER / oh));
                    }
                    if (yb != 0 && xb != 0) {
                        smaller[dx + ow * dOffset] = ImageScaler.blendPixel(smaller[dx + ow * dOffset], bigger[x + iw * y], yb * xb, (SCALER / ow) * (SCALER / oh));
                    }
                    if (yw != 0 && xb != 0) {
                        smaller[dx + ow * (dOffset - 1)] = ImageScaler.blendPixel(smaller[dx + ow * (dOffset - 1)], bigger[x + iw * y], yw * xb, (SCALER / ow) * (SCALER / oh));
                    }
                } else {
                    // Upscaling fills each destination pixel from up to four source pixels,
                    // weighted over the destination pixel's own area.
                    if (yw != 0 && xw != 0) {
                        bigger[x + iw * y] = ImageScaler.blendPixel(bigger[x + iw * y], smaller[dx - 1 + ow * (dOffset - 1)], yw * xw, (SCALER / iw) * (SCALER / ih));
                    }
                    if (yb != 0 && xw != 0) {
                        bigger[x + iw * y] = ImageScaler.blendPixel(bigger[x + iw * y], smaller[dx - 1 + ow * dOffset], yb * xw, (SCALER / iw) * (SCALER / ih));
                    }
                    if (yb != 0 && xb != 0) {
                        bigger[x + iw * y] = ImageScaler.blendPixel(bigger[x + iw * y], smaller[dx + ow * dOffset], yb * xb, (SCALER / iw) * (SCALER / ih));
                    }
                    if (yw != 0 && xb != 0) {
                        bigger[x + iw * y] = ImageScaler.blendPixel(bigger[x + iw * y], smaller[dx + ow * (dOffset - 1)], yw * xb, (SCALER / iw) * (SCALER / ih));
                    }
                }

            }
        }
    }

    /**
     * Fixed-point unit of 16384. Both grids are mapped onto 0..SCALER along each axis.
     */
    static final int SCALER = 1 << 14;

    /**
     * Scale an image to fit within the given size, keeping its aspect ratio.
     *
     * @param sourceImage the image to resize
     * @param width       the new image width
     * @param height      the new image height
     * @return The resized image.
     */
    public static final Image scaleImage(Image sourceImage, int width, int height) {
        int sw = sourceImage.getWidth();
        int sh = sourceImage.getHeight();
        int[] source = new int[sw * sh];
        sourceImage.getRGB(source, 0, sw, 0, 0, sw, sh);
        int dw = width;
        int dh = height;
        // Keeps the tighter ratio. For 640x480 into 240x240, 6144 < 8192, so the result is
        // 240x180.
        if ((SCALER * dw) / sw < (SCALER * dh) / sh) {
            dh = (sh * dw) / sw;
        } else {
            dw = (sw * dh) / sh;
        }
        // A side that rounds down to 0 yields a 1x1 image instead.
        if (dh == 0 || dw == 0) {
            return Image.createImage(1, 1);
        }
        int[] small = new int[dw * dh];
        ImageScaler.blendResample(source, sw, sh, small, dw, dh);
        Image postImage = Image.createImage(dw, dh);
        Graphics g = postImage.getGraphics();
        g.drawRGB(small, 0, dw, 0, 0, dw, dh, true);
        System.gc();
        return postImage;
    }

    /**
     * Blend 2 pixels together.
     *
     * @param originalPixel The first pixel to blend.
     * @param secondPixel   The second pixel to blend.
     * @param n             The number of 'parts' that the resulting pixel might have.
     * @param d             The total number of 'parts' that both pixels might collectively have.
     * @return the new pixel resulting from the blend operation.
     */
    private static final int blendPixel(int originalPixel, int secondPixel, int n, int d) {
        int alphaOriginal = originalPixel >>> 24;
        int redOriginal = (originalPixel >>> 16) & 0xFF;
        int greenOriginal = (originalPixel >>> 8) & 0xFF;
        int blueOriginal = originalPixel & 0xFF;
        int alphaSecond = secondPixel >>> 24;
        int redSecond = (secondPixel >>> 16) & 0xFF;
        int greenSecond = (secondPixel >>> 8) & 0xFF;
        int blueSecond = secondPixel & 0xFF;

        // Adding d/2 before dividing rounds to the nearest value. The long cast keeps 255 * n from
        // overflowing int.
        int b2 = d >> 1;
        // Adds the weighted second pixel onto the first rather than averaging the two, so a full
        // set of weights must sum to d; each channel is capped at 255.
        int alphaResult = (int) Math.min(255, alphaOriginal + (alphaSecond * (long) n + b2) / d);
        int redResult = (int) Math.min(255, redOriginal + (redSecond * (long) n + b2) / d);
        int greenResult = (int) Math.min(255, greenOriginal + (greenSecond * (long) n + b2) / d);
        int blueResult = (int) Math.min(255, blueOriginal + (blueSecond * (long) n + b2) / d);

        return alphaResult << 24 | redResult << 16 | greenResult << 8 | blueResult;

    }
}
