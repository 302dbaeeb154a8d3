package de.zalreno.android.tommy.picture;

import android.os.Handler;
import android.os.Message;

import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.UrlDispatcher;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Central service for picture support functionality.
 */
public interface PictureService extends UrlDispatcher {

    /** Error code for usage of invalid/unknown pictures. */
    public static final int EC_INVALID_PICTURE = 210;

    /** Error code for failed scaling operation. */
    public static final int EC_SCALING_FAILED = 220;

    /** Error code duplicate reservation. */
    public static final int EC_DUPLICATE_RESERVATION = 230;

    /** Error code for failed reservation. */
    public static final int EC_RESERVATION_FAILED = 231;

    /** Error code file not found. */
    public static final int EC_PICTURE_NOT_FOUND = 200;


    /**
     * Get a list of folders.
     */
    void getFolders(FolderViewType type, FolderListOutputBuilder<?> output)
            throws IllegalArgumentException, TommyException;

    /**
     * Get a list of pictures matching a specified folder.
     *
     * @param directory The folder URL.
     */
    void getPictures(String directory, PictureListOutputBuilder<?> output)
            throws IllegalArgumentException, TommyException;

    /**
     * Reserves a remote file as picture for further operations on picture level.
     *
     * @param targetURL The URL to reserve
     * @param headers   The HTTP headers used by request
     * @param parameter The HTTP parameter used by request
     * @param context   The target context to reserve picture into
     * @return RequestHandle which could be used to cancel active reservation.
     * 
     * @throws IllegalArgumentException with invalid request parameter
     * @throws TommyRuntimeException then an unexpected system error occurs
     */
    RequestHandle reserveRemotePicture(String targetURL, Map<String, String> headers, Map<String, String> parameter, String context) throws IllegalArgumentException, TommyRuntimeException;

    /**
     * Scale a picture, reporting the result to the given handler.
     *
     * @param id Picture identifier
     * @param dimension The picture dimension
     * @param h Handler receiving the scaling result
     */
    void scalePicture(String id, int dimension, Handler h)
            throws IllegalArgumentException, TommyException;

    /**
     * Prepare a picture for upload.
     *
     * @param id Picture identifier
     */
    void prepareForUpload(String id, int dimension, Handler h)
            throws IllegalArgumentException, TommyException;

    /**
     * Get a picture file.
     * @param id Picture ID
     * @return A file from local storage as {@link LocalFile}
     */
    LocalFile getScaledPicture(String id) throws IllegalArgumentException, TommyException, IOException;

    /**
     * Create a file upload returning a handle that allows the cleanup after upload was performed.
     *
     * @param sourcefile The source file to upload
     * @param url The target url as file upload stream
     * @param headers HTTP headers
     * @param parameter HTTP parameter
     * @param formData The multi-part form parameters
     * @return RequestHandle for upload request to find and stop the request
     * @see RequestHandle
     */
    RequestHandle createUpload(String sourcefile, String url, Map<String, String> headers,
    		Map<String, String> parameter, Map<String, String> formData) throws IllegalArgumentException, TommyException, TommyRuntimeException;

    /**
     * Delete all processed pictures from local storage.
     */
    void clearScaledPictures();

    /**
     * Delete all uploaded pictures from local storage.
     */
    void clearUploadPictures();

    /**
     * Indicates the interest in specific picture id for further usage.
     * @param pictureId The picture id, which should be protected in 'context' area.
     * @param context The picture reservation context
     * @throws IllegalArgumentException with invalid request parameter
     * @throws TommyException with unexpected errors during reservation
     */
    void reservePicture(String pictureId, String context)
            throws IllegalArgumentException, TommyException;

    /**
     * Takes the same picture id and context pair as reservePicture and declares the same
     * exceptions.
     */
    void releasePicture(String pictureId, String context)
            throws IllegalArgumentException, TommyException;

    /**
     * Takes only a context, with no picture id, so it applies to the whole context.
     */
    void releasePictures(String context)
            throws IllegalArgumentException, TommyException;

    /**
     * Returns ids for a single context; compare getReservedPictureInfo, which returns PictureInfo
     * for the same context.
     */
    Collection<String> getReservedPictureIds(String context) throws IllegalArgumentException, TommyException;

    /**
     * Same context argument as getReservedPictureIds, but yields PictureInfo objects instead of
     * ids.
     */
    Collection<PictureInfo> getReservedPictureInfo(String context) throws IllegalArgumentException, TommyException;

    /**
     * Takes no argument and returns the context names that the other reservation methods accept.
     */
    Collection<String> getReservationContexts() throws TommyException;

    /**
     * Takes a file path and a width, where scalePicture takes a picture id and a dimension; like
     * scalePicture it receives a Handler.
     */
    void scalePictureFile(String path, int width, Handler h) throws IllegalArgumentException, TommyException;

    /**
     * Turns a Message into a ScalingResult and declares only IllegalArgumentException.
     */
    ScalingResult obtainScalingResult(Message m) throws IllegalArgumentException;

    /**
     * Takes a path and returns a String; declares TommyException.
     */
    String getCheckedPictureFile(String path) throws TommyException;
    
    /**
     * @param fileName The file name to obtain the image mime type
     * @return The image mime type or null if the file name is unknown by supported image type list
     */
    String getImageMimeType(String fileName);

    /**
     * @return the configured supported list of picture related mime types
     */
    List<String> getPictureMimeTypes();

    /**
     * Get the next best scaling target w.r.t. resource limitations of the system.
     *
     * @return Scaling dimension for the requested <code>dimension</code>.
     */
    int getNormalizedDimension(int dimension);

}
