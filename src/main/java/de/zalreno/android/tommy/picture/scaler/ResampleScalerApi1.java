/*
 * Downscales bitmaps with a separable two-pass filter whose kernel type comes from configuration,
 * after reserving an estimated amount of memory through the inherited memory manager.
 * reserveMemory sizes the buffers that the resample routines later allocate, and scale hands off
 * to resample only when both source dimensions exceed the target. resample dispatches by bitmap
 * config to an RGB or ARGB routine. Each routine first filters horizontally into an intermediate
 * buffer of source height by target width, then filters that buffer vertically into the result.
 * Each channel is held in that buffer as a 10-bit field at twice its value plus an offset of 256,
 * so first-pass sums below 0 or above 255 survive until the second pass.
 */
package de.zalreno.android.tommy.picture.scaler;

import android.graphics.Bitmap;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.picture.PictureScaler;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Implementation of picture scaler based up resampling. Pictures are resamples with high quality provided by different
 * kernels. The scaler supports gaussian and lanczos kernel types. The drawback of this implementation is the huge
 * memory demand at resampling time.
 */
@ApiVersion(1)
@Component(PictureScaler.class)
@Named("Resample")
@Singleton
public class ResampleScalerApi1 extends AndroidScalerApi1 implements PictureScaler {

    /**
     * Kernel choices; the configured string must match one of these names exactly, since the
     * constructor resolves it with Type.valueOf.
     */
    public static enum Type {
        GAUSSIAN,
        LANCZOS2,
        LANCZOS3,
        LANCZOS4,
        LANCZOS5
    }

    private static final String TAG = "ResampleScaler";

    /**
     * Returned as is by getMaxSupportedDimension; nothing in this class compares images against
     * it.
     */
    private final int mMaxSupportedDim;
    private final Type mFilterType;

