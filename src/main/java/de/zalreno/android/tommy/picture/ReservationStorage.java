/*
 * Keeps copies of pictures in a reservations folder, plus an index that maps each context to a
 * comma-separated list of picture ids, so a picture file stays on disk while any context still
 * lists it. Reserving copies the picture in once per id and adds the id to the context's list.
 * Releasing removes the id from the list and deletes the file once no context's list contains it.
 * The index is loaded lazily into a softly referenced Properties object and is rewritten in full
 * after each change. Mutex objects for each context and each picture id serialize work on one key,
 * while synchronized instance methods guard the index itself.
 */
package de.zalreno.android.tommy.picture;

import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Component
@Singleton
final class ReservationStorage {

  private final static String TAG = "ReservationStorage";

  private final static String RESERVATION_FOLDER = "reservations/";

  private final static String INDEX_FILE = RESERVATION_FOLDER + ".index";

  private final FileService mFileService;

  // soft reference to allow for GC if necessary.
  private SoftReference<Properties> mReservations;
  /**
   * Lock objects keyed by context or picture id, created on demand by getSyncMutex so that threads
   * using equal keys share one lock.
   */
  private final WeakHashMap<String, Object> mSyncMutexes;

  @Inject
  ReservationStorage(FileService fileService) {
    mFileService = fileService;
    // Starts out empty so that the first call to getReservations loads the index file.
    mReservations = new SoftReference<Properties>(null);
    mSyncMutexes = new WeakHashMap<String, Object>();
  }

  /**
   * I/O errors from opening or closing the picture file are wrapped in a reservation-failed
   * TommyException.
   */
  public void reservePicture(String pictureId, String pictureFile, String context) throws TommyException {
    // open stream to picture file
    try (InputStream pictureStream = new FileInputStream(pictureFile)) {
      // reserve picture using given stream
      reservePicture(pictureId, pictureStream, context);
      // close picture stream
    } catch (IOException e) {
      throw new TommyException(PictureService.EC_RESERVATION_FAILED, "Error while reserving picture (id: " + pictureId + ").", e);
    }
  }

