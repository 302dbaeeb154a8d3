package de.zalreno.android.tommy.text;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.simplepng.AlphaSplittedPngWriter;
import de.zalreno.simplepng.DefaultPngWriter;
import de.zalreno.simplepng.PngInfo;
import de.zalreno.simplepng.PngWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.zip.Deflater;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Component(TextRenderer.class)
@Singleton
@ApiVersion(1)
public class TextRendererApi1 implements TextRenderer {

    private static final String TAG = "TextRenderer";
    /**
     * Applied on the left and right only: the layout is narrowed by twice this value and shifted
     * right by it. No vertical padding is added.
     */
    private static final float PADDING = 2; // Padding in millimeters
    /**
     * This is 1/25.4 inch per millimeter. For example, 100 mm at 300 dpi gives 100 * 0.03937008 *
     * 300 = 1181.1, which rounds to 1181 px.
     */
    private static final float MILLIMETERS_TO_INCH = 0.03937008F;

    private final TextInputParser<Spannable> mParser;
    private final WeakReference<Application> mApp;
    private final MemoryManager mMemManager;

    @Inject
    TextRendererApi1(@Named("IPLabsRtf2Spannable") TextInputParser<Spannable> parser, Application app, MemoryManager memManager) {

        mParser = parser;
        // Held weakly so this singleton does not keep the application alive.
        mApp = new WeakReference<>(app);
        mMemManager = memManager;

    }

    /**
     * Throws IllegalStateException once the weakly held application has been collected, rather
     * than returning null.
     */
    protected final Application getCheckedApplication() throws IllegalStateException {

        Application app = mApp.get();
        if(app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }

        return app;

    }

    @Override
    public void renderText(String text, float horizontalSizeMillimeters, float verticalSizeMillimeters,
                           float dpi, boolean thumbnail, OutputStream rgbOutput)
            throws IllegalArgumentException, TommyException {

        // Check arguments:
        if (rgbOutput == null) throw new IllegalArgumentException("The output stream is null.");

        // Perform rendering:
        render(text, horizontalSizeMillimeters, verticalSizeMillimeters, dpi, thumbnail, rgbOutput, null);

    }

    @Override
    public void renderText(String text, float horizontalSizeMillimeters, float verticalSizeMillimeters,
                           float dpi, boolean thumbnail, OutputStream rgbOutput, OutputStream alphaOutput)
            throws IllegalArgumentException, TommyException {

        // Check arguments:
        if (rgbOutput == null) throw new IllegalArgumentException("The RGB output stream is null.");
        // Both streams are required here. The single-stream variant passes null for alpha, which
        // selects one combined RGBA PNG.
        if (alphaOutput == null) throw new IllegalArgumentException("The alpha output stream is null.");

        // Perform rendering:
        render(text, horizontalSizeMillimeters, verticalSizeMillimeters, dpi, thumbnail, rgbOutput, alphaOutput);

    }

    private void render(String text, float horizontalSizeMillimeters, float verticalSizeMillimeters,
                        float dpi, boolean thumbnail, OutputStream rgbOutput, OutputStream alphaOutput)
            throws IllegalArgumentException, TommyException {

        // Check arguments:
        if (text == null) throw new IllegalArgumentException("The text input is null.");
        // A positive width also keeps the pixels-per-millimeter quotient in createLayout finite.
        if (horizontalSizeMillimeters <= 0)
            throw new IllegalArgumentException("The width is lower than 0.");
        if (verticalSizeMillimeters <= 0)
            throw new IllegalArgumentException("The width is lower than 0.");
        if (dpi <= 0) throw new IllegalArgumentException("The dpi is lower than 0.");

        // Log input data if debug logging is enabled:
        long start = 0;
        if (Log.isLoggable(TAG, Log.DEBUG)) {

            start = System.currentTimeMillis();
            Log.d(TAG,
                  "Render text (width: " + //
                          horizontalSizeMillimeters + "; height: " + verticalSizeMillimeters + "; dpi: " + //
                          dpi + "; display: " + thumbnail + //
                          "): " + text);

        }

        // The argument checks stay outside this try, so they surface as IllegalArgumentException.
        // Any failure inside it, including memory acquisition, parsing and I/O, is wrapped as
        // EC_RENDERING_FAILED.
        try {

            // Temporarily acquire memory:
            final MemoryManager.MemoryLock lock = mMemManager.acquire(thumbnail ? 0.35f : 0.75f);

            // lock.getSize() is the byte budget that bounds the slice height. The finally block
            // releases the lock whether rendering succeeds or fails.
            try {

                // Render text.
                //
                // The actual height of the text may be different from the
                // maximum permitted height.

                // Compute dimensions:
                final int[] dimensions = computeDimensions(horizontalSizeMillimeters, verticalSizeMillimeters, dpi);
                final int width = dimensions[0];
                // The PNG always has maxHeight rows, whatever the laid-out height, so taller text
                // is cut off at the bottom edge.
                final int maxHeight = dimensions[1];
                final int padding = dimensions[2];

                if (Log.isLoggable(TAG, Log.DEBUG)) {

                    Log.d(TAG, "Render text: size=" + width + "x" + maxHeight + "px");

                }

                // Create text layout:
                final Layout layout = createLayout(text, horizontalSizeMillimeters, width, padding, thumbnail);

                // Prepare PNG writer:
                final PngInfo pngInfo =
                        PngInfo.Builder.newBuilder() //
                                       .setWidth(width) //
                                       .setHeight(maxHeight) //
                                       .setGrayscaled(false) //
                                       .setAlpha(true) //
                                       .setDpi(Math.max(1, Math.round(dpi))) //
                                       .build();
                // The PNG dpi is rounded and clamped to at least 1, so a dpi of 0.4 still gives 1.
                if (alphaOutput == null) {
                    // Single output stream.
                    // RGB values are written with appended alpha channel.

                    try (PngWriter pngWriter = new DefaultPngWriter(pngInfo, rgbOutput, Deflater.BEST_COMPRESSION)) {

                        render(layout, padding, pngWriter, lock.getSize());
                    }

                } else {
                    // Two output streams used.
                    // RGB values are written to one output stream, the alpha values to
                    // another output stream.

                    try (PngWriter pngWriter = new AlphaSplittedPngWriter(pngInfo, rgbOutput, alphaOutput,
                                                                          Deflater.BEST_COMPRESSION)) {

                        render(layout, padding, pngWriter, lock.getSize());
                    }

                }

                // Log statistics if debug logging is enabled:
                if (Log.isLoggable(TAG, Log.DEBUG)) {

                    long duration = System.currentTimeMillis() - start;
                    Log.d(TAG, "Text rendering finished (took: " + duration + "ms)");

                }

            } finally {

                // Release temporary memory:
                lock.release();

            }

        } catch (Exception e) {

            throw new TommyException(TextService.EC_RENDERING_FAILED, "Error while rendering text", e);
        }

    }