    @Inject
    ResampleScalerApi1(Configuration config, MemoryManager memoryManager) {
        super(config, memoryManager);

        mMaxSupportedDim = config.getInt("pgx_PictureApi_Scaler_Resample_MaxDim");
        // Type.valueOf throws IllegalArgumentException for any string that is not an enum name, so
        // a misconfigured type fails at construction rather than at the first scaling.
        mFilterType = Type.valueOf(config.getString("pgx_PictureApi_Scaler_Resample_Type"));

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Resample scaler config: type=" + mFilterType);
        }
    }

    @Override
    public int getMaxSupportedDimension() {
        return mMaxSupportedDim;
    }

    @Override
    protected MemoryManager.MemoryLock reserveMemory(int srcWidth, int srcHeight, int dstWidth, int dstHeight) throws InterruptedException {
        // Sizes assume 4 bytes per int pixel: halfWorking is the source pixel array, out the
        // result pixel array, tmp the intermediate int buffer of source height by target width,
        // and shorts the alpha buffer of the ARGB path.
        int halfWorking = srcWidth * srcHeight * 4;
        int out = dstWidth * dstHeight * 4;
        // The kernel is built here only for its window sizes, which set the size of the weight
        // arrays.
        final FilterKernel kernel = createFilterKernel(mFilterType, (double) srcWidth / dstWidth, (double) srcHeight / dstHeight);
        int tmp = srcHeight * dstWidth * 4;
        int shorts = srcHeight * dstWidth * 2;

        // first pass
        int firstPassMem = halfWorking;
        firstPassMem += tmp; // tmp
        firstPassMem += dstWidth * 4; // input X index
        // One double (8 bytes) per tap per output column, matching the first-pass weight array k.
        firstPassMem += kernel.getSizeX() * dstWidth * 8; // doubles
        firstPassMem += shorts; // shorts

        // second pass
        int secondPassMem = tmp;
        secondPassMem += out;
        secondPassMem += dstHeight * 4; // input Y index
        // One double per tap per output row, matching the second-pass weight array.
        secondPassMem += kernel.getSizeY() * dstHeight * 8; // doubles
        secondPassMem += shorts; // shorts

        // The source and output terms are added to whichever pass estimate is larger. Example:
        // 2000x1500 to 500x375 gives halfWorking 12,000,000, out 750,000, tmp 3,000,000 and shorts
        // 1,500,000 bytes, before the index and weight terms.
        int memReq = halfWorking + out + Math.max(firstPassMem, secondPassMem);

        final MemoryManager memoryManager = getMemoryManager();
        // The acquire argument is the estimate's share of the total max memory, as the other
        // scalers pass it.
        return memoryManager.acquire((float) memReq / memoryManager.getTotalMaxMemory());
    }

    @Override
    protected Bitmap scale(Bitmap image, int width, int height) {
        // Both sides must be strictly larger; for example, 800x600 to 800x300 is skipped and null
        // is returned.
        if (image.getWidth() > width && image.getHeight() > height) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Resample picture to target dimensions");
            }
            return resample(image, width, height, mFilterType);
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Picture is too small for scaling -> skip scaling");
            }
            // the picture is not larger than the target, so no scaled picture is returned
            return null;
        }
    }

    private static Bitmap resample(Bitmap src, int dw, int dh, Type filterType) {
        // Zero or negative targets are raised to 1 so the scale divisions never divide by zero.
        dw = Math.max(dw, 1);
        dh = Math.max(dh, 1);

        // An unchanged size returns the source bitmap object itself, not a new bitmap.
        if (dw == src.getWidth() && dh == src.getHeight()) {
            //short circuit
            return src;
        }

        switch (src.getConfig()) {
        case RGB_565:
            return resampleRgb(src, dw, dh, filterType);
        case ARGB_8888:
            return resampleARGB(src, dw, dh, filterType);
        }
        // Bitmaps with any other config reach this throw.
        throw new UnsupportedOperationException("Unable to resample bitmap of type: " + src.getConfig());
    }

    private static Bitmap resampleRgb(Bitmap src, int dw, int dh, Type filterType) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        double xscale = (double)sw/dw;
        double yscale = (double)sh/dh;

        // One kernel serves both passes, built from both scale factors and queried per axis.
        FilterKernel kernel = createFilterKernel(filterType, xscale, yscale);
        final int tmpHeight = sh;
        final int tmpWidth = dw;

        int[] pixels = new int[sw*sh];

        src.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        int[] tmp = new int[tmpHeight*tmpWidth];

        int[] in = null;
        double[] k = null;
        int window = 0;

        // With the width unchanged the horizontal pass is skipped, and each pixel is encoded
        // straight into the intermediate form 2v+256, e.g. v=100 becomes 456. The 0x1FE mask keeps
        // the doubled byte to 9 bits, which drops any alpha bits left by the unsigned shift. The
        // high byte goes to bits 20-29 and the low byte to bits 0-9, the same layout the filtered
        // branch produces.
        if(sw == tmpWidth) {
            for (int i = 0; i < tmpHeight*tmpWidth; i++) {
                int rgb = pixels[i];

                int r = rgb >>> 16;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                int rout = (r << 1&0x1FE) + 256;
                int gout = (g << 1&0x1FE) + 256;
                int bout = (b << 1&0x1FE) + 256;

                tmp[i] = (rout << 20) | (gout << 10) | bout;
            }

        } else {
            in = new int[tmpWidth];
            window = kernel.getSizeX();
            int rightPad = kernel.getCenterX();

            k = new double[window*tmpWidth];

            // For output column i the source position is i*xscale. Its integer part minus the
            // kernel center gives the first source column of the window. Its fraction lets
            // generateX write that column's weights into k at offset i*window. Example: xscale 2.5
            // and i=3 give pos 7.5, idx 7 and fraction 0.5.
            for (int i = 0; i< tmpWidth; i++) {
                double pos = i * xscale;
                int idx = (int) Math.floor(pos);
                kernel.generateX(pos - idx, k, i*window);
                in[i] = idx - rightPad;
            }

            // Doubling the weights stores each channel at twice its value, which keeps one extra
            // bit in the 10-bit field; the second pass halves the weights again.
            for (int f = 0; f < k.length; f++) {
                k[f] *= 2;
            }

            // pass 1
            for (int iy = 0; iy < tmpHeight; iy++) {
                for (int ix = 0; ix < tmpWidth; ix++) {
                    int kidx = ix*window;

                    double sr = 0, sg = 0, sb = 0;

                    for (int i = 0; i < window; i++) {
                        int col = in[ix] + i;
                        // Window taps past either edge reuse the edge column.
                        col = clamp(col, 0, sw-1);
                        int pixel = pixels[col + (iy*sw)];
                        // The byte read from bits 0-7 is summed into sr and written back to bits
                        // 0-9, then to bits 0-7 of the output, so each channel keeps its position
                        // through both passes.
                        int b = (pixel >> 16) & 0xFF;
                        int g = (pixel >> 8) & 0xFF;
                        int r = pixel & 0xFF;

                        sr += (r) * k[kidx+i];
                        sg += (g) * k[kidx+i];
                        sb += (b) * k[kidx+i];
                    }

                    // The field range 0..1023 holds doubled sums from -256 to 767, that is channel
                    // values of about -128 to 383, before anything is clamped to 0..255.
                    int ir = clamp((int) (sr + 256.5), 0, 1023);	// offset of 256, plus rounding
                    int ig = clamp((int) (sg + 256.5), 0, 1023);
                    int ib = clamp((int) (sb + 256.5), 0, 1023);

                    tmp[iy * tmpWidth + ix] = ir | (ig << 10) | (ib << 20);
                }
            }
        }

        Bitmap res = Bitmap.createBitmap(dw, dh, src.getConfig());

        pixels = new int[dw * dh];

        // With the height unchanged each field is decoded directly. Subtraction binds tighter than
        // the shift, so (field-255)>>1 recovers v, e.g. 456 gives 201>>1 = 100. Values that the
        // first pass pushed below 0 or over 255 are clamped.
        if (sh == dh) {

            for (int i = 0; i < tmpHeight*tmpWidth; i++) {
                int rgbRemap = tmp[i];

                int r = clamp((rgbRemap&0x3FF) - 255 >> 1, 0 , 255);
                int g = clamp((rgbRemap>>>10&0x3FF) - 255 >> 1, 0 , 255);
                int b = clamp((rgbRemap>>>20) - 255 >> 1, 0 , 255);

                pixels[i] = r | (g << 8) | (b << 16);
            }

        } else {
            // A vertical kernel is built unless the first pass ran and both source and target are
            // square. In that case xscale equals yscale, so the first pass's index table, window
            // and weights are reused.
            if (k == null || dh != dw || sw != sh) {
                window = kernel.getSizeY();
                int centerY = kernel.getCenterY();

                k = new double[window*dh];

                in = new int[dh];

                for (int i = 0; i < dh; i++) {
                    double pos = i * yscale;
                    int idx = (int) Math.floor(pos);
                    kernel.generateY(pos - idx, k, i*window);
                    in[i] = idx - centerY;
                }

                // The 0.5 factor undoes the doubling of the stored values.
                for (int f = 0; f < k.length; f++) {
                    k[f] *= 0.5;
                }
            } else {
                // The reused weights were already doubled in the first pass, so 0.25 leaves them
                // at half their generated value, the same as the 0.5 branch.
                for (int f = 0; f < k.length; f++) {
                    k[f] *= 0.25;
                }
            }

            // Columns run in the outer loop; each output pixel sums window intermediate rows
            // within one column.
            for (int ix = 0; ix < tmpWidth; ix++) {
                for (int iy = 0; iy < dh; iy++) {
                    int kidx = iy*window;

                    double sb = 0;
                    double sg = 0;
                    double sr = 0;

                    for (int i = 0; i < window; i++) {
                        // Rows outside the buffer reuse the first or last row.
                        int row = clamp(in[iy] + i,0, sh - 1);

                        int rgbRemap = tmp[row * tmpWidth + ix];

                        // Only the offset is removed here; the halved weights cancel the doubling.
                        double r = (((rgbRemap) & 0x3FF) - 256);
                        double g = ((rgbRemap >> 10 & 0x3FF) - 256);
                        double b = ((rgbRemap >> 20) - 256);

                        sr += r * k[kidx+i];
                        sg += g * k[kidx+i];
                        sb += b * k[kidx+i];
                    }

                    int ir = clamp((int) (sr + 0.5), 0, 255);    // rounding when converting to int
                    int ig = clamp((int) (sg + 0.5), 0, 255);
                    int ib = clamp((int) (sb + 0.5), 0, 255);

                    pixels[iy * dw + ix] = ir | (ig << 8) | (ib << 16);
                }
            }
        }

        // The RGB path writes zero into the top byte of each output int.
        res.setPixels(pixels, 0, dw, 0, 0, dw, dh);
        return res;
    }

    private static Bitmap resampleARGB(Bitmap src, int dw, int dh, Type filterType) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        double xscale = (double)sw/dw;
        double yscale = (double)sh/dh;

        FilterKernel kernel = createFilterKernel(filterType, xscale, yscale);
        final int tmpHeight = sh;
        final int tmpWidth = dw;

        int[] pixels = new int[sw*sh];

        src.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        int[] tmp = new int[tmpHeight*tmpWidth];
        // Alpha gets its own short buffer because the three 10-bit color fields already take 30 of
        // the int's 32 bits; it uses the same 2v+256 encoding, which stays within 1023.
        short[] tmpAlpha = new short[tmpHeight*tmpWidth];

        int[] in = null;
        double[] k = null;
        int window = 0;

        if(sw == tmpWidth) {
            for (int i = 0; i < tmpHeight*tmpWidth; i++) {
                int rgb = pixels[i];

                int a = (rgb >>> 24);
                int r = (rgb >> 16) & 0xFF;
                int g  = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                int rout = (r << 1&0x1FE) + 256;
                int gout = (g << 1&0x1FE) + 256;
                int bout = (b << 1&0x1FE) + 256;
                // Alpha is encoded like the colors, so a fully opaque 255 is stored as 766.
                int aout = (a << 1&0x1FE) + 256;

                tmp[i] = (rout << 20) | (gout << 10) | bout;
                tmpAlpha[i] = (short) aout;
            }

        } else {
            in = new int[tmpWidth];
            window = kernel.getSizeX();
            int rightPad = kernel.getCenterX();

            k = new double[window*tmpWidth];

            for (int i = 0; i< tmpWidth; i++) {
                double pos = i * xscale;
                int idx = (int) Math.floor(pos);
                kernel.generateX(pos - idx, k, i*window);
                in[i] = idx - rightPad;
            }

            for (int f = 0; f < k.length; f++) {
                k[f] *= 2;
            }

            // pass 1
            for (int iy = 0; iy < tmpHeight; iy++) {
                for (int ix = 0; ix < tmpWidth; ix++) {
                    int kidx = ix*window;

                    double sr = 0, sg = 0, sb = 0, sa = 0;

                    for (int i = 0; i < window; i++) {
                        int col = in[ix] + i;
                        col = clamp(col, 0, sw-1);
                        int pixel = pixels[col + (iy*sw)];
                        int b = (pixel >> 16) & 0xFF;
                        int g = (pixel >> 8) & 0xFF;
                        int r = pixel & 0xFF;
                        // The unsigned shift makes alpha 0xFF read as 255 rather than a negative
                        // number.
                        int a = pixel >>> 24;

                        sr += (r) * k[kidx+i];
                        sg += (g) * k[kidx+i];
                        sb += (b) * k[kidx+i];
                        sa += (a) * k[kidx+i];
                    }

                    int ir = clamp((int) (sr + 256.5), 0, 1023);	// offset of 256, plus rounding
                    int ig = clamp((int) (sg + 256.5), 0, 1023);
                    int ib = clamp((int) (sb + 256.5), 0, 1023);
                    // Alpha sums are offset and clamped exactly like the color sums, so
                    // semi-transparent edges can overshoot without wrapping.
                    int ia = clamp((int) (sa + 256.5), 0, 1023);

                    tmp[iy * tmpWidth + ix] = ir | (ig << 10) | (ib << 20);
                    tmpAlpha[iy * tmpWidth + ix] = (short) ia;
                }
            }
        }

        Bitmap res = Bitmap.createBitmap(dw, dh, src.getConfig());

        pixels = new int[dw * dh];

        // Same direct decode as the RGB path, with alpha taken from the short buffer.
        if (sh == dh) {

            for (int i = 0; i < tmpHeight*tmpWidth; i++) {
                int rgbRemap = tmp[i];

                int r = clamp((rgbRemap&0x3FF) - 255 >> 1, 0 , 255);
                int g = clamp((rgbRemap>>>10&0x3FF) - 255 >> 1, 0 , 255);
                int b = clamp((rgbRemap>>>20) - 255 >> 1, 0 , 255);
                // Masking with 0x3FF keeps only the 10-bit field of the short.
                int a = clamp((tmpAlpha[i]&0x3FF) - 255 >> 1, 0 , 255);

                pixels[i] = r | (g << 8) | (b << 16) | (a << 24);
            }

        } else {
            // Same kernel reuse rule as the RGB path; the reused weights apply to alpha as well.
            if (k == null || dh != dw || sw != sh) {
                window = kernel.getSizeY();
                int centerY = kernel.getCenterY();

                k = new double[window*dh];

                in = new int[dh];

                for (int i = 0; i < dh; i++) {
                    double pos = i * yscale;
                    int idx = (int) Math.floor(pos);
                    kernel.generateY(pos - idx, k, i*window);
                    in[i] = idx - centerY;
                }

                for (int f = 0; f < k.length; f++) {
                    k[f] *= 0.5;
                }
            } else {
                for (int f = 0; f < k.length; f++) {
                    k[f] *= 0.25;
                }
            }

            for (int ix = 0; ix < tmpWidth; ix++) {
                for (int iy = 0; iy < dh; iy++) {
                    int kidx = iy*window;

                    double sb = 0;
                    double sg = 0;
                    double sr = 0;
                    double sa = 0;

                    for (int i = 0; i < window; i++) {
                        int row = clamp(in[iy] + i,0, sh - 1);
                        int pix = row * tmpWidth + ix;

                        int rgbRemap = tmp[pix];

                        double r = (((rgbRemap) & 0x3FF) - 256);
                        double g = ((rgbRemap >> 10 & 0x3FF) - 256);
                        double b = ((rgbRemap >> 20) - 256);
                        // Alpha is decoded from the same buffer index as the color fields, so both
                        // come from the same intermediate pixel.
                        double a = ((tmpAlpha[pix] & 0x3FF) - 256);

                        sr += r * k[kidx+i];
                        sg += g * k[kidx+i];
                        sb += b * k[kidx+i];
                        sa += a * k[kidx+i];
                    }

                    int ir = clamp((int) (sr + 0.5), 0, 255);    // rounding when converting to int
                    int ig = clamp((int) (sg + 0.5), 0, 255);
                    int ib = clamp((int) (sb + 0.5), 0, 255);
                    int ia = clamp((int) (sa + 0.5), 0, 255);

                    // Alpha goes back into the top byte, so the output keeps the source channel
                    // layout.
                    pixels[iy * dw + ix] = ir | (ig << 8) | (ib << 16) | (ia << 24);
                }
            }
        }

        res.setPixels(pixels, 0, dw, 0, 0, dw, dh);
        return res;
    }

    /**
     * LANCZOS2 through LANCZOS5 pass 2 through 5 as the first Lanczos argument. Both scale factors
     * go to every kernel. The default branch is reached only by a constant that has no case here.
     */
    private static FilterKernel createFilterKernel(Type type, double scaleX, double scaleY) {

        FilterKernel kernel = null;

        switch (type) {
        case GAUSSIAN:
            kernel = new GaussFilterKernel(scaleX, scaleY);
            break;
        case LANCZOS2:
            kernel = new LanczosFilterKernel(2, scaleX, scaleY);
            break;
        case LANCZOS3:
            kernel = new LanczosFilterKernel(3, scaleX, scaleY);
            break;
        case LANCZOS4:
            kernel = new LanczosFilterKernel(4, scaleX, scaleY);
            break;
        case LANCZOS5:
            kernel = new LanczosFilterKernel(5, scaleX, scaleY);
            break;
        default:
            throw new IllegalArgumentException("Kernel type '" + type + "' not supported yet.");
        }

        return kernel;
    }

    /**
     * Expects l <= h; returns l for values below it, h for values above it, and n otherwise.
     */
    private static int clamp(int n, int l, int h) {
        if (n < l) {
            n = l;
        } else if (n > h) {
            n = h;
        }
        return n;
    }
}