  /**
   * Locks the context first and then the picture id, the same order releasePicture and
   * releasePictures use through checkRemoveUnreferencedPicture.
   */
  public void reservePicture(String pictureId, InputStream pictureStream, String context) throws TommyException {
    // synchronize on context object
    synchronized (getSyncMutex(context)) {
      Collection<String> reservedPictures = getReservations(context);
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "Reserve picture (id: " + pictureId + ") for context: " + context);
      }
      // A second reservation of the same id by the same context is rejected rather than counted,
      // because the reference count only tracks which contexts list an id.
      if (reservedPictures.contains(pictureId)) {
        throw new TommyException(PictureService.EC_DUPLICATE_RESERVATION, "Picture (id: " + pictureId + ") already reserved for context: " + context);
      }
      synchronized (getSyncMutex(pictureId)) {
        String reservationPath = getReservationPath(pictureId);
        // The stream is copied only when isFile returns null; otherwise the existing file is
        // shared with the other contexts and the stream is left unread.
        if (mFileService.isFile(reservationPath) == null) {
          // write picture to reservation storage
          try (OutputStream os = mFileService.write(reservationPath, FileStorageType.UNPROTECTED)) {
            // copy picture stream to reservation storage
            StreamUtils.copy(pictureStream, os);
          } catch (Exception e) {
            throw new TommyException(PictureService.EC_RESERVATION_FAILED, "Error while reserving picture (id: " + pictureId + ").", e);
          }
        }
        // add picture to reservation for given context, before a release of this id in another
        // context counts its references
        addReservationToIndex(context, pictureId);
      }
    }
  }

  /**
   * Re-reads the context's set under the instance lock, adds the id and persists the whole index.
   */
  private synchronized void addReservationToIndex(String context, String pictureId) throws TommyException {
    // get reservations
    Collection<String> reservations = getReservations(context);
    // add new picture reservation
    reservations.add(pictureId);
    // update management properties
    updateReservations(context, reservations);
  }

  public void releasePicture(String pictureId, String context) throws TommyException {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Release picture (id: " + pictureId + ") for context: " + context);
    }
    // synchronize on context object
    synchronized (getSyncMutex(context)) {
      // getReservations returns a fresh copy, so removing the id has no effect until
      // updateReservations writes it back.
      Collection<String> reservedPictures = getReservations(context);
      // remove picture from reservation list
      reservedPictures.remove(pictureId);
      // update management properties
      updateReservations(context, reservedPictures);
      // check if picture needs to be removed from reservation storage
      checkRemoveUnreferencedPicture(pictureId);
    }
  }

  public void releasePictures(String context) throws TommyException {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Release all pictures for context: " + context);
    }
    // synchronize on context object
    synchronized (getSyncMutex(context)) {
      // get reserved picture ids
      Collection<String> reservedPictures = getReservations(context);
      // update management properties
      updateReservations(context, new HashSet<String>());
      // check every picture reservation
      for (String pictureId : reservedPictures) {
        // check if picture needs to be removed from reservation storage
        checkRemoveUnreferencedPicture(pictureId);
      }
    }
  }

  public Collection<String> getReservedPictureIds(String context) throws TommyException {
    // synchronize on context object
    synchronized (getSyncMutex(context)) {
      // Wraps a new copy, so later reservations do not show up in the returned collection.
      return Collections.unmodifiableCollection(getReservations(context));
    }
  }

  /**
   * Looks only at the file, not at the index; it returns null when the file service reports the
   * file as missing.
   */
  public String findPictureFile(String pictureId) {
    // synchronize on picture object
    synchronized (getSyncMutex(pictureId)) {
      // get the path of the reserved picture
      String reservationPath = getReservationPath(pictureId);
      // build path to reserved picture file
      try {
        return mFileService.getAbsolutePath(reservationPath);
      } catch (FileNotFoundException e) {
        // If the file is not there return null.
        return null;
      }
    }
  }

  private void checkRemoveUnreferencedPicture(String pictureId) throws TommyException {
    // synchronize on picture object
    synchronized (getSyncMutex(pictureId)) {
      // Example: if "p1" is listed under contexts A and B, releasing it from A leaves a count of 1
      // and the file stays; releasing it from B then gives 0 and the file is deleted.
      int refCount = getRefCount(pictureId);
      if (refCount <= 0) {
        String reservationPath = getReservationPath(pictureId);
        try {
          mFileService.delete(reservationPath);
        } catch (IOException ex) {
          // A failed delete is only logged; the index has already been updated, so the id no
          // longer counts as reserved.
          Log.e(TAG, "Error while removing unreferenced picture (id: " + pictureId + "; path: " + reservationPath + ") from reservation storage.", ex);
        }
      }
    }
  }

  /**
   * Synchronized on the instance so that two threads asking for the same key at the same moment
   * get the same object.
   */
  private synchronized Object getSyncMutex(String key) {
    Object mutex = mSyncMutexes.get(key);
    if (mutex == null) {
      mutex = new Object();
      mSyncMutexes.put(key, mutex);
    }
    return mutex;
  }

  private String getReservationPath(String pictureId) {
    return RESERVATION_FOLDER + pictureId;
  }

  private synchronized int getRefCount(final String pictureId) throws TommyException {
    int rc = 0;
    // Parses every context's list from the index, so the cost grows with the number of contexts.
    for (Object context : getReservations().keySet()) {
      Collection<String> reservations = getReservations(String.valueOf(context));
      if (reservations.contains(pictureId)) {
        rc++;
      }
    }
    return rc;
  }

  /**
   * A missing or blank property gives an empty set; the result is always a new set that callers
   * must pass to updateReservations to persist.
   */
  private synchronized Collection<String> getReservations(String context) throws TommyException {
    String resStr = getReservations().getProperty(context, null);
    if (StringUtils.isBlank(resStr)) {
      return new HashSet<String>();
    }
    return new HashSet<String>(StringUtils.fromCsvString(resStr));
  }

  private synchronized void updateReservations(String context, Collection<String> reservations) throws TommyException {
    Properties reservationProps = getReservations();
    // Removing the key also removes the context from getReservationContexts.
    if (reservations.isEmpty()) {
      // remove property for context
      reservationProps.remove(context);
    } else {
      // set property for context
      reservationProps.put(context, StringUtils.toCsvString(reservations.toArray(new String[0])));
    }
    // The whole Properties object is written each time, with a timestamp comment line at the top.
    try (OutputStream os = mFileService.write(INDEX_FILE, FileStorageType.UNPROTECTED)) {
      reservationProps.store(os, "picture reservations: " + new Date());
    } catch (IOException e) {
      throw new TommyException(PictureService.EC_RESERVATION_FAILED, "Error while saving reservation index.", e);
    }
  }

  private Properties getReservations() throws TommyException {
    Properties reservationProps = mReservations.get();
    // Reloads when the soft reference was never set or was cleared by the garbage collector; a
    // missing index file leaves an empty Properties object cached.
    if (reservationProps == null) {
      reservationProps = new Properties();
      mReservations = new SoftReference<Properties>(reservationProps);
      try (LocalFile lf = mFileService.read(INDEX_FILE)) {
        try (InputStream is = lf.getInputStream()) {
          reservationProps.load(is);
        }
      } catch (FileNotFoundException e) {
        // Ignore: file may not exist (no picture reserved currently).
      } catch (IOException e) {
        throw new TommyException(PictureService.EC_RESERVATION_FAILED, "Error while loading reservation index.", e);
      }
    }
    return reservationProps;
  }

  public Collection<String> getReservationContexts() throws TommyException {
    // The key set is a view of the cached Properties object, so it reflects later index changes
    // while that object stays cached.
    return (Collection<String>) (Collection) getReservations().keySet();
  }

}
