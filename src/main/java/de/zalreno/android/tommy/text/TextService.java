package de.zalreno.android.tommy.text;

import android.os.Handler;
import android.os.Message;

import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.UrlDispatcher;
import de.zalreno.android.tommy.file.remote.RequestHandle;

import java.io.IOException;
import java.util.Map;

/**
 * The error codes here are the ones carried by TommyException. The text renderer reports every
 * failure inside rendering and inside the cropping check as EC_RENDERING_FAILED, while invalid
 * arguments stay IllegalArgumentException. renderTextImage works asynchronously and delivers its
 * outcome as a Message to the given Handler, which obtainRenderingResult then unpacks. For
 * isTextCropped, the dpi must be the one used for rendering, because the pixel width, height and
 * side padding are all derived from it and line wrapping depends on them. Production and thumbnail
 * texts are cleaned separately.
 */
public interface TextService extends UrlDispatcher {

    /**
     * Error code used when requesting a non-existent text image.
     */
    int EC_TEXT_IMAGE_NOT_FOUND = 300;
    /**
     * Error code used when text rendering fails.
     */
    int EC_RENDERING_FAILED = 320;

    /**
     * Creates a new upload of a text.
     *
     * @return the RequestHandle of the upload.
     * @throws IllegalArgumentException if an argument is invalid.
     * @throws TommyException           if there is a problem during starting the upload.
     * @throws TommyRuntimeException    if there is a problem during starting the upload.
     */
    public RequestHandle createUpload(String textId, String url, Map<String, String> headers, Map<String, String> params, Map<String, String> files) throws IllegalArgumentException, TommyException, TommyRuntimeException;

    /**
     * Construct a text image asynchronously.
     *
     * @param text                   The text to render.
     * @param horizontalSizeMillimeters The maximum width of the text, in millimeters.
     * @param verticalSizeMillimeters   The maximum height of the text, in millimeters.
     * @param dpi                    The DPI to use for the text image.
     * @param thumbnail              true if the image is used for display, false
     *                               if it is rendered for production.
     * @param messageHandler         The Android handler that a message about the result is sent to.
     * @throws IllegalArgumentException if an argument is invalid.
     */
    void renderTextImage(String text, float horizontalSizeMillimeters, float verticalSizeMillimeters,
                         float dpi, boolean thumbnail, Handler messageHandler)
            throws IllegalArgumentException;

    /**
     * Obtains the rendering result from a message sent to the handler given to renderTextImage.
     *
     * @return the RenderingResult contained in the message.
     */
    RenderingResult obtainRenderingResult(Message message) throws IllegalArgumentException;

    /**
     * Returns the rendered text image as a local file.
     *
     * @param text                   The text identifying the rendered image.
     * @return The LocalFile representing the text image.
     * @throws IllegalArgumentException If the given argument is invalid.
     * @throws TommyException           If any other error occurs.
     * @throws IOException              If an I/O error occurs.
     */
    public LocalFile getRenderedText(String text)
            throws IllegalArgumentException, TommyException, IOException;

    /**
     * Computes whether the text is too long to be rendered into the given dimension.
     * <p>
     * This is quite an expensive operation as the estimation is carried out by
     * laying out the text in memory; use this method with care.
     *
     * @param text                      The text to check.
     * @param widthMillimeters          The width provided for rendering the text, in millimeters.
     * @param heightMillimeters         The height provided for rendering the text, in millimeters.
     * @param dpi                       The DPI to be used for the text, same as for rendering the image
     *                                  (computeDpi will give you that value).
     * @return Whether it may be cropped during rendering.
     * @throws IllegalArgumentException If an argument is invalid.
     * @throws TommyException           If any other error occurs.
     */
    public boolean isTextCropped(String text, float widthMillimeters, float heightMillimeters, float dpi)
            throws IllegalArgumentException, TommyException;

    /**
     * Compute the dpi that gives the number of pixels across the given size.
     *
     * @param sizeMillimeters the size in millimeters
     * @param pixels the number of pixels across that size.
     * @return the computed dpi.
     */
    public float computeDpi(float sizeMillimeters, int pixels);

    /**
     * Clean all rendered production texts from storage.
     */
    void cleanProductionTexts();

    /**
     * Clean all rendered thumbnail texts from storage.
     */
    void cleanThumbnailTexts();

}