    /**
     * Writes exactly height rows, since the slices cover the layout top-down and the last one is
     * cut to the remainder. mem is a byte count.
     */
    private static void render(Layout layout, int padding, PngWriter pngWriter, long mem) throws IOException {

        // Prepare buffer:
        final PngInfo pngInfo = pngWriter.getInfo();
        final int width = pngInfo.getWidth();
        final int height = pngInfo.getHeight();
        // RGBA values are buffered, each channel has 1 byte, each pixel has 4 bytes.
        // The slice height is derived from the available memory and the width,
        // with a minimum slice height of 1 px.
        final float slicePixelBytes = 3.0f * 4; // Two buffers and one temp array
        // Each pixel costs 12 bytes across the bitmap, the byte buffer and the int array. For
        // example, mem 12,000,000 with width 1000 gives 1000 rows, which is then capped at height
        // and floored at 1.
        int sliceHeight = Math.max(1, Math.min(height, Math.round(mem / slicePixelBytes / width)));
        Bitmap buffer = Bitmap.createBitmap(width, sliceHeight, Bitmap.Config.ARGB_8888);

        try {

            // Create canvas for style rendering and a paint
            // used for clearing drawn areas:
            final Canvas canvas = new Canvas(buffer);
            final Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            final int[] pixels = new int[width * sliceHeight];

            //
            // Text buffer drawing:
            //
            // The whole layout is drawn into a clipped canvas, which is moved up
            // after each slice, so the text document is moved along the fixed
            // bitmap area.
            //
            // Every intermediate slice is written to the PNG data stream and then
            // cleared, so the bitmap can be reused for the next slice.
            //
            // Calculate number of layout slices necessary:
            int slices = (int) Math.ceil((double) height / sliceHeight);
            // Create a byte buffer for writing the image data:
            ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.getByteCount());
            // This is a view over the same array, in the ByteBuffer's default big-endian order, so
            // each ARGB int lands as bytes A, R, G, B.
            IntBuffer intBuffer = byteBuffer.asIntBuffer();

            // Log statistics if debug logging is enabled:
            if (Log.isLoggable(TAG, Log.DEBUG)) {

                Log.d(TAG, slices + " slices to be rendered: size=" + width + "x" + sliceHeight + "px");

            }

            // Move cursor right by the padding and start rendering:
            canvas.translate(padding, 0);

            // For example, height 1181 with sliceHeight 500 gives slices of 500, 500 and 181 rows.
            // Within each slice the order matters. The clear rectangle uses this slice's startY
            // under the current translation, so it must come before the upward translate. The int
            // buffer must also be reset, or the next put overflows its capacity of width *
            // sliceHeight ints; the cast calls Buffer.clear() so it also links on runtimes without
            // the covariant IntBuffer override.
            for (int slice = 0; slice < slices; slice++) {

                // The row to start cropping at:
                final int startY = slice * sliceHeight;
                // The slice height must never be greater than the bitmap height. For the last slice,
                // lower the slice to avoid out of bounds exceptions:
                final int actualSliceHeight = Math.min(sliceHeight, height - startY);
                // Restrict drawing to the remaining part of the layout:
                canvas.clipRect(0, startY, width, height);
                // Render the given layout slice with clipping:
                layout.draw(canvas);
                // Read the rendered pixels:
                buffer.getPixels(pixels, 0, width, 0, 0, width, actualSliceHeight);
                // Pixels in ARGB color scheme:
                intBuffer.put(pixels);
                // The int buffer stores each ARGB pixel in big-endian byte order,
                // convert each pixel into the target RGBA format:
                byte[] bytes = byteBuffer.array();
                // Rewrites A, R, G, B into R, G, B, A in place. The loop covers the whole array,
                // but on a shorter last slice only the first actualSliceHeight rows are written
                // out, so leftover rows from the previous slice are never emitted.
                for (int idx = 0; idx < bytes.length; idx += 4) {
                    byte alpha = bytes[idx];
                    // With a zero alpha the color bytes stay unshifted and only the last byte is
                    // set, which gives alpha 0 in the output.
                    if (alpha != 0) {
                        // Because of premultiplication, alpha is only zero when the bytes must not be shifted:
                        bytes[idx] = bytes[idx + 1];
                        bytes[idx + 1] = bytes[idx + 2];
                        bytes[idx + 2] = bytes[idx + 3];
                    }
                    // Append alpha:
                    bytes[idx + 3] = alpha;
                }
                // Write the final buffer:
                pngWriter.writeImageRows(bytes, actualSliceHeight * width * 4);
                // Reset the bitmap image data in the byte buffer:
                ((Buffer) intBuffer).clear();
                // Clear the current layout drawn from the bitmap:
                canvas.drawRect(0, startY, width, startY + sliceHeight, clearPaint);
                // Move cursor:
                canvas.translate(0, -actualSliceHeight);

            }

        } finally {

            // Release buffer:
            buffer.recycle();

        }

    }

    @Override
    public boolean isTextCropped(String text, float horizontalSizeMillimeters, float verticalSizeMillimeters, float dpi)
            throws TommyException {

        // Check arguments:
        if (text == null) throw new IllegalArgumentException("The text input is null.");
        if (horizontalSizeMillimeters <= 0)
            throw new IllegalArgumentException("The width is lower than 0.");
        if (verticalSizeMillimeters <= 0)
            throw new IllegalArgumentException("The width is lower than 0.");
        if (dpi <= 0) throw new IllegalArgumentException("The dpi is lower than 0.");

        // The argument failures above are thrown as they are. Anything failing inside this try,
        // including the parser, becomes EC_RENDERING_FAILED.
        try {

            // Compute dimensions:
            final int[] dimensions = computeDimensions(horizontalSizeMillimeters, verticalSizeMillimeters, dpi);
            final int width = dimensions[0];
            final int maxHeight = dimensions[1];
            final int padding = dimensions[2];

            // Create layout:
            final Layout layout = createLayout(text, horizontalSizeMillimeters, width, padding, false);
            // Always laid out with the production paint flags, so the answer matches a
            // non-thumbnail render. Only vertical overflow counts: the layout height, which has no
            // vertical padding, is compared with maxHeight, and an equal height is not cropped.
            final int height = layout.getHeight();

            // Log computed height if debug logging is enabled:
            if (Log.isLoggable(TAG, Log.DEBUG)) {

                Log.d(TAG, "Text cropping computation: computed=" + height + " - requested=" + maxHeight);

            }

            // Compare document height with maximum height:
            return layout.getHeight() > maxHeight;

        } catch (Exception e) {

            throw new TommyException(TextService.EC_RENDERING_FAILED, "Error while computing text", e);

        }

    }

    /**
     * Returns width, max height and padding in pixels. Width and height are floored at 1 px, but
     * padding is not and can be 0 at low dpi. For example, 2 mm at 6 dpi is 0.47 px and rounds to
     * 0, while at 300 dpi it is 24 px.
     */
    private int[] computeDimensions(float horizontalSizeMillimeters, float verticalSizeMillimeters, float dpi) {

        // TODO: Compute height and return float array.
        //       Caller should decide the rounding modes:

        return new int[] {Math.max(1, Math.round(horizontalSizeMillimeters * MILLIMETERS_TO_INCH * dpi)),
                          Math.max(1, Math.round(verticalSizeMillimeters * MILLIMETERS_TO_INCH * dpi)),
                          Math.round(PADDING * MILLIMETERS_TO_INCH * dpi)};

    }

    /**
     * The parser gets pixels per millimeter from the rounded width, for example 1181 / 100 =
     * 11.81.
     */
    private Layout createLayout(String text, float horizontalSizeMillimeters, int width, int padding, boolean thumbnail) throws TommyException {

        // Check arguments:
        if (text == null) throw new IllegalArgumentException("The text input is null.");

        // Parse text:
        Spanned parsed = mParser.parse(text, width / horizontalSizeMillimeters);

        // Prepare text paint:
        int antialias = thumbnail ? Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG :
                                    Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        // Thumbnails add subpixel positioning. Both modes use linear text and antialiasing.
        final TextPaint paint = new TextPaint(antialias);

        // Text wraps within width - 2 * padding, for example 1181 - 48 = 1133 px. Line spacing is
        // unscaled with no extra space, and includePad adds font padding at the top and bottom.
        return new StaticLayout(parsed, paint, width - padding * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);

    }

}
